package com.cybemex.util.ui;

import com.cybemex.util.WindowBounds;

import java.awt.Rectangle;

import javax.swing.JFrame;

public final class WindowFrame extends JFrame
{
	public final WindowBounds getWindowBounds()
	{
		Rectangle bounds = super.getBounds();
		return new WindowBounds(
		        bounds.x,
		        bounds.y,
		        bounds.width,
		        bounds.height
		        );
	}
}
