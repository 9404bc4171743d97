/*
 * Builds a fixed-size about box that lists the product name, a credit line, the version and the
 * license state, with a website button and an OK button below. Both constructors pass their text
 * to init, which lays out every component. Fonts are taken from MainWindow's shared menu and text
 * fonts, so those must be set before a dialog is built.
 */
package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class AboutDialog extends JDialog {
	
	private final JPanel contentPanel = new JPanel();

	/**
	 * Ownerless form: the dialog has no parent window.
	 */
	public AboutDialog(final String appName, final String version, final String licence) {
		init(appName, version, licence);
	}

	/**
	 * About box owned by a window; the product code is not shown.
	 */
	public AboutDialog(final Frame owner, final String appName, final String version, final String licence,
			final String productCode) {
		// super(owner) must run before init so the window owns the dialog before its contents are
		// laid out.
		super(owner);
		init(appName, version, licence);
	}

	private void init(final String appName, final String version, final String licence) {
		setTitle("About");
		setBounds(100, 100, 346, 246);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Zero rows and one column make each added component a new row of equal height.
		contentPanel.setLayout(new GridLayout(0, 1, 0, 0));
		// Names that contain a 2 get a suffix, so "App2" shows as "App2 Converter".
		final JLabel nameLabel = new JLabel(appName  + (appName.contains("2")? " Converter" : ""));
		nameLabel.setFont(new Font(MainWindow.menuFont.getFontName(), Font.BOLD, 24));
		contentPanel.add(nameLabel);
		final JLabel creditLabel = new JLabel("(C) Copyright 2012-2014 by Sample Vendor");
		creditLabel.setFont(new Font(MainWindow.menuFont.getFontName(), Font.BOLD, MainWindow.menuFont.getSize()));
		contentPanel.add(creditLabel);
		final JLabel versionNoLabel = new JLabel("Version " + version);
		versionNoLabel.setFont(MainWindow.menuFont);
		contentPanel.add(versionNoLabel);
		final JLabel licenseLabel = new JLabel("New label");
		final int indx = licence.toLowerCase().indexOf("license");
		// The text from just after the first letter of "license" is kept and the L is put back, so
		// "Pro License 42" (index 4) shows "License 42". A licence without that word, or one that
		// starts with it (index 0), shows "Trial version".
		licenseLabel.setText(indx > 0 ? "L" + licence.substring(indx + 1) : "Trial version");
		licenseLabel.setFont(MainWindow.textFont);
		contentPanel.add(licenseLabel);
		final JPanel panel = new JPanel();
		contentPanel.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		final JButton link = new JButton("<html> <a href=\"http://www.vendor.example\"> www.vendor.example</a></html>");
		panel.add(link, BorderLayout.WEST);
		link.setContentAreaFilled(false);
		link.setBounds(new Rectangle(2, 2, 2, 2));
		link.setMaximumSize(new Dimension(123, 23));
		link.addActionListener(new WebsiteLinkListener(this));
		link.setToolTipText("Visit www.vendor.example");
		link.setFont(new Font(MainWindow.menuFont.getFontName(), Font.BOLD, MainWindow.menuFont.getSize()));
		final JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new CloseDialogListener(this));
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Pressing Enter presses OK, which disposes the dialog.
		getRootPane().setDefaultButton(okButton);
	}
}
