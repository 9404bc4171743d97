/*
 * Runnable, registered by QIF2CSVClass as a JVM shutdown hook, that saves window bounds and last
 * selection through Prefs.
 */
package com.cybemex.qif2csv;

import com.cybemex.converter.Prefs;

final class ShutdownHook
    implements Runnable {

  private QIF2CSVClass owner;

  ShutdownHook(final QIF2CSVClass app) {
    owner = app;
  }

  @Override
  public final void run() {
    // selectedPath and selectedFile are still null here if no file was chosen during the run.
    Prefs.saveSettings (owner.prefs, owner.mainFrame.currentBounds(), owner.selectedPath, owner.selectedFile);
  }
}
