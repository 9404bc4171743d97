/*
 * Holds a deposit's date cell, amount cell and label. toString prints them, with empty text in
 * place of a null date or amount.
 */
package com.cybemex.statement;

/**
 * A deposit listed apart from the transactions.
 */
public final class DepositEntry {
  public Cell date, amount;
  public String label;

  public DepositEntry(SegmentSink sink, Row row, Cell date, Cell amount, String label) {
    this.date = date;
    this.amount = amount;
    this.label = label;
  }

  @Override
  public String toString() {
    return "Deposit " + (date == null ? "" : date.text) + " " + label + " " + (amount == null ? "" : amount.text);
  }
}
