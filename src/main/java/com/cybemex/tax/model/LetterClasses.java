package com.cybemex.tax.model;

/**
 * Bodies of regular expression character classes of letters.
 */
public final class LetterClasses {
  /**
   * These are bodies only, so wrap them before use, e.g. "[" + LOWER + "]+".
   */
  public static final String LOWER = "a-z", UPPER = "A-Z", MIXED = "a-zA-Z";
}
