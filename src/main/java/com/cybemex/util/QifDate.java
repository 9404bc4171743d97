package com.cybemex.util;

import java.text.DecimalFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Calendar date written in US (M/D/Y) or UK (D/M/Y) order.
 */

public final class QifDate {

  private LocalDate date;
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MMM-yyyy");

  static {
    new DecimalFormat("##00");
    new DecimalFormat("0000");
  }

  /**
   * Invalid month, day or year combinations fall back to today rather than throwing.
   */
  public QifDate(final int month, final int day, final int year) {
    try {
      date = new LocalDate(year, month, day);
    }
    catch(Exception ex){
      date = new LocalDate(); // today
    }
  }

  public QifDate() {
    date = new LocalDate(); // today
  }


  /**
   * Long form such as 05-Mar-2012.
   */
  public final String formatLong() {
    return formatter.print(date);
  }

  public final String format() {
    return formatter.print(date);
  }

  /**
   * Format string for date to be used in CSV file.
   * @param usFormat true for US format date else UK date.
   * @return csv format date string
   */
  public final String formatDate(final boolean usFormat) {
    // Fields carry no leading zeros, e.g. 3/5/2012 in US order and 5/3/2012 in UK order.
    if (usFormat) {
      return this.toString();
    }
    else {
      return date.getDayOfMonth() + "/" + date.getMonthOfYear() + "/" + date.getYear();
    }
  }

  @Override
  public final String toString() {
    return date.getMonthOfYear() + "/" + date.getDayOfMonth() + "/" + date.getYear();
  }

  public LocalDate getDate() {
    return date;
  }
}
