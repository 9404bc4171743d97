/*
 * Checks whether the running code comes from a directory matching a fixed path and whether a file
 * at that path exists.
 */
package com.cybemex.util;

import java.io.File;
import java.net.URLDecoder;

public class InstallLocator
{
	private static String aa_inst = ImportUtils.rot47("9i-C2=A9-5G=A-;2G2");

	/**
	 * Backslashes become forward slashes so that the pattern can be compared with URL-style code
	 * locations.
	 */
	private static String installDirPattern = aa_inst.replaceAll("\\\\", "/");
	
	
	public static boolean markerFileExists ()
	{ return (new File(aa_inst)).exists();
	}
	
	public static boolean isRunningFromInstallDir ()
	{
		// The code-source path is URL-decoded and lowercased before the search; if decoding fails,
		// the empty string gives false.
		String av_ctb = InstallLocator.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		String av_uri = "";
		try
		{
			av_uri = URLDecoder.decode(av_ctb, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if ( av_uri.toLowerCase().contains( installDirPattern ) )
		{ return true;
		}
		else
		{ return false;
		}
	}
}
