package com.cybemex.files;

/**
 * Captions of the settings that messages tell the user to select.
 */
public final class OptionLabels {
  public static final String processAsImage = "Process as scanned image";
  public static final String singleCurrencyOption = "Single column currency";
}
