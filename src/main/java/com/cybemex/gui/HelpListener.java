/*
 * Builds the help page name from the lower-cased program name plus ".htm", resolves it through
 * MainWindow.getResourceUrl and opens a HelpFrame titled with the program name.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

/**
*  Opens the help contents.
*
*/

final class HelpListener implements ActionListener
{
	private MainWindow owner;
	
	HelpListener(MainWindow converter)
	{
		owner = converter;
	}

	public void actionPerformed(ActionEvent e)
	{
		URL helpUrl = owner.getResourceUrl(owner.programName.toLowerCase() + ".htm");
		// A null URL makes the click do nothing.
		if (helpUrl != null)
		{
			String name = new StringBuilder("Help: ").append(owner.programName).append("Converter").toString();
			new HelpFrame(name, helpUrl, owner.iconImage); 
		}
	}
}
