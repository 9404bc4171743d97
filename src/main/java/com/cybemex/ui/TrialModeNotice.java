/*
 * Runs as the completion callback after a trial conversion. It closes the input source and then,
 * given a product name and a parent, shows an HTML warning that trial output is limited, with a
 * purchase link. Link clicks in the notice go to TrialLinkHandler, which receives this object.
 */
package com.cybemex.ui;

import java.awt.Container;
import java.awt.Font;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.CipherInputStream;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import com.cybemex.gui.TrialLinkHandler;
import com.cybemex.io.Finishable;
import com.cybemex.io.InputSource;

public final class TrialModeNotice implements Finishable{
	
    private InputSource owner;
	private String productName;
	private Container parent;
	private String fileType;
	private Pattern qualifierPattern;
	private boolean runLive;
	private CipherInputStream cipherStream;

	public TrialModeNotice(InputSource theFile, String theProduct, String fileType, boolean testMode, Container theParent) {
		// no-encoding mode
		this(theFile, null, theProduct, fileType, false, theParent);
	}

	// private constructor for encoding mode
	private TrialModeNotice(InputSource theContext, CipherInputStream theStream, String theProduct, String fileType, boolean testMode, Container theParent) {
		// Matches the whole words to or a; a product name containing either one suppresses the
		// notice below.
		qualifierPattern = Pattern.compile("\\b(to|a)\\b");
		owner = theContext;
		productName = theProduct;
		parent = theParent;
		this.fileType = fileType;
		runLive = testMode;
		// the passed-in stream is not used
		cipherStream = null;
	}
	
	@Override
	public final void finish() {
		// close encoding pipe if opened (encoding version)
		if (cipherStream != null) {
			try {
				cipherStream.close();
			} catch (IOException e) {
				System.out.println("Cipher stream close error");
				// A close failure returns before owner.close() runs, so the input is not
				// closed.
				return;
			}
		}
		// run continuation
		owner.close();
		// display trial mode message
		if (productName == null || parent == null) return;
		
		// Only the first space-separated word of the product name is used, so "Alpha Beta" appears
		// as Alpha.
		String[] partedName = productName.split(" ");
		String message = "<html>Trial mode will only save 10 transactions to the " + fileType.toUpperCase() + " file.<br>";
		
		if (runLive) {
			message += "Please do further testing with RunLive or purchase<br> " + partedName[0] + ", both at ";
		} else {
			message += "To purchase " + partedName[0] +" please go to <br> ";
		}
		message += "<a href=\"http://www.vendor.example/purchase/\"> www.vendor.example</a></html>";

		JLabel lbl = new JLabel();
		Font font = lbl.getFont();

		// Inline CSS copies a default JLabel font's family and weight at two points larger, so the
		// pane's text resembles ordinary dialog text.
		StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
		style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
		style.append("font-size:" + (font.getSize()+2) + "pt;");

		JEditorPane pane = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" //
				+ message + "some text, and " //
				+ "<a href=\"http://www.vendor.example/purchase/\"> www.vendor.example</a>" //
				+ "</body></html>");

		// handle link events
		pane.addHyperlinkListener(new TrialLinkHandler(this));
		pane.setEditable(false);
		// A non-editable pane with the label background reads as a message rather than an input
		// field.
		pane.setBackground(lbl.getBackground());
		Matcher qualmatcher = qualifierPattern.matcher(productName);
		if (! qualmatcher.find())
			JOptionPane.showMessageDialog(parent, pane, "Warning", JOptionPane.WARNING_MESSAGE);
	}

}
