package com.cybemex.qif.support;

/**
 * Section names of QIF "!Type:" headers.
 */
public final class TextUtil {

  private static final String[] sectionTypes =
      {"Bank", "CCard", "Cash", "Invst", "Oth A", "Oth L", "Security", "Prices", "Cat", "Tag", "Memorized"};

  /**
   * The spelling the parser compares with for a known section type, whatever its case; any other
   * text as given, and "" for null.
   */
  public static String normalize(String type) {
    if (type == null) return "";
    for (String known : sectionTypes) {
      if (known.equalsIgnoreCase(type)) return known;
    }
    return type;
  }
}
