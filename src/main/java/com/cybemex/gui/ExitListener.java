package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for exits
 */
final class ExitListener implements ActionListener {

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 */
	ExitListener(MainWindow b) {
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Ends the whole JVM with status 0. The window passed to the constructor is not kept.
		System.exit(0);
	}
}
