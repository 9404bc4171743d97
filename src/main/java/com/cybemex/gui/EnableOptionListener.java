package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.cybemex.converter.Prefs;

/**
 * Listwner to enable US date format reading
 */
final class EnableOptionListener implements ActionListener {
	
	/** The main window being run */
	private MainWindow owner;

	/** Set writes in US style as well */
	private final boolean alsoWriteUs;

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 * @param writeUs Set write US dates too
	 */
	EnableOptionListener(MainWindow b, boolean writeUs) {
		owner = b;
		alsoWriteUs = writeUs;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// With no preference store only the menu item changes, and nothing is remembered for the
		// next run.
		if (owner.prefs != null)
			owner.prefs.putBoolean(Prefs.readUsDatesKey, true);
		if (alsoWriteUs) {
			// The write menu item is ticked even without a preference store, so the menu matches
			// the reading option.
			owner.m_us.setSelected(true);
			if (owner.prefs != null)
				owner.prefs.putBoolean(Prefs.writeUsDatesKey, true);
		}
	}
}
