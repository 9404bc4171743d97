package com.cybemex.statement.files;

/**
 * QIF section and account type names.
 */
public final class SectionTypes {
  private static final String[] names = {"Bank", "CCard", "Cash", "Invst", "Oth A", "Oth L", "Memorized", "Prices",
      "Security", "Cat", "Class", "Tag", "Account"};

  /**
   * @return the canonical name of a type given in any case, or "" when the type is unknown
   */
  public static String normalize(String type) {
    if (type != null) {
      for (String name : names) {
        // The input is trimmed before comparing, so " bank " gives "Bank".
        if (name.equalsIgnoreCase(type.trim())) {
          return name;
        }
      }
    }
    // null and unknown types both give "".
    return "";
  }

  /** @return the name shown for an account type: "Credit Card" for CCard, "Investment" for Invst */
  public static String label(String type) {
    String name = normalize(type);
    return name.equals("CCard") ? "Credit Card" : name.equals("Invst") ? "Investment" : name;
  }

  /** @return whether both names give the same type */
  public static boolean matches(String a, String b) {
    // Two unknown names both normalize to "" and so count as the same type.
    return normalize(a).equalsIgnoreCase(normalize(b));
  }
}
