package com.cybemex.statement;

/**
 * A titled part of a statement, from its title row on: credits, debits, trans, checks, balance,
 * fees, acct, pos, sav, brok or nsf. detail is the last row before a checks list.
 */
public final class Section {
  /**
   * row is the title row. labelFor compares other rows against it by Row.compareTo.
   */
  public Row row;
  public String label;
  public Row detail;

  public Section(SectionTracker tracker, Row row, String label) {
    this.row = row;
    this.label = label;
  }

  @Override
  public String toString() {
    return label + " from " + row;
  }
}
