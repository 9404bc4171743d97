/*
 * Records the switch-signs choice in the preferences. Only true is written here, and with no
 * preferences store the click changes only the radio selection.
 */
package com.cybemex.gui;

import com.cybemex.converter.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SwitchSignsListener implements ActionListener
{
    private MainWindow owner;

    SwitchSignsListener(MainWindow app)
    {
		owner = app;
    }

    public final void actionPerformed (ActionEvent e)
    {
    	//save in preferences
		if (owner.prefs != null)	
		{
			owner.prefs.putBoolean(Prefs.switchSignKey, true);
		}
    }
}
