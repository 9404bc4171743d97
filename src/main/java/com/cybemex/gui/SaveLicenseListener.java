package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for saving license
 */
final class SaveLicenseListener implements ActionListener {
	
	/** Output dialogue displayed */
	private LicenseDialog dialog;

	/**
	 * Constructor 
	 * 
	 * @param dialog1 Output dialogue displayed
	 */
	SaveLicenseListener(LicenseDialog dialog1) {
		dialog = dialog1;
	}

	/**
	 * Save the current license in context and close storage dialogue
	 * 
	 * @param ev Save license details
	 */
	@Override
	public final void actionPerformed(ActionEvent ev) {
		// The key is saved before the dialog closes, and the dialog closes whether or not the key
		// was accepted.
		dialog.saveLicense(ev);
		dialog.dispose();
	}
}
