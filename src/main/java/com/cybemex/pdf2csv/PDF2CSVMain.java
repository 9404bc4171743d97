package com.cybemex.pdf2csv;

import com.cybemex.ui.ThemeColors;

/**
 * Main routine for the pdf2csv converter
 *
 */
public class PDF2CSVMain {

  static {
    // Use the legacy merge sort in Arrays.sort
    try {
      // Must be set before the first Arrays.sort call, since the JDK reads this property once when
      // that sort first runs; a SecurityException is ignored.
      System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    }
    catch (final Exception e) {}
  }

  /**
   * Main routine for the conversion app.
   * @param args The command-line arguments to the application
   */
  public static void main(final String[] args) {
    ThemeColors.apply();
    // The constructor does all the work: it builds the window and, for command-line input,
    // converts and exits.
    new ConverterApp(args);
  }
}
