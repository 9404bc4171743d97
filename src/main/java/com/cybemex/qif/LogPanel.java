/*
 * Builds the results log area, and optionally a second titled detail area, inside a given
 * container, and exposes both text areas for other code to write to. The mode chooses the layout:
 * mode 1 fills the centre with the log, mode 2 or more puts the log at the top and the detail area
 * at the bottom, and any other value puts only the log at the top.
 */
package com.cybemex.qif;

import com.cybemex.gui.LogTextArea;
import com.cybemex.gui.MainWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class LogPanel {

	public LogPanel(Container pag, int mode, String title) {
		JTextField headingText = null;
		JScrollPane scrol_start = null;
		Font mono_font = null;
		JPanel panel = null;
		pag.setLayout(new BorderLayout(0, 0));
		panel = new JPanel();
		panel.setPreferredSize(new Dimension(700, 550));
		pag.add(panel, (mode == 1) ? "Center" : "North");

		panel.setLayout(new BorderLayout(0, 0));
		headingText = new JTextField();
		headingText.setForeground(SystemColor.text);
		headingText.setBackground(SystemColor.activeCaption);
		headingText.setBorder(new EmptyBorder(6, 20, 6, 6));
		headingText.setFont(new Font("Tahoma", 0, 12));
		headingText.setText("Results Log:");
		panel.add(headingText, (mode == 1) ? "Center" : "North");
		headingText.setColumns(10);
		logArea = new LogTextArea();
		logArea.setBorder(new EmptyBorder(0, 4, 0, 4));
		// The log font is one point smaller than the main window's menu font, so its size follows
		// that font.
		mono_font = new Font("Lucida Console", 0, MainWindow.menuFont.getSize() - 1);
		logArea.setFont(mono_font);
		scrol_start = new JScrollPane();
		scrol_start.setViewportView(logArea);
		scrol_start.setPreferredSize(new Dimension(700, 500));
		panel.add(scrol_start, "Center");

		if (mode <= 1) {
			detailArea = null;
		} else {
			// With a detail area, the log panel's preferred height drops to 270 pixels, which
			// leaves room for the 300-pixel detail panel in the south.
			panel.setPreferredSize(new Dimension(700, 270));

			JPanel panel_2 = new JPanel();
			panel_2.setPreferredSize(new Dimension(700, 300));
			pag.add(panel_2, "South");
			panel_2.setLayout(new BorderLayout(0, 0));

			headingText = new JTextField();
			headingText.setForeground(SystemColor.text);
			headingText.setBackground(SystemColor.activeCaption);
			headingText.setBorder(new EmptyBorder(6, 20, 6, 6));
			headingText.setFont(new Font("Tahoma", 0, 12));
			headingText.setText(title);
			panel_2.add(headingText, "North");
			headingText.setColumns(10);
			detailArea = new JTextArea();
			detailArea.setBorder(new EmptyBorder(0, 4, 0, 4));
			mono_font = new Font("Lucida Console", 0, MainWindow.menuFont.getSize() - 1);
			detailArea.setFont(mono_font);
			scrol_start = new JScrollPane();
			scrol_start.setViewportView(detailArea);
			scrol_start.setPreferredSize(new Dimension(600, 250));
			panel_2.add(scrol_start, "Center");
		}
	}

	public LogTextArea logArea;
	/**
	 * Null unless mode is above 1, so callers must check it before writing.
	 */
	public JTextArea detailArea;
}
