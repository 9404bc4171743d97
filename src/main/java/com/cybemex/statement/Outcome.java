package com.cybemex.statement;

/**
 * Result of checking the totals against the statement: status 0 not reconciled, 1 reconciled, -1
 * reconciled with credits and debits swapped.
 */
public final class Outcome {
  public int status;
  /**
   * details holds two counts, the balance lines found and then the total lines found.
   */
  public int[] details;

  public Outcome(int status, int[] details) {
    this.status = status;
    this.details = details;
  }
}
