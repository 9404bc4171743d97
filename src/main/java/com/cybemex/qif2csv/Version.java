/*
 * Holds the version text passed to the main frame at startup.
 */
package com.cybemex.qif2csv;

public final class Version {
    public static String version = "8.1.02 08/24/16";
}
