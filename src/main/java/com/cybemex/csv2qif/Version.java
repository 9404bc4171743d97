/*
 * Holds the version string that the main class passes to the converter window.
 */
package com.cybemex.csv2qif;

public final class Version {
	public static String version = "8.2.01 10/18/16";
}
