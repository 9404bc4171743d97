package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that asks the main window to show its about information
 */
final class AboutListener implements ActionListener {

	/** The main window being run */
	private MainWindow owner;

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 */
	AboutListener(MainWindow b) {
		// owner must not be null; actionPerformed calls it with no check.
		owner = b;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// This only asks the owner to show its about information.
		owner.showAbout();
	}

}
