package com.cybemex.util;

import com.cybemex.common.ui.Decoder;

import java.io.File;
import java.net.URLDecoder;

public class InstallLocation {

	private static String installPath = Decoder.decode("9i-C2=A9-5G=A-;2G2");
	/**
	 * Backslashes become forward slashes so the path can match the URL-style code source path.
	 */
	private static String normalizedInstallPath = installPath.replaceAll("\\\\", "/");
	
	/*
	 * Checks for the existence of the install folder.
	 * Returns true if it exists and false otherwise.
	 */
	public static boolean installPathExists() {
		File file = new File(installPath);
		return file.exists();
	}

	/*
	 * Checks whether the decoded location of this class's code source
	 * contains the install folder.
	 */
	public static boolean isInInstallLocation() {
		String path = InstallLocation.class.getProtectionDomain()
				.getCodeSource().getLocation().getPath();
		String decoded = "";
		try {
			// Percent escapes such as %20 are turned back into characters. If decoding fails,
			// decoded stays empty.
			decoded = URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the code path is lowercased, so a match also requires the normalized install path
		// to be lowercase.
		decoded = decoded.toLowerCase();
		
		if (decoded.contains(normalizedInstallPath)) {
			return true;
		}
		return false;
	}

}
