package com.cybemex.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import com.cybemex.io.IntQuad;

/**
 * Stores the window bounds and the last file and folder when the window closes; the window reads
 * them at its next start.
 */
final class WindowCloseHandler extends WindowAdapter {
  private final MainFrame host;

  WindowCloseHandler(MainFrame host) {
    this.host = host;
  }

  @Override
  public void windowClosing(WindowEvent e) {
    // With no settings store nothing is saved, and the window still closes as usual.
    if (host.userSettings == null) return;
    IntQuad bounds = host.getFrame().getWindowBounds();
    host.userSettings.putInt("lastbounds_x", bounds.first);
    host.userSettings.putInt("lastbounds_y", bounds.second);
    host.userSettings.putInt("lastbounds_width", bounds.third);
    host.userSettings.putInt("lastbounds_height", bounds.fourth);
    // With no file open, the stored lastfile and lastdir keep their earlier values.
    if (host.getFile() != null) {
      host.userSettings.putString("lastfile", host.getFile().getPath());
      if (host.getParentDirectory() != null) host.userSettings.putString("lastdir", host.getParentDirectory().getPath());
    }
    // flush writes the values out before the window goes away.
    host.userSettings.flush();
  }
}
