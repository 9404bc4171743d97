/*
 * Converts one CSV input into an OFX, QFX or QBO stream. convertPath checks that the file exists
 * and passes it to convertFile. convertFile warns when QFX or QBO output has a missing or short
 * FID, opens the input and an output named after it, then calls writeOutput. writeOutput builds
 * the export settings and an importer, stores a new worker and hands it to ConversionDialog to run
 * in the background. awaitResult blocks on that stored worker, so it waits only after writeOutput
 * has run.
 */
package com.cybemex.csv2ofx;

import com.cybemex.gui.ExportFileWriter;
import com.cybemex.gui.LogTextArea;
import com.cybemex.gui.MainWindow;
import com.cybemex.io.InputSource;
import com.cybemex.qif.ConversionSettings;
import com.cybemex.qif.QifImporter;
import com.cybemex.ui.ConversionDialog;
import com.cybemex.ui.ConvertWorker;
import com.cybemex.ui.TrialModeNotice;

import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * CSV converter. Converts one CSV file to one output file.
 */
public final class CsvOfxConverter
{
	private Container			parent;

	private String				title;

	private LogTextArea		converterPanel;

	private String				format;

	/**
	 * Set by each writeOutput call, replacing any earlier worker; it is null until then, which
	 * makes awaitResult return at once.
	 */
	private ConvertWorker		worker;

	public CsvOfxConverter(String title, Container parent, String format,
		LogTextArea converterPanel)
	{

		this.title = title;
		this.converterPanel = converterPanel;
		this.parent = parent;
		// Stored lowercase, e.g. QFX becomes qfx, so it can serve as the output file extension;
		// the comparisons below ignore case.
		this.format = format.toLowerCase();

	}

	public final String convertPath(String path, boolean readUsDates,
		boolean reverseSign, String accountType, String fid, String bankId,
		String accountId, ArrayList previewTrans)
	{

		final File ifile = new File(path);

		// A missing file is reported in the log panel and yields null instead of an exception.
		if (ifile.exists())
		{
			return convertFile(ifile, readUsDates, reverseSign, accountType, fid,
				bankId, accountId, previewTrans, null);
		}
		else
		{
			converterPanel.append("Input file " + path + " not found\n");
			return null;
		}
	}

	public final String convertFile(File ifile, boolean readUsDates,
		boolean reverseSign, String accountType, String fid, String bankId,
		String accountId, ArrayList previewTrans, String template)
	{
		final Container parent = this.parent;
		final String converterName = format;
		// Check for FID of QBO / QFX. FID is required for these packages.
		boolean proceed = true;
		if (converterName.equalsIgnoreCase("QBO")
			|| converterName.equalsIgnoreCase("QFX"))
		{
			final String fileType = (converterName.equalsIgnoreCase("QBO")) ? "QuickBooks"
				: "Quicken";

			// Only QFX and QBO are checked. A null FID or one under four characters, e.g. 123,
			// triggers the prompt, while 1234 passes.
			if (fid == null || fid.length() < 4)
			{
				JDialog.setDefaultLookAndFeelDecorated(true);

				final int response = JOptionPane.showConfirmDialog(parent, fileType
					+ " will not process the file without a valid FID."
					+ "\n(Lookup the FID in the Set " + fileType
					+ " Account Info menu)" + "\n\nDo you wish to continue?",
					"Warning", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				// Only YES (option 0) continues; NO or closing the dialog returns null without
				// touching any file.
				if (response != 0)
					proceed = false;
			}
		}
		if (proceed == false)
			return null;

		final InputSource context = new InputSource(ifile, converterPanel);

		// A null stream means the input could not be opened, so nothing is written.
		if (context.stream == null)
			return null;

		String baseName;

		final String path = ifile.getName();
		// Matched on a lowercased copy, so Bank.CSV yields base Bank and output Bank.qfx. A name
		// without .csv, such as data.txt, keeps its full name and becomes data.txt.qfx.
		final int extIndex = (path.toLowerCase()).lastIndexOf(".csv");
		// Keep the whole name when it has no .csv extension
		baseName = (extIndex < 0) ? path : path.substring(0, extIndex);
		String tempoutput = baseName + "." + format;

		final ExportFileWriter translator = new ExportFileWriter(context, tempoutput,
			this.parent, converterPanel, false);

		// Without an output stream, conversion stops before any importer is created.
		if (translator.stream == null)
			return null;

		writeOutput(context, translator.stream, baseName, readUsDates, reverseSign,
			accountType, fid, bankId, accountId, previewTrans, template, parent);
		// The returned path has no extension, e.g. /data/Bank, so the caller can append .log; a
		// file with no parent directory gives just the base name.
		return new File(ifile.getParentFile(), baseName).getPath();
	}

	final void writeOutput(InputSource context, OutputStream os,
		String baseName, boolean readUsDates, boolean reverseSign, String accountType,
		String fid, String bankId, String accountId, ArrayList previewTrans,
		String template, Container parent)
	{

		// Logged first, so the date order in use appears at the top of the run's output.
		converterPanel.append("Reading dates in "
			+ MainWindow.dateFormatName(readUsDates) + ".\n");

		ConversionSettings exporter = new ConversionSettings(title, os, accountType,
			fid, bankId, accountId, baseName, format, previewTrans);

		QifImporter importer = new QifImporter(context, title, readUsDates,
			reverseSign, previewTrans, template);
		// A new worker is made on each call; awaitResult waits only on the latest one.
		worker = new ConvertWorker(importer);

		// The dialog starts the worker and returns at once; awaitResult waits for the output.
		new ConversionDialog(parent, worker, exporter, converterPanel,
			new TrialModeNotice(context, title, format, false, this.parent));
	}

	/**
	 * Waits until the background conversion has written its output.
	 */
	final void awaitResult()
	{
		if (worker == null)
			return;
		try
		{
			// Blocks the calling thread until the worker completes.
			worker.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			// Failures are logged instead of thrown, so the command-line caller still saves its
			// log and exits.
			converterPanel.append("Conversion failed: " + e.getMessage() + "\n");
		}
	}
}
