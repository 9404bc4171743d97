package com.cybemex.gui;

/**
 * What a window offers for its input type: which settings and whether a preview is possible.
 */
final class ConversionFlags {
  /**
   * All flags start false. The host argument is neither stored nor read.
   */
  boolean pdfMode;
  boolean readUsEnabled;
  boolean writeUsEnabled;
  boolean csvInput;
  boolean previewVisible;
  boolean previewAllowed;

  /**
   * @param host the window the flags belong to
   */
  ConversionFlags(MainFrame host) {
  }
}
