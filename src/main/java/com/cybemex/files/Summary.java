/*
 * Holds the outcome of one statement read as public fields that callers set and read directly. The
 * one-argument constructor sets only the row count, which leaves every flag false, the totals and
 * counts zero and details null.
 */
package com.cybemex.files;

/**
 * Result of reading a statement: the rows written and what the reader could check.
 */
public final class Summary {
  public int count;
  public boolean header, signsUnsure, columnsMatch, complete;
  public double credits, debits;
  public int creditCount, debitCount;
  public int[] details;

  public Summary(int count) {
    this.count = count;
  }

  public Summary(int count, boolean header, boolean signsUnsure, boolean columnsMatch, boolean complete,
      double credits, double debits, int creditCount, int debitCount, int[] details) {
    this.count = count;
    this.header = header;
    this.signsUnsure = signsUnsure;
    this.columnsMatch = columnsMatch;
    this.complete = complete;
    this.credits = credits;
    this.debits = debits;
    this.creditCount = creditCount;
    this.debitCount = debitCount;
    this.details = details;
  }
}
