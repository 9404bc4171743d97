package com.cybemex.ui;

import com.cybemex.gui.CloseDialogListener;
import com.cybemex.gui.MainWindow;
import com.cybemex.gui.WebsiteLinkListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal-free about box; the product title, version and license text are passed in, and fonts come
 * from the shared MainWindow fonts.
 */
public final class AboutDialog extends JDialog {
    private final JPanel contentPanel = new JPanel();

    /**
     * Create the dialog.
     */
    public AboutDialog(String title, String productVersion, String license) {
        setTitle("About");
        setBounds(100, 100, 346, 246);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // Zero rows and one column make the grid add one row per component, so the five children
        // added below each get an equal-height strip.
        contentPanel.setLayout(new GridLayout(0, 1, 0, 0));
        JLabel productTitle, copyright, version, status;

        // A title containing the character 2 gets " Converter" appended; any other title is shown
        // as passed.
        productTitle = new JLabel(title + (title.contains("2") ? " Converter" : ""));
        productTitle.setFont(new Font( MainWindow.menuFont.getFontName(), Font.BOLD, 24));
        contentPanel.add(productTitle);
		copyright = new JLabel("(C) Copyright 2012-2014 by Example Software");
		copyright.setFont(new Font( MainWindow.menuFont.getFontName(), Font.BOLD, MainWindow.menuFont.getSize())); 
		contentPanel.add(copyright);
        version = new JLabel("Version " + productVersion);
        version.setFont(MainWindow.menuFont);
        contentPanel.add(version);
		status = new JLabel("New label");
		int lidx;
		// The word license is found case-insensitively and must start after the first character.
		// The text from just past its first letter is kept and prefixed with a capital L, so "Pro
		// license 42" (index 4) shows "License 42". Otherwise the line reads Trial version.
		if ((lidx = license.toLowerCase().indexOf("license")) > 0) {
    		status.setText("L"+license.substring(lidx+1));
    	} else {
    		status.setText("Trial version");
    	}
		status.setFont(MainWindow.textFont);
		contentPanel.add(status);
		JPanel panel_1 = new JPanel();
		contentPanel.add(panel_1);
		panel_1.setLayout(new BorderLayout(0, 0));
		JButton linkButton = new JButton("<html> <a href=\"http://www.vendor.example\"> www.vendor.example</a></html>");
		panel_1.add(linkButton, BorderLayout.WEST);
		linkButton.setContentAreaFilled(false);
		linkButton.setBounds(new Rectangle(2, 2, 2, 2));
		linkButton.setMaximumSize(new Dimension(123, 23));
		// The button shows HTML link text but does not follow it itself; WebsiteLinkListener handles
		// the click.
		linkButton.addActionListener(new WebsiteLinkListener(this));
        linkButton.setToolTipText("Visit www.vendor.example");
        linkButton.setFont(new Font( MainWindow.menuFont.getFontName(), Font.BOLD, MainWindow.menuFont.getSize())); 

        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                JButton okButton = new JButton("OK");
                okButton.addActionListener(new CloseDialogListener(this));
                okButton.setActionCommand("OK");
                buttonPane.add(okButton);
                // Making OK the root pane's default button lets Enter close the dialog through the
                // same listener as a click.
                getRootPane().setDefaultButton(okButton);
            }
        }
    }

}
