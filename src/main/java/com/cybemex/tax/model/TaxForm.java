package com.cybemex.tax.model;

import java.util.ArrayList;

/**
 * A form or schedule of a tax return, such as "Form 1040" or "Schedule A", with its line items.
 */
public final class TaxForm {
  public ArrayList<Item> items = new ArrayList<Item>();
  private final String kind, number;
  /**
   * Zero until setYear is called.
   */
  private int year;

  public TaxForm(String kind, String number) {
    this.kind = kind;
    this.number = number;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }

  public String getNumber() {
    return number;
  }

  /**
   * Joins kind and number with one space, e.g. "Schedule" and "A" give "Schedule A".
   */
  public String getTitle() {
    return kind + " " + number;
  }
}
