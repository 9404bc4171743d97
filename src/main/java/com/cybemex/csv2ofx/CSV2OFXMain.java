/*
 * Starts the CSV converter, picks the output format from which include class can be loaded, builds
 * the main window and restores the stored account settings. With a command-line argument it
 * converts that file or http URL once, waits for the background conversion, saves the log and
 * exits. Without an argument, the window calls actionPerformed to pick a file, optionally preview
 * its column mapping, store the settings and start a conversion. The frame, preferences and last
 * input and log files are package-visible because the shutdown hook reads them to save settings on
 * exit.
 */
package com.cybemex.csv2ofx;

import com.cybemex.converter.LogPanel;
import com.cybemex.converter.Prefs;
import com.cybemex.gui.MainWindow;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.gui.WindowFrame;
import com.cybemex.io.InputSource;
import com.cybemex.ui.ThemeColors;
import com.cybemex.ui.CsvColumnsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Main class for starting CSV2OFX (or QFX or QBO)
 */
public class CSV2OFXMain implements ActionListener
{

	WindowFrame			frame;
	private LogPanel	logPanel;

	private String				converterName;

	/**
	 * Set by actionPerformed to the last chosen file; it stays null when no file was picked, and
	 * the shutdown hook saves it either way.
	 */
	File								inputFile;

	File								logFile = null;

	Preferences					prefs;
	/**
	 * Uppercase here and used in the converter name, e.g. CSV2QFX; CsvOfxConverter lowercases its
	 * own copy for the output extension.
	 */
	private String				format = "OFX";
	private MainWindow	optionsDialog;
	private boolean			readUsDates = true;
	private boolean			reverseSign = false;
	/**
	 * One list, created in the constructor, is passed as the preview transaction list to every
	 * conversion in this session.
	 */
	private ArrayList				records;
	private JFileChooser		fc;

	/**
	 * Main program: the newer CSV2OFX window and converter.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		ThemeColors.apply();

		// The newer entry point hands the arguments to ConverterAction; this class's private
		// constructor runs only through Classic.
		new ConverterAction(args);
	}

	/**
	 * Classic CSV2OFX: java 'com.cybemex.csv2ofx.CSV2OFXMain$Classic' [file.csv | http://url]
	 */
	public static final class Classic
	{
		public static void main(String[] args)
		{
			try
			{
				// A look-and-feel failure is only printed, and the window is still built with the
				// default look.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			new CSV2OFXMain(args);
		}
	}

	/**
	 * Constructor detects which format is installed and creates a frame. If
	 * there is a command line arg, create a converter object and run the
	 * conversion.
	 * 
	 * @param args
	 */
	private CSV2OFXMain(String[] args)
	{

		Class qfxClass = null;
		Class qboClass = null;

		// Figure out what package we have. Default to OFX
		try
		{
			// The QBO class is tried only when the QFX class fails to load, so QFX wins if both
			// exist and OFX remains when neither loads.
			qfxClass = Class.forName("com.cybemex.include.QTQFX");
			if (qfxClass != null)
				format = "QFX";
		}
		catch (ClassNotFoundException ex)
		{
		}
		try
		{
			if (qfxClass == null)
			{
				qboClass = Class.forName("com.cybemex.include.QTQBO");
				if (qboClass != null)
					format = "QBO";
			}
		}
		catch (ClassNotFoundException ex)
		{
		}

		converterName = "CSV2" + format;
		// Preferences are looked up by converter name, e.g. CSV2QBO; prefs is checked for null at
		// every later use.
		prefs = Prefs.nodeFor(converterName);

		// The hook also runs on the System.exit call of the command-line path, so settings are
		// saved there too.
		Runtime.getRuntime().addShutdownHook(
			new Thread(new ShutdownHook(this), "Shutdown-thread"));

		// Gives menu titles such as "Quicken Account Info" for QFX and "Destination Account Info"
		// for OFX.
		String fileLabel = "Destination";
		if (format.equals("QFX"))
			fileLabel = "Quicken";
		else if (format.equals("QBO")) fileLabel = "QuickBooks";

		optionsDialog = new MainWindow(args, converterName + " Converter Trial",
			"5.20", "CSV", true, true, false, fileLabel + " Account Info",
			prefs, this);
		logPanel = optionsDialog.getStatusPanel();
		frame = optionsDialog.getFrame();
		fc = optionsDialog.getFileChooser();

		if (prefs != null)
		{
			// With nothing stored, US date order is on and sign reversal is off.
			readUsDates = prefs.getBoolean(Prefs.readUsDatesKey, true);
			reverseSign = prefs.getBoolean(Prefs.switchSignKey, false);
			String accountId = prefs.get("AccountID", "");
			String bankId = prefs.get("BankID", "");
			String fid = prefs.get("FID", "");
			String acctType = prefs.get("AccountType", "");
			optionsDialog.setAccountInfo(fid, bankId, accountId, acctType);
		}
		records = new ArrayList();

		// With an argument the program converts once, waits for the conversion, saves the log and
		// exits without waiting for the GUI.
		if (args.length > 0)
		{
			String path = null;
			final CsvOfxConverter cvt = new CsvOfxConverter(frame.getTitle(), frame,
				format, logPanel.resultArea);
			if (args[0].indexOf("http://") == 0)
			{

				String genericURL = args[0];
				optionsDialog.getAccountType();
				optionsDialog.getFid();
				optionsDialog.getBankId();
				optionsDialog.getAccountId();

				try
				{
					URL url = new URL(genericURL);
					final InputStream in = url.openStream();

					final ArrayList r = records;
					final JTextArea detailArea = logPanel.logArea;
					// The URL stream goes to the log area rather than to a file, and its account
					// values are given literally instead of coming from preferences.
					cvt.writeOutput(new InputSource(in, 0L), new TextAreaOutputStream(
						detailArea), "Credit Card", true, false, "New", "1234", "1234",
						"1234567890", r, null, null);

				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					System.err.println("URL not valid");
				}
				catch (IOException e)
				{
					e.printStackTrace();
					System.err.println("Cannot open URL");
				}
			}
			else
			{
				// Returns the input's directory plus its base name, e.g. /data/bank.csv gives
				// /data/bank and the log /data/bank.log. It returns null when the file is missing,
				// the FID prompt is declined or a stream fails to open. The URL branch never sets
				// path, so its log is named ERROR.
				path = cvt.convertPath(args[0], readUsDates, reverseSign, optionsDialog
					.getAccountType(), optionsDialog.getFid(), optionsDialog.getBankId(),
					optionsDialog.getAccountId(), records);
			}

			// Blocks until the background worker finishes, so the program cannot exit
			// mid-conversion; it returns at once when no worker was started.
			cvt.awaitResult();
			if (args.length > 1)
			{
				logPanel.resultArea.append("WARNING: Only one file name may be input.\n"
					+ "  Additional argments will be ignored.");
			}
			// Save the name of the log file from this run
			optionsDialog
				.saveLog(new File((path == null) ? "ERROR" : path + ".log"), true);

			// Exits without entering the GUI loop; the shutdown hook still saves preferences.
			System.exit(0);
		}

	}

