package com.cybemex.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Display digits abbreviated by the suffix letters K, M, B, T and Q.
 * Parse input with such suffixes.
 */
public final class AbbreviatedNumberFormat extends DecimalFormat {
  /**
   * Matches a number with one optional space before a single suffix letter, e.g. "12.5 M".
   */
  static String suffixRegex = "\\d+\\.?\\d* ?[KMBTQkmbtq]";
  private static char[] suffixLetters = new char[] { 'K', 'M', 'B', 'T', 'Q' };

  @Override
  public final StringBuffer format(double number,
      StringBuffer result, FieldPosition fieldPosition) {
    // The fraction is cut off before formatting, so 1999.9 shows as 1999.
    return format((long) number, result, fieldPosition);
  }

  @Override
  public final StringBuffer format(long number,
      StringBuffer result, FieldPosition fieldPosition) {
    return formatAbbreviated(String.valueOf(number), result,
        fieldPosition);
  }

  private StringBuffer formatAbbreviated(String src,
      StringBuffer result, FieldPosition fieldPosition) {
    fieldPosition.setBeginIndex(0);
    fieldPosition.setEndIndex(0);
    int remainingDigitsCount = src.length();
    int abbrevIndex = 0;
    String littlePart = "";
    // Groups of three digits are stripped from the right; each one moves to the next suffix, up
    // to the last suffix letter.
    while (remainingDigitsCount > 3 && abbrevIndex < suffixLetters.length) {
      remainingDigitsCount = remainingDigitsCount - 3;
      littlePart = src.substring(remainingDigitsCount);
      src = src.substring(0, remainingDigitsCount);
      abbrevIndex++;
    }
    // Capped at 5, the number of suffix letters.
    abbrevIndex = Math.min(abbrevIndex, suffixLetters.length);
    if (abbrevIndex > 0) {
      if (remainingDigitsCount + 3 > 0) {
        littlePart = littlePart.substring(0, Math.max(0, 3 - remainingDigitsCount));
      }
      // Digits beyond the leading group follow a decimal point, e.g. 1500 gives 1.50K.
      src = src + (littlePart.length() > 0 ? '.' : "") + littlePart + suffixLetters[abbrevIndex - 1];
    }
    return result.append(src);
  }

  @Override
  public final Number parse(String text, ParsePosition pos) {
    long numberScale = 1;
    if (text.matches(suffixRegex)) {
      char suffix = text.charAt(text.length() - 1);
      numberScale = multiplierFor(suffix);
      text = text.substring(0, text.length() - 1).trim();
    }
    Number value = super.parse(text, pos);
    return (value == null || numberScale == 1) ? value : (Number) (value.doubleValue() * numberScale);
  }

  /**
   * Get the multiplier for a suffix letter.
   * @param suffix The suffix letter, in either case
   * @return The multiplier, or 1 if the letter is not a suffix
   */
  public static long multiplierFor(final char suffix) {
    final char suffixUC = Character.toUpperCase(suffix);
    long multiplier = 1;
    for (int i = 0; i < suffixLetters.length; i++) {
      multiplier *= 1000;
      if (suffixLetters[i] == suffixUC) {
        return multiplier;
      }
    }
    return 1;
  }
}
