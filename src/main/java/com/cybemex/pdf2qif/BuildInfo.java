package com.cybemex.pdf2qif;

/**
 * Version string of this build.
 */
public final class BuildInfo {

	/**
	 * Passed to the dialog as the application version.
	 */
	public static String version = "9.0.24 10/18/16";
} // end BuildInfo.java
