/*
 * Closes the FI list dialog without writing to the target field, so the FID text stays as it was.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectCancelListener implements ActionListener
{
	private FiListDialog cmp;
	SelectCancelListener( FiListDialog cmp ) { this.cmp = cmp; }
	public final void actionPerformed( ActionEvent e )	{ cmp.dispose(); }
}
