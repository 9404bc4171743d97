/*
 * Asks for a save location starting at the current log file, adds ".log" when the name lacks it,
 * and confirms before overwriting. It then writes the log through MainWindow.saveLog, which shows
 * an error dialog if the write fails.
 */
package com.cybemex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

final class SaveLogListener implements ActionListener
{
        private MainWindow owner;

        SaveLogListener(MainWindow app)
        {
			owner = app;
        }

        public final void actionPerformed(ActionEvent e)
        {
			JFileChooser dialog = new JFileChooser(owner.m_logFile);
			dialog.setDialogTitle("Save log file");
			dialog.setFileFilter(new ExtensionFileFilter("log"));
			dialog.setToolTipText("");

			int result = dialog.showSaveDialog(owner.frame);
			if (result == JFileChooser.APPROVE_OPTION)
			{
				File logFile = dialog.getSelectedFile();
				// The check finds ".log" anywhere in the lower-cased name, so "run.log.txt" is
				// kept as is.
				if (!logFile.getName().toLowerCase().contains(".log"))
				{
					logFile = new File(logFile.getParent(), logFile.getName() + ".log");
				}

				if (logFile.exists())
				{
					JDialog.setDefaultLookAndFeelDecorated(true);
					int response = JOptionPane.showConfirmDialog (null,
							"Are you sure you want to override " + logFile + "?", "Confirm",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Any answer but Yes, including closing the dialog, cancels the save.
					if (response != JOptionPane.YES_OPTION)
					{
						return;
					}
				} 
				owner.saveLog(logFile, false);
			}
        }

}
