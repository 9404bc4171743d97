package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Listener for account name input
 */
final class AccountNameListener implements ActionListener {

	/** The main window being run */
	private MainWindow owner;

	/** Name used in the dialog title */
	private final String accountName;

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 * @param name Name used in the dialog title
	 */
	AccountNameListener(MainWindow b, String name) {
		owner = b;
		accountName = name;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg) {
		try {
			// The stored account name is offered as the default. If the dialog is cancelled,
			// showInputDialog returns null and the previous account name stays.
			String name = (String) JOptionPane
					.showInputDialog(owner.frame,
							new StringBuilder("Enter the exact name of the Quicken account to be inserted into:")
							.toString(), accountName + " Dialog",
							JOptionPane.PLAIN_MESSAGE, null, null, 
							owner.accountInfo.accountName);
			if (name != null)
				owner.accountInfo.accountName = name;
		} catch (Exception exArg) {
			// If anything throws, the assignment never happens and the previous account name
			// stays.
			exArg.printStackTrace();
		}
	}
}
