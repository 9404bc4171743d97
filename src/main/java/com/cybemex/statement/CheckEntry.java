package com.cybemex.statement;

import java.util.regex.Pattern;

/**
 * A check from a list of checks: number, date and amount, and whether a transaction matched it.
 */
public final class CheckEntry {
  public Cell number, date, amount;
  public boolean matched;
  /** Finds the check number as a word, with or without leading zeros; null without a number. */
  public Pattern pattern;

  public CheckEntry(SegmentSink sink, Row row, Cell number, Cell date, Cell amount) {
    this.number = number;
    this.date = date;
    this.amount = amount;
    // Leading zeros are dropped, so "000123" and "123" build the same pattern. A number of all
    // zeros, or none, gives null.
    String digits = number == null ? "" : number.text.replaceAll("\\D", "").replaceFirst("^0+", "");
    pattern = digits.length() > 0 ? Pattern.compile("\\b0*" + digits + "\\b") : null;
  }
}
