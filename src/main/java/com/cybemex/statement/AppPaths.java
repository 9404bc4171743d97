package com.cybemex.statement;

/**
 * Where the program's parts are found.
 */
public final class AppPaths {

  /** @return the text recognition engine of the PDF+ add-on, or null when it is not on the class path */
  public static Class findOcrClass() {
    try {
      return Class.forName("com.cybemex.nicomsoft.NicomOCR");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** Hidden strings are not decoded: the text is returned as it is. */
  public static String decode(String text) {
    return text;
  }
}
