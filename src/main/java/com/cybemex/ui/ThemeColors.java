package com.cybemex.ui;

import javax.swing.UIManager;

/**
 * Look and feel set up before a program builds its window, and the log panel's border colour.
 */
public final class ThemeColors {

  /** RGB of the log panel's border: a neutral grey. */
  public static int border = 0x808080;

  public static void apply() {
    try {
      // Must run before any window is built; on failure the default look and feel remains.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
