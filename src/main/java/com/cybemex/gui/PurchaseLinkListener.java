package com.cybemex.gui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

/**
 * Listener for purchase requests
 */
final class PurchaseLinkListener implements ActionListener {

	/** the main window being run */
	private MainWindow owner;

	/**
	 * Constructor
	 * 
	 * @param b the main window being run
	 */
	PurchaseLinkListener(MainWindow b) {
		owner = b;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e){

		// The purchase page path is the program name in lower case, so a name like "QIF2CSV" opens
		// the page ending "/purchase/qif2csv/". Only IOException is caught, and its message goes
		// to standard output.
		try {
			Desktop.getDesktop().browse(
					URI.create(
							"http://www.vendor.example/purchase/" + owner.programName.toLowerCase()+"/" ));
		}catch (IOException e1) {
			System.out.println(e1.getMessage());}
	}
}
