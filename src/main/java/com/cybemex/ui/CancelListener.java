/*
 * Cancel handler: clears the dialog's confirmed flag, which showDialog returns, then disposes the
 * dialog.
 */
package com.cybemex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {
    private CsvColumnsDialog dialog;
    CancelListener(CsvColumnsDialog d) {dialog = d; }

    public final void actionPerformed(ActionEvent e) {
        dialog.confirmed = false;
        dialog.dispose();
    }
    
}
