/*
 * Opens FiListDialog for the account dialog's product and current account type, aimed at its FID
 * field. A list with entries is shown 10 pixels right of and below the parent frame's corner. When
 * the list dialog reports no entries, an error naming the product by its first word is shown
 * instead.
 */
package com.cybemex.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

final class LookupButtonListener implements ActionListener
{
	private AccountDialog adlg;
	private final String productName;
	private final Image icon;
	private final String[] productWords;

	LookupButtonListener( AccountDialog adlg, String name, Image image, String[] words )
	{
		this.adlg = adlg;
		productName = name;
		icon = image;
		productWords = words;
	}

	public final void actionPerformed(ActionEvent e)
	{
		FiListDialog fld = new FiListDialog( productName, adlg.fidField, adlg.accountType );
		if ( fld.ready )
		{
			fld.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
			fld.setLocation( adlg.location.x + 10,
							 adlg.location.y + 10);
			fld.setSize( 500, 600 );
			fld.setMinimumSize( new Dimension( 300, 300 ) );
			if ( icon != null ) fld.setIconImage( icon );
			// Because the dialog is modal, setVisible blocks until the list dialog closes.
			fld.setModal( true );
			fld.setVisible( true );
		}
		else
		{
			JOptionPane.showMessageDialog( adlg.getContentPane(), "Cannot find " + productWords[0] + " list of Financial Institutions", "Error", JOptionPane.ERROR_MESSAGE );
		}
	}
}
