/*
 * Copies the chosen FID into the target field only if a row was selected, then closes the list
 * dialog in either case.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectOkListener implements ActionListener
{
	private FiListDialog cmp;
	SelectOkListener( FiListDialog cmp )	{ this.cmp = cmp; }
	public final void actionPerformed( ActionEvent e )
	{
		if ( cmp.selectedFid != null )
		{
			cmp.targetField.setText( cmp.selectedFid );
		}
		cmp.dispose();
	}
}
