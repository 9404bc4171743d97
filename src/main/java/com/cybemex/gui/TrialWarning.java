package com.cybemex.gui;

import java.awt.Container;
import java.awt.Font;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.crypto.CipherInputStream;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.io.Finishable;
import com.cybemex.io.InputSource;
import com.cybemex.ui.LogTextPane;
import com.cybemex.ui.ReadWorker;

/**
 * Closes the input when a conversion finishes and shows the trial mode warning
 */
public final class TrialWarning implements Finishable {

	/** Input source to close */
	private InputSource source;

	/** Statement reader's input to close, when that is the input */
	private LoggedFileSource fileSource;

	/** Description of the product */
	private String productDescription;

	/** Window being warned */
	private Container parent;

	/** Type of file being written */
	private String fileType;

	/** The warning is not shown when the description contains one of these words */
	private Pattern modePattern = Pattern.compile("\\b(to|a)\\b");

	/** Whether to suggest a further test with RunLive */
	private boolean liveHint;

	/** Cipher for input stream */
	private CipherInputStream cipherStream;

	/** Log muted while the conversion wrote; it is heard again on finishing */
	private LogTextPane mutedLog;

	/**
	 * Constructor
	 * 
	 * @param paramSource
	 *          Input source to close
	 * @param paramDescription
	 *          Description of the product
	 * @param paramFile
	 *          Type of file being processed
	 * @param interactive
	 *          Not used; the RunLive hint is always enabled
	 * @param paramParent
	 *          Window being warned
	 */
	public TrialWarning(InputSource paramSource, String paramDescription, String paramFile, boolean interactive,
			Container paramParent) {
		// The interactive argument is ignored. The RunLive hint is always on and no cipher stream
		// is passed.
		this(paramSource, null, paramDescription, paramFile, true, paramParent);
	}

	/**
	 * The same for the input of a statement reader; only its close is used.
	 */
	public TrialWarning(LoggedFileSource paramSource, String paramDescription, String paramFile, boolean interactive,
			Container paramParent) {
		this((InputSource) null, paramDescription, paramFile, interactive, paramParent);
		this.fileSource = paramSource;
	}

	/**
	 * The same at the end of a write pass that muted the log; the worker is not needed.
	 */
	public TrialWarning(ReadWorker worker, LoggedFileSource paramSource, String paramDescription, String paramFile,
			Container paramParent, LogTextPane log, boolean interactive) {
		this(paramSource, paramDescription, paramFile, interactive, paramParent);
		this.mutedLog = log;
	}

	/**
	 * Constructor
	 * 
	 * @param source
	 *          Input source to close
	 * @param cipher
	 *          Not used
	 * @param productDescription
	 *          Description of the product
	 * @param fileType
	 *          Type of file being processed
	 * @param interactive
	 *          Whether to suggest a further test with RunLive
	 * @param parent
	 *          Window being warned
	 */private TrialWarning(final InputSource source, final CipherInputStream cipher, final String productDescription,
			final String fileType, final boolean interactive, final Container parent) {
		this.source = source;
		this.productDescription = productDescription;
		this.parent = parent;
		this.fileType = fileType;
		this.liveHint = interactive;
		// The cipher argument is ignored, so cipherStream is always null and the close branch in
		// finish never runs.
		this.cipherStream = null;
	}

	/* (non-Javadoc)
	 * @see com.cybemex.io.Finishable#finish()
	 */
	@Override
	public final void finish() {
		if (mutedLog != null)
			mutedLog.setMuted(false);
		if (cipherStream != null) {
			try {
				cipherStream.close();
			} catch (IOException e) {
				System.out.println("Cipher stream close error");
				return;
			}
		}
		// The input source is closed before any warning is built, whether or not a warning is
		// shown.
		if (source != null)
			source.close();
		else
			fileSource.close();
		// With no description or no parent window, finish only closes the input.
		if (productDescription != null && parent != null) {
			// The first word is used as the product name, e.g. "QIF2CSV Converter" gives
			// "QIF2CSV".
			final String[] splitStrings = productDescription.split(" ");
			String messageText = "<html>Trial mode will only save 10 transactions to the " + fileType.toUpperCase()
					+ " file.<br>";
			if (liveHint)
				messageText += "Please do further testing with RunLive or purchase<br> " + splitStrings[0] + ", both at ";
			else
				messageText += "To purchase " + splitStrings[0] + " please go to <br> ";
			messageText += "<a href=\"http://www.vendor.example/purchase/\"> www.vendor.example</a></html>";
			final JLabel jlabel = new JLabel();
			final Font font = jlabel.getFont();
			final StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
			style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
			// The font is 2pt larger than a default label's so the message stands out.
			style.append("font-size:" + (font.getSize() + 2) + "pt;");
			// An HTML editor pane is used so the purchase link can be clicked inside the message.
			final JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" + messageText
					+ "some text, and <a href=\"http://www.vendor.example/purchase/\"> www.vendor.example</a></body></html>");
			ep.addHyperlinkListener(new TrialLinkHandler(this));
			ep.setEditable(false);
			// The pane uses the label background so it blends into the option dialog.
			ep.setBackground(jlabel.getBackground());
			// The pattern matches the whole words "to" or "a". A description such as "Convert to
			// QIF" shows no warning, although the input was already closed.
			if (!modePattern.matcher(productDescription).find())
				JOptionPane.showMessageDialog(parent, ep, "Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

}
