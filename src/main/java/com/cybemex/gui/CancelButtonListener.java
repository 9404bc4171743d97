/*
 * Closes the account dialog without calling saveFields, so the LicenseInfo keeps its prior values.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener
{
	private AccountDialog adlg;
	CancelButtonListener( AccountDialog adlg ) { this.adlg = adlg; }
	public final void actionPerformed( ActionEvent e )	{ adlg.dispose(); }
}
