package com.cybemex.gui;

import java.awt.Rectangle;

import javax.swing.JFrame;

import com.cybemex.io.IntQuad;

/**
 * Frame for bounded window
 */
public final class WindowFrame extends JFrame {
	
	/**
	 * Bounds of current window
	 * 
	 * @return the current bounds of this window
	 */
	public final IntQuad currentBounds() {
		// The bounds are copied in the order x, y, width, height.
		Rectangle rect = super.getBounds();
		return new IntQuad(rect.x, rect.y, rect.width, rect.height);
	}
}
