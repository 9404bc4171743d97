/*
 * Shows a help page in a read-only HTML pane inside a centred 640 by 500 frame that becomes
 * visible as soon as it is built. HyperlinkHandler loads each activated link into the same pane,
 * the Contents button reloads the first page and Close disposes the frame.
 */
package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Help frame in application
 */
public final class HelpFrame extends JFrame implements ActionListener  {

	/** current HTML document */
	final JEditorPane pane;
	
	/** URL for current document */
	private final URL pageUrl;
	
	/**
	 * Constructor
	 * 
	 * @param appName name of application
	 * @param url URL of help page
	 * @param iconImage icon for dialogue
	 */
	public HelpFrame(final String appName, URL url, Image iconImage){
		super(appName);
		this.pageUrl = url;
		pane = new JEditorPane();
		pane.setEditable(false);
		// A page that fails to load is only printed, and the frame still opens with an empty pane.
		try {
			pane.setPage(pageUrl);
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		pane.addHyperlinkListener(new HyperlinkHandler(this));
		final JScrollPane scroller = new JScrollPane(pane);
		getContentPane().add(scroller);
		final JButton contentsButton = new JButton("Contents"); 
		contentsButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
		contentsButton.addActionListener(this);
		final JButton closeButton = new JButton("Close");
		closeButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
		closeButton.addActionListener(this);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(contentsButton);
		buttonPanel.add(closeButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Close relies on this setting, because it raises a closing event that this setting turns
		// into dispose.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		centreWindow();
		if (iconImage != null)
			setIconImage(iconImage);
		setVisible(true);
	}

	/**
	 * Handler for documents
	 * 
	 * @param e The event that characterizes the change.
	 */
	public void actionPerformed(ActionEvent e) {
		final String cmd = e.getActionCommand();
		try {
			if (cmd == "Contents") {
				pane.getPage();
				// Contents always returns to the URL kept from construction, whatever links were
				// followed.
				pane.setPage(pageUrl);
			}
			// Sending WINDOW_CLOSING through processWindowEvent acts like the title-bar close
			// button, so window listeners are told and DISPOSE_ON_CLOSE disposes the frame.
			if (cmd == "Close")
				this.processWindowEvent(
						new WindowEvent(this, WindowEvent.WINDOW_CLOSING));}
		catch (IOException e1) {
			e1.printStackTrace();}
	}

	private void centreWindow() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final int width = 640;
		final int height = 500;
		setSize(new Dimension(width, height));
		// On a 1920 by 1080 screen this gives x = 640 and y = 290. A screen smaller than the frame
		// gives negative values.
		final int x = (screenSize.width - width) / 2;
		final int y = (screenSize.height - height) / 2;
		setLocation(x, y);}
}
