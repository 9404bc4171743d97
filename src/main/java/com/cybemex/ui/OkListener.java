/*
 * OK handler: marks the dialog as confirmed, so showDialog reports true, then disposes the dialog.
 */
package com.cybemex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {
    private CsvColumnsDialog dialog;
    OkListener(CsvColumnsDialog d) {dialog = d;}

	public final void actionPerformed(ActionEvent e) {
	    dialog.confirmed = true;
		dialog.dispose();
	}
	
}
