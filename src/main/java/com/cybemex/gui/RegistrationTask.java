package com.cybemex.gui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Registers a user's licence key with the vendor. No licence server is reached from here, so
 * every registration is refused and the title stays as it is.
 */
final class RegistrationTask extends SwingWorker<Boolean, Void> {
  private final JFrame frame;

  RegistrationTask(MainFrame host, String installPath, String title, String productCode, boolean pdfMode,
      String user, String key, JFrame frame) {
    this.frame = frame;
  }

  @Override
  protected Boolean doInBackground() {
    // Always refuses. None of the constructor's arguments except the frame is kept.
    return Boolean.FALSE;
  }

  @Override
  protected void done() {
    // done runs on the event thread after doInBackground, so this error is shown after every
    // attempt.
    JOptionPane.showMessageDialog(frame, "License could not be registered", "License Error",
        JOptionPane.ERROR_MESSAGE);
  }
}
