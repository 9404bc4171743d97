/*
 * Commits the edits with saveFields and only then disposes, so OK both saves and closes, in that
 * order.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkButtonListener implements ActionListener
{
	private AccountDialog adlg;
	OkButtonListener( AccountDialog adlg )	{ this.adlg = adlg; }
	public final void actionPerformed( ActionEvent e ) { adlg.saveFields(); adlg.dispose(); }
}
