/*
 * Reacts to a new account type choice by storing its name on the dialog and rebuilding every
 * column's mapping box for that type; passing null mappings drops earlier selections and leaves
 * only header-based defaults.
 */
package com.cybemex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class AccountTypeListener implements ActionListener {
    private CsvColumnsDialog dialog;
    AccountTypeListener(CsvColumnsDialog d) {dialog = d;}

	public final void actionPerformed(ActionEvent e) {
		// rebuild mappings for the newly selected account type
        JComboBox cb = (JComboBox)e.getSource();
        dialog.accountType = (String)cb.getSelectedItem();
        dialog.model.applyMappings(null, dialog.indexOfAccountType(dialog.accountType));
        dialog.model.fireTableDataChanged();
	}
	
}
