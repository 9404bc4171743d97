package com.cybemex.files;

/**
 * What a text collector is set up for: a ruled table, or dated statement rows with repeated page
 * headers. Statements use (false, true, true), tables (true, false, false).
 */
public final class ParseFlags {
  /**
   * Final, so a collector's setup cannot change after it is built.
   */
  public final boolean table, dates, headers;

  public ParseFlags(boolean table, boolean dates, boolean headers) {
    this.table = table;
    this.dates = dates;
    this.headers = headers;
  }
}
