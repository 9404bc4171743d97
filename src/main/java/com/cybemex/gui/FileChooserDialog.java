package com.cybemex.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * File chooser of the converter window. A label given for the preview or the alternative action
 * adds a button that approves the selection; showOpenDialog then returns 2 for the preview
 * button and 3 for the alternative one.
 */
public final class FileChooserDialog extends JFileChooser {
  private int choice;

  /**
   * The extensions and their type codes, and whether several formats are offered, describe the
   * chooser's filters, which the window sets.
   */
  public FileChooserDialog(File dir, boolean multiFormat, String previewLabel, String previewTip,
      String altLabel, String altTip, String[] extensions, Integer[] typeCodes) {
    super(dir);
    // With neither label given, no accessory panel is added.
    if (previewLabel != null || altLabel != null) {
      JPanel buttons = new JPanel();
      if (previewLabel != null) buttons.add(button(previewLabel, previewTip, 2));
      if (altLabel != null) buttons.add(button(altLabel, altTip, 3));
      setAccessory(buttons);
    }
  }

  private JButton button(String label, String tip, int code) {
    JButton b = new JButton(label);
    b.setToolTipText(tip);
    b.addActionListener(e -> {
      choice = code;
      approveSelection();
    });
    return b;
  }

  @Override
  public int showOpenDialog(Component parent) {
    // Reset on every call so that a button pressed in an earlier run does not alter this result.
    choice = 0;
    int result = super.showOpenDialog(parent);
    // APPROVE_OPTION is 0, CANCEL_OPTION 1 and ERROR_OPTION -1, so codes 2 and 3 never collide
    // with them. Cancel still returns CANCEL_OPTION.
    return (result == APPROVE_OPTION && choice != 0) ? choice : result;
  }
}
