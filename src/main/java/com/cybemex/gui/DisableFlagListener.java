package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.cybemex.converter.Prefs;

/**
 * Listener to disable US date writing
 */
final class DisableFlagListener implements ActionListener {
	
	/** The main window being run */
	private MainWindow owner;

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 */
	DisableFlagListener(MainWindow b) {
		owner = b;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {

		// Only the stored write preference is cleared. Without a preference store this does
		// nothing at all.
		if (owner.prefs != null)
			owner.prefs.putBoolean(Prefs.writeUsDatesKey, false);
	}
}
