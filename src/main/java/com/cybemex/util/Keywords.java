package com.cybemex.util;

import java.util.regex.Pattern;

/**
 * Words that switch output off when an output name contains one.
 */
public final class Keywords {
  /** No word switches output off. */
  public static String[] skipWords = {};

  /**
   * @return "(w1|w2...)" with each word quoted; a pattern that never matches for no words
   */
  public static String toRegex(String[] words) {
    if (words.length == 0) {
      // An empty negative lookahead fails at every position, so this pattern never matches.
      return "(?!)";
    }
    StringBuilder regex = new StringBuilder("(");
    for (String word : words) {
      // A bar goes before every word except the first, because Pattern.quote always adds at least
      // two characters.
      regex.append(regex.length() > 1 ? "|" : "").append(Pattern.quote(word));
    }
    return regex.append(")").toString();
  }
}
