package com.cybemex.util;

import org.joda.time.LocalDate;

/**
 * One dated amount for the XIRR calculation; the Xirr argument is not stored.
 */
public final class CashFlow {
  LocalDate date;
  double amount;

  public CashFlow(final Xirr  xirr, final double amount, final LocalDate date) {
    this.amount = amount;
    this.date = date;
  }
}
