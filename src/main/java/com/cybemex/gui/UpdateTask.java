package com.cybemex.gui;

import javax.swing.SwingWorker;

/**
 * Update check at start. The vendor's update server is not contacted: the task does nothing.
 */
final class UpdateTask extends SwingWorker<Void, Void> {

  UpdateTask(String installPath) {
  }

  @Override
  protected Void doInBackground() {
    // Returns at once. Executing this task starts no network activity.
    return null;
  }
}
