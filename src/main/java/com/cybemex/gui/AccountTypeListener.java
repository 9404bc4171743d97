/*
 * Keeps AccountDialog.accountType in step with the type combo box and enables the routing number
 * only for the Bank type.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class AccountTypeListener implements ActionListener
{
	private AccountDialog adlg;

	AccountTypeListener( AccountDialog adlg )
	{
		this.adlg = adlg;
	}

	public final void actionPerformed( ActionEvent e )
	{
		JComboBox<String> cb = (JComboBox<String>) e.getSource();
		adlg.accountType = (String) cb.getSelectedItem();
		// The blank entry, Credit Card and Investment all disable routing; the comparison is
		// case-sensitive.
		adlg.routingField.setEnabled( adlg.accountType.equals( "Bank" ) );
	}
}
