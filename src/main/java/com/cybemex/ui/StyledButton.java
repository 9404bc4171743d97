package com.cybemex.ui;

import java.awt.Font;

import javax.swing.JButton;

/**
 * A button with its caption in the given font.
 */
public final class StyledButton extends JButton {

  /**
   * The given font replaces the look and feel default for this button only.
   */
  public StyledButton(String text, Font font) {
    super(text);
    setFont(font);
  }
}
