/*
 * Handles the Clear Preview Mode menu item: it drops the saved "Template" preference and greys the
 * item out until MainWindow.setPreviewed enables it again.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearPreviewListener implements ActionListener
{
    private MainWindow owner;
    
    ClearPreviewListener(MainWindow app)
    {
		owner = app;
    }

    public final void actionPerformed (ActionEvent e)
    {
    	//clear preview preferences
		if (owner.prefs != null)	
		{
			owner.prefs.remove("Template");
		}

		owner.clearPreviewItem.setEnabled(false);
    }
}
