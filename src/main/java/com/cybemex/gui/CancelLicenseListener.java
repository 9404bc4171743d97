package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for cancellation of license entry dialogue
 */
final class CancelLicenseListener implements ActionListener {
	
	/** The Dialogue being closed */
	private LicenseDialog dialog;

	/**
	 * Constructor 
	 * 
	 * @param dialog1 Dialogue being closed
	 */
	CancelLicenseListener(LicenseDialog dialog1) {
		dialog = dialog1;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// The dialog closes without writing any license file.
		dialog.dispose();
	}
}
