package com.cybemex.files;

/**
 * Captions of the PDF options in the Settings dialog, which messages also name.
 */
public final class OptionLabels {
  /**
   * Keep each caption equal to the dialog's, since messages name the option by it.
   */
  public static final String processAsImage = "Process as image";
  public static final String singleCurrencyOption = "Single currency column";
}
