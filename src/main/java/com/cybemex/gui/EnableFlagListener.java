/*
 * Turns US date writing on by storing true under the write-US-dates key of the main window's
 * preferences.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.cybemex.converter.Prefs;

/**
 * Listener to enable US date writing
 */
final class EnableFlagListener implements ActionListener {

	private MainWindow owner;

	EnableFlagListener(MainWindow b) {
		owner = b;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		// Without a preferences object the click does nothing.
		if (owner.prefs != null)
			owner.prefs.putBoolean(Prefs.writeUsDatesKey, true);
	}
}