	/**
	 * Lets the user pick an input file and converts it. If the command string
	 * starts with "Preview", the column preview dialog is shown first.
	 * 
	 * @param e
	 *          The action event
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A modal open dialog on the main frame; cancelling leaves every field and preference
		// unchanged.
		int returnVal = fc.showOpenDialog(frame);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{

			inputFile = fc.getSelectedFile();
			// The log file takes the input's own path, and the shutdown hook saves both.
			logFile = new File(inputFile.getPath());
			FileInputStream fis = null;
			String template = null;
			String accountType = optionsDialog.getAccountType();

			// Commands starting with Preview show the column mapping dialog first; any other
			// command converts with the stored template.
			if (e.getActionCommand().startsWith("Preview"))
			{

				try
				{
					fis = new FileInputStream(inputFile);

				}
				catch (FileNotFoundException fnfe)
				{
					// An unreadable selection ends the action silently, with nothing stored or
					// converted.
					return;
				}

				if (prefs != null)
					template = prefs.get("Template", null);

				CsvColumnsDialog previewDialog = new CsvColumnsDialog(converterName,
					frame, fis, template, accountType);

				previewDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				previewDialog.setModal(true);
				// Cancelling the preview aborts the conversion and keeps the previously stored
				// template.
				if (!previewDialog.showDialog())
					return;

				template = previewDialog.getMapping();
				// The account type chosen in the preview replaces the window's value and is stored
				// below.
				accountType = previewDialog.getAccountTypeCode();

				if (prefs != null)
					prefs.put("Template", template);

				optionsDialog.setPreviewed(true);

			}
			// The constructor reads these values back on the next start to refill the account
			// info.
			if (prefs != null)
			{
				prefs.put("AccountID", optionsDialog.getAccountId());
				prefs.put("BankID", optionsDialog.getBankId());
				prefs.put("FID", optionsDialog.getFid());
				prefs.put("AccountType", accountType);
			}

			// Re-read on every conversion, so the run uses the currently stored date and sign
			// options and the template just saved or left by an earlier preview. Without
			// preferences, the template stays as set above.
			if (prefs != null)
			{
				readUsDates = prefs.getBoolean(Prefs.readUsDatesKey, true);
				reverseSign = prefs.getBoolean(Prefs.switchSignKey, false);
				template = prefs.get("Template", null);
			}

			final CsvOfxConverter cvt = new CsvOfxConverter(frame.getTitle(), frame,
				format, logPanel.resultArea);

			// Returns once the conversion dialog has started the worker; the returned path is not
			// used here.
			cvt.convertFile(inputFile, readUsDates, reverseSign, accountType,
				optionsDialog.getFid(), optionsDialog.getBankId(),
				optionsDialog.getAccountId(), records, template);

			optionsDialog.setLogFile(inputFile);
		}
	}

}
