/*
 * Re-filters the FI list on every kind of document change, so insertions, removals and attribute
 * changes in the search field all refresh the results.
 */
package com.cybemex.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SearchDocumentListener implements DocumentListener
{
	private FiListDialog cmp;

	SearchDocumentListener( FiListDialog cmp )
	{
		this.cmp = cmp;
	}
	public final void changedUpdate( DocumentEvent e )
	{
		cmp.filterList();
	}
	public final void insertUpdate( DocumentEvent e )
	{
		cmp.filterList();
	}
	public final void removeUpdate( DocumentEvent e )
	{
		cmp.filterList();
	}
}
