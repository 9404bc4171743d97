/*
 * Drives a 0 to 100 progress bar from conversion callbacks that may come from any thread. Each
 * update is queued onto the Swing event thread with invokeLater, so updates apply in call order
 * but only after the call has returned.
 */
package com.cybemex.gui;

import com.cybemex.files.ProgressCallback;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows the progress of a statement conversion in a progress bar.
 */
public class ProgressListener implements ProgressCallback {
  private final JProgressBar progressBar = new JProgressBar(0, 100);

  public JProgressBar getProgressBar() {
    return progressBar;
  }

  public void setIndeterminate(boolean indeterminate) {
    SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(indeterminate));
  }

  public void setProgress(int percent) {
    SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
  }

  public void setStatus(String status) {
    SwingUtilities.invokeLater(() -> {
      // A null status hides the text on the bar.
      progressBar.setStringPainted(status != null);
      progressBar.setString(status);
    });
  }
}
