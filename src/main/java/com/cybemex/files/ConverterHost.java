package com.cybemex.files;

/**
 * The window parts a title is built from.
 */
public interface ConverterHost {
  String getTitleText();

  String getTrialText();

  String getVersion();

  int setSwitchMode(int mode);

  /**
   * TitleBuilder calls this with an empty string before it reads the trial text.
   */
  String formatStartDate(String expiry);

  String formatFooter(String licensee);
}
