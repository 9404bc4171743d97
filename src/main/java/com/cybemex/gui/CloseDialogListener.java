package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Listener for closing dialogue box
 */
public final class CloseDialogListener implements ActionListener {
	
	/** Dialogue box to close */
	private JDialog dialog;

	/**
	 * Constructor
	 * 
	 * @param dialog1 Dialogue box to close
	 */
	public CloseDialogListener(JDialog dialog1) {
		dialog = dialog1;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// The dialog is disposed, releasing its native resources. It is not shown again by this
		// listener.
		dialog.dispose();
	}
}
