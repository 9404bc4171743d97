package com.cybemex.tax.model;

import java.util.ArrayList;

/**
 * A numbered line item of a tax form: its description and amounts.
 */
public final class Item {
  public String number, description;
  public ArrayList<Double> values = new ArrayList<Double>();

  /**
   * The form argument is not stored; only the number is kept.
   */
  public Item(TaxForm form, String number) {
    this.number = number;
  }
}
