/*
 * Opens the modal license dialog, centred on the main frame, through MainWindow.showResults.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the license dialog.
 */

final class LicenseListener implements ActionListener
{
	private MainWindow owner;
	
	LicenseListener(MainWindow converter)
	{
		owner = converter;
	}

	public final void actionPerformed(ActionEvent e)
	{
		owner.showResults();
	}
}
