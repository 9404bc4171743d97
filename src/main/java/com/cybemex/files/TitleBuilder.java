package com.cybemex.files;

import com.cybemex.converter.LicenseChecker;

/**
 * Builds the window title from the licence state: the trial (or expired) label unless a valid
 * licence key names a licensee.
 */
public final class TitleBuilder {
  private final boolean pdfMode;
  private final ConverterHost host;

  public TitleBuilder(boolean pdfMode, ConverterHost host) {
    this.pdfMode = pdfMode;
    this.host = host;
  }

  public String buildTitle(String productCode) {
    String message = new LicenseChecker(productCode).trialMessage();
    // The match is case-sensitive. The licensee is the rest of the message after it, trimmed, so
    // "... licensed to  Example Ltd " gives "Example Ltd".
    int at = message.indexOf("licensed to");
    if (at < 0) {
      // Trial or expired. The expiry must be set before the trial text reads it.
      host.formatStartDate("");
      return host.getTitleText() + host.getTrialText();
    }
    host.formatStartDate("");
    // The switch mode is set only for a licensed title: 1 in PDF mode, 0 otherwise.
    host.setSwitchMode(pdfMode ? 1 : 0);
    return host.getTitleText() + host.formatFooter(message.substring(at + "licensed to".length()).trim());
  }
}
