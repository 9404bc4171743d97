package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

/**
 * Listener for opening account dialogue boxes
 */
final class OpenDialogListener implements ActionListener {

	/** The main window being run */
	private MainWindow owner;

	/** Name of the account being dislayed */
	private final String accountName;

	/**
	 * Constructor
	 * 
	 * @param b The main window being run
	 * @param name Name of the account being opened
	 */
	OpenDialogListener(MainWindow b, String name) {
		owner = b;
		accountName = name;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent arg) {
		try {
			// Each click builds a new dialog from the owner's current account info, file type and
			// icon.
			AccountDialog dialog = new AccountDialog(owner.frame, accountName,
					owner.accountInfo, owner.fileType, owner.iconImage);
			if (owner.iconImage != null)
				dialog.setIconImage(owner.iconImage);
			// The dialog is disposed on close and not reused. Because it is modal, setVisible
			// blocks here until the user closes it.
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setModal(true);
			dialog.setVisible(true);
		} catch (Exception exArg) {
			exArg.printStackTrace();
		}
	}
}
