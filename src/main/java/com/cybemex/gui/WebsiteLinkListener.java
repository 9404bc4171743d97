/*
 * Opens the vendor home page in the default browser when its button fires. The dialog passed to
 * the constructor is not kept.
 */
package com.cybemex.gui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JDialog;

/**
 * Listener that opens the vendor web site
 */
public final class WebsiteLinkListener implements ActionListener {
	
	/**
	 * Constructor
	 * 
	 * @param dialog 
	 */
	public WebsiteLinkListener(JDialog dialog) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		try {
			Desktop.getDesktop().browse(
					URI.create(
						"http://www.vendor.example"));
		} catch (IOException e1) {
			// If the browser cannot be launched, its message is only printed and the click has no
			// other effect.
			System.out.println(e1.getMessage());}
		}
}
