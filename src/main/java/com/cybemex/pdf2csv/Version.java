package com.cybemex.pdf2csv;

/**
 * The version number of the pdf2csv program.
 */
public final class Version {
  // Define the current program version
  public static String version = "10.0.05 03/08/17";
}
