/*
 * Holds a fee's date cell, amount cell and label. toString prints them, with empty text in place
 * of a null date or amount.
 */
package com.cybemex.statement;

/**
 * A fee listed in a fees section.
 */
public final class FeeEntry {
  public Cell date, amount;
  public String label;

  public FeeEntry(SegmentSink sink, Row row, Cell date, Cell amount, String label) {
    this.date = date;
    this.amount = amount;
    this.label = label;
  }

  @Override
  public String toString() {
    return "Fee " + (date == null ? "" : date.text) + " " + label + " " + (amount == null ? "" : amount.text);
  }
}
