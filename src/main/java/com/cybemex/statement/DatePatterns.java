package com.cybemex.statement;

import java.util.regex.Pattern;

/**
 * Date forms found in statements: numeric with a year, month names, and numeric without a year.
 */
final class DatePatterns {
  /**
   * The lookahead keeps "mayor" from matching as "may". "sept" and the full names are matched too,
   * and a dot may follow.
   */
  static final String month = "(jan(uary)?|feb(ruary)?|mar(ch)?|apr(il)?|may|june?|july?|aug(ust)?|sept?(ember)?"
      + "|oct(ober)?|nov(ember)?|dec(ember)?)(?![a-z])\\.?";
  /**
   * The year has two or four digits; three digits do not match.
   */
  static Pattern numericDate = Pattern.compile("\\b\\d{1,2}[/.-]\\d{1,2}[/.-](\\d{4}|\\d{2})\\b");
  static Pattern textDate = Pattern.compile("\\b(" + month + " ?\\d{1,2}(st|nd|rd|th)?,?( ?'?(\\d{4}|\\d{2}))?"
      + "|\\d{1,2}[ -]?" + month + "([ ,-]+(\\d{4}|\\d{2}))?)\\b", Pattern.CASE_INSENSITIVE);
  /**
   * No year. match requires the whole text to fit, so only text like "1/2" or "12-31" is read this
   * way.
   */
  static Pattern shortDate = Pattern.compile("\\b\\d{1,2}[/-]\\d{1,2}\\b");
}
