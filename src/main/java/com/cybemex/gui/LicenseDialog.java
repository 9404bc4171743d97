package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import com.cybemex.converter.LicenseChecker;
import com.cybemex.files.TitleBuilder;

/**
 * Dialogue box for license key
 */
public final class LicenseDialog extends JDialog {

	/**
	 * Container for stuff in this dialogue
	 */
	private final JPanel contentPanel = new JPanel();
	private JTextField licenseCodeField;
	private String productName;
	private LicenseChecker checker;
	private JFrame parentFrame;
	private TitleBuilder builder;
	private JTextField userField;
	private LicenseInfo credentials;

	/**
	 * Constructor 
	 * 
	 * @param accountName Product name to receive License
	 * @param parent Parent frame to display warning
	 * @param checker License validation
	 */
	public LicenseDialog(final String accountName, final JFrame parent, final LicenseChecker checker) {
		this.productName = accountName;
		this.checker = checker;
		this.parentFrame = parent;
		setBounds(100, 100, 434, 145);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		final Container content = this.getContentPane();
		content.add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		final JPanel paddedPanel = new JPanel();
		paddedPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(paddedPanel, BorderLayout.CENTER);
		paddedPanel.setLayout(new BorderLayout(0, 0));
		final JPanel linePanel = new JPanel();
		linePanel.setBorder(null);
		paddedPanel.add(linePanel);
		linePanel.setLayout(new GridLayout(0, 1, 5, 0));
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		final Clipboard clipboard = toolkit.getSystemClipboard();
		// The clipboard is read once, when the dialog is built.
		final Transferable transfer = clipboard.getContents(null);
		final JLabel lblLicenceCode = new JLabel("Enter license key for " + accountName + " (copy and paste from email)");
		lblLicenceCode.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblLicenceCode.setLabelFor(lblLicenceCode);
		linePanel.add(lblLicenceCode);
		String initialString = null;
		// pre-fill the key from the clipboard when it holds text
		if (transfer != null && transfer.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			try {
				// If reading fails, initialString stays null and the field starts empty.
				initialString = (String)transfer.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {
			} catch (IOException e) {
			}}
		licenseCodeField = new JTextField();
		licenseCodeField.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		licenseCodeField.setFont(new Font("Tahoma", Font.PLAIN, 11));
		linePanel.add(licenseCodeField);
		licenseCodeField.setColumns(60);
		if (initialString != null){
			// Trimming removes the spaces and line breaks often copied along with a key from an
			// email.
			licenseCodeField.setText(initialString.trim());}
		final JPanel buttonPane = new JPanel();
		buttonPane.setBorder(null);
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new SaveLicenseListener(this));
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new CancelLicenseListener(this));
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}

	/**
	 * Key dialog of a window whose title the builder makes; the title is rebuilt after the save.
	 * 
	 * @param accountName Product name to receive License
	 * @param parent Parent frame to display warning
	 * @param builder Title builder of the window
	 * @param buyListener Not used
	 */
	public LicenseDialog(final String accountName, final JFrame parent, final TitleBuilder builder,
			final ActionListener buyListener) {
		this(accountName, parent, (LicenseChecker) null);
		this.builder = builder;
	}

	/**
	 * Modal dialog for a user name and a license key to register
	 * 
	 * @param parent Parent frame
	 * @param username User name shown at first
	 */
	public LicenseDialog(final JFrame parent, final String username) {
		super(parent, "License", true);
		userField = new JTextField(username, 30);
		licenseCodeField = new JTextField(60);
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new GridLayout(0, 1, 5, 0));
		contentPanel.add(new JLabel("User name"));
		contentPanel.add(userField);
		contentPanel.add(new JLabel("License key"));
		contentPanel.add(licenseCodeField);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		final JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			credentials = new LicenseInfo(null);
			credentials.name = userField.getText().trim();
			credentials.licenseKey = licenseCodeField.getText().trim();
			dispose();
		});
		buttonPane.add(okButton);
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		buttonPane.add(cancelButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Shows the dialog until it is closed
	 * @return the user name and key entered, or null on Cancel
	 */
	public final LicenseInfo getCredentials() {
		setVisible(true);
		return credentials;
	}

	/**
	 * Save the entered license key and report whether it was accepted
	 * @param arg 
	 */
	final void saveLicense(final ActionEvent arg) {
		// The key is first written as productName + ".lic" in the working directory.
		boolean saved = false;
		try {
			final FileOutputStream stream = new FileOutputStream(productName + ".lic");
			// getBytes uses the platform default charset.
			stream.write(licenseCodeField.getText().getBytes());
			stream.close();
			saved = true;
		} catch (IOException e) { }
		// fall back to the application data folder when the working directory is not writable
		if (!saved) {
			// APPDATA is normally set only on Windows. Elsewhere it is null and the fallback is
			// skipped.
			final String userApp = System.getenv("APPDATA");
			if (userApp != null) {
				try {
					File folder = new File(userApp, "CybeMex");
					if (!(folder.exists())) {
						// mkdir creates only the last folder level, so APPDATA itself must already
						// exist.
						folder.mkdir();
					}
					final FileOutputStream stream =
						new FileOutputStream(new File(folder, productName + ".lic"));
					stream.write(licenseCodeField.getText().getBytes());
					stream.close();
				} catch (IOException e) {
					System.out.println("File write error tyring to save license" + arg);
				}
			}
		}
		// Acceptance is judged only from the checker's message after the save, not from whether a
		// file was written.
		final String newMsg = (builder != null) ? builder.buildTitle(productName) : checker.trialMessage();
		parentFrame.setTitle(newMsg);
		// A message longer than 25 characters counts as a confirmed license. Names containing "2"
		// are not told to restart.
		if (newMsg.length() > 25)
			JOptionPane.showMessageDialog(parentFrame,
					"Thank you for your purchase." +
							(productName.contains("2")? "" :
								"\nPlease restart the program to enable all options"), 
					"License Confirmed", JOptionPane.INFORMATION_MESSAGE);
				else
					JOptionPane.showMessageDialog(parentFrame,
							"Please recheck the license code", 
							"License Error", JOptionPane.ERROR_MESSAGE);
	}
}
