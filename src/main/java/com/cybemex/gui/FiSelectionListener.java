package com.cybemex.gui;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Records the FID of the selected row, taken from the text before the first space.
 */
final class FiSelectionListener implements ListSelectionListener
{
	private FiListDialog cmp;
	private final Vector<String> rows;
	FiSelectionListener( FiListDialog cmp, Vector<String> rows )
	{
		this.cmp = cmp;
		this.rows = rows;
	}
	public final void valueChanged( ListSelectionEvent e )
	{
		// The event's first index is the start of the changed range, not the selection
		int index = ((JList<?>) e.getSource()).getSelectedIndex();
		if ( index >= 0 )
		{
			String[] words = rows.get( index ).split( " " );
			cmp.selectedFid = words[0];
		}
	}
}
