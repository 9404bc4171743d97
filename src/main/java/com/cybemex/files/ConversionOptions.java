package com.cybemex.files;

import com.cybemex.util.SettingsStore;
import com.cybemex.util.SimpleDate;

/**
 * The options of one conversion, one field per option.
 */
public final class ConversionOptions implements Cloneable {
  /** Dates are read month first (US order). */
  public boolean readUsDates = true;
  /** PDF+ text recognition may be used; only a licence allows it. */
  public boolean pdfPlus;
  /** Transactions dated after this are not accepted (licence expiry plus 30 days); null: no limit. */
  public SimpleDate lastDate = null;
  /** Pages are processed as images. */
  public boolean forceOcr;
  /** All currency columns are read as one. */
  public boolean singleColumnCurrency;

  public ConversionOptions copy() {
    try {
      return (ConversionOptions) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Stores the options the user chooses, under their lower-case names.
   */
  public void saveTo(SettingsStore settings) {
    settings.putBoolean("forceocr", forceOcr);
    settings.putBoolean("singlecolumncurrency", singleColumnCurrency);
  }
}
