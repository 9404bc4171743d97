package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.cybemex.converter.Prefs;

/**
 * Listener to disable US date reading
 */
final class DisableOptionListener implements ActionListener {
	
	/** The main window being run */
	private MainWindow owner;

	/** Switch off US date writing as well as reading */
	private final boolean alsoWriteUs;

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 * @param writeUs Switch off US date writing as well as reading
	 */
	DisableOptionListener(MainWindow b, boolean writeUs) {
		owner = b;
		alsoWriteUs = writeUs;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// With no preference store nothing is persisted. Only the menu item below can change.
		if (owner.prefs != null)
			owner.prefs.putBoolean(Prefs.readUsDatesKey, false);
		if (alsoWriteUs) {
			// The Euro write menu item is ticked as well, so the menu does not show US writing
			// while US reading is off.
			owner.m_euro.setSelected(true);
			if (owner.prefs != null)
				owner.prefs.putBoolean(Prefs.writeUsDatesKey, false);
		}
	}
}
