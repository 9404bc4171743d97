/*
 * A JFrame that reports its current bounds as an IntQuad of x, y, width and height, in that order.
 */
package com.cybemex.util.ui;

import com.cybemex.io.IntQuad;

import java.awt.Rectangle;

import javax.swing.JFrame;

public final class WindowFrame extends JFrame
{
	public final IntQuad getWindowBounds()
	{
		Rectangle bounds = super.getBounds();
		return new IntQuad(
		        bounds.x,
		        bounds.y,
		        bounds.width,
		        bounds.height
		        );
	}
}
