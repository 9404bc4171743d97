/*
 * Reports whether a file exists at a decoded fixed path. It also checks whether this class was
 * loaded from a location containing that same text, with backslashes turned into forward slashes.
 */
package com.cybemex.util;

import com.cybemex.statement.StringCodec;

import java.io.File;
import java.net.URLDecoder;

public class InstallChecker {

	private static String configPath = StringCodec.decode("9i-C2=A9-5G=A-;2G2");
	private static String devPathMarker = configPath.replaceAll("\\\\", "/");
    
    public static boolean configFileExists() {
        File configFile=new File(configPath);
        return (configFile.exists());
    }
    
    public static boolean isRunningFromDevTree () {
    	String path = InstallChecker.class
					.getProtectionDomain().getCodeSource().getLocation()
					.getPath();
    	String decodedPath="";
		try {
			// The code-source location is URL-encoded, with a space appearing as %20, so it is
			// decoded before the comparison.
			decodedPath = URLDecoder.decode(path, "UTF-8");
		} catch (Exception ex) {ex.printStackTrace();}
		//compare the decoded path in lower case
		if (decodedPath.toLowerCase().contains(devPathMarker)) {
			return true;
		} else {
			return false;
		}
    }
    
}
