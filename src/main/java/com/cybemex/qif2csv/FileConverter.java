/*
 * Turns QIF input, given as a chosen file, a typed path or a URL, into CSV output. Each entry
 * point builds an InputSource and a CsvWriter, then calls writeOutput. writeOutput logs the date
 * formats and wires a QifParser, ReportWorker and QifWriter into a ProgressPanel. That panel is
 * kept in run, so awaitResult waits only on the conversion most recently started by this instance.
 */
package com.cybemex.qif2csv;

import com.cybemex.converter.QifWriter;
import com.cybemex.gui.MainFrame;
import com.cybemex.gui.ProgressPanel;
import com.cybemex.gui.ReportWorker;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.gui.TrialWarning;
import com.cybemex.io.InputSource;
import com.cybemex.qif.QifParser;
import com.cybemex.ui.LogTextPane;
import com.cybemex.util.CsvWriter;
import com.cybemex.util.SettingsStore;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

public final class FileConverter {
	
	private Container parent;
	private String title;
	private LogTextPane log;
	private SettingsStore settings;
	/**
	 * Set only by writeOutput. It stays null until this instance starts a conversion, and until
	 * then awaitResult returns at once.
	 */
	private ProgressPanel run;
	
	/**
	 * Stores the window used as dialog parent, the title handed to the writer, parser and trial
	 * warning, and the log that receives date-format and error lines.
	 */
	public FileConverter(String title, Container frame, SettingsStore settings, LogTextPane log) {
		this.title = title;
		this.log = log;
		this.parent = frame;
		this.settings = settings;	
	}

	/**
	 * Waits until the conversion last started here has written its output.
	 */
	public final void awaitResult() {
		if (run != null) run.preview();
	}

	/**
	 * Reads the options from settings, falling back to US dates for reading and writing with split
	 * decomposition off when settings is null. Passes overwrite false, so an existing CSV triggers
	 * a confirmation prompt. The frame's file is set even when the returned CSV file is null.
	 */
	public final File convertFile(MainFrame app, File qifFile, boolean isPreview) {
		boolean qifReadUsDates;
		boolean qifWriteUsDates;
		boolean qifDecomposeSplits;
		qifReadUsDates = true;qifWriteUsDates = true;qifDecomposeSplits =false;
		if (settings!=null) qifReadUsDates = settings.getBoolean("readusdates",true);
		if (settings!=null) qifWriteUsDates = settings.getBoolean("writeusdates",true);
		if (settings!=null) qifDecomposeSplits = settings.getBoolean("decomposesplits",false);
		java.io.File csvFile = convertFileInternal(qifFile,false,qifReadUsDates,
									 		qifDecomposeSplits,qifWriteUsDates,isPreview);
		app.setFile(qifFile);
		return csvFile;
	}

	/**
	 * Passes isPath true, which CsvWriter takes as its overwrite flag, so an existing CSV is
	 * replaced without a prompt. A missing path is logged and returns null.
	 */
	public final File convertPath(String path,boolean readUs,boolean decomposeSplt,
	boolean writeUs, boolean isPreview) {
		File qifFile;
		if ((qifFile = new File(path)).exists())
		return convertFileInternal(qifFile, true,readUs, decomposeSplt, writeUs, false);
		else { 
			log.reportError("Input file "+path+" not found\n"); return null;}
	}
					
	
	/**
	 * A null stream on either side means opening failed or the user declined to overwrite, so null
	 * is returned and no conversion starts. The output file is returned once the conversion
	 * starts, which may be before it is written.
	 */
	private File convertFileInternal(File qifFile,boolean isPath, boolean readUs,
	boolean decomposeSplt,boolean writeUs,boolean isPreview) {
			InputSource source;
			if ((source = new InputSource(qifFile,log)).stream==null) 
			 return null;
			CsvWriter writer;
			if ((writer = new CsvWriter(source,"csv",parent,log,isPath, true)).stream==null) 
			 return null;
			writeOutput(source,writer,readUs,writeUs,decomposeSplt,parent,source.getName(),isPreview);
			return writer.file;	
	}

	/**
	 * Runs a URL's content through the same pipeline, with output going to the given text area
	 * instead of a file. It then waits for the conversion and flushes so the text appears. Open
	 * errors go to standard error, not the log.
	 */
	public final void convertUrl(String urlString, JTextArea consoleField) {
		InputStream inputStream = null;
		try {
			URL url = new URL(urlString);
			// On a bad URL or open failure, inputStream stays null and is still passed to
			// InputSource below.
			inputStream = url.openStream();
		} catch (MalformedURLException mue) {
		 mue.printStackTrace();
		 System.err.println("URL not valid");
		} catch (IOException ioe) {
		 ioe.printStackTrace();
		 System.err.println("Cannot open URL");
		} 
		OutputStream consoleStream = new TextAreaOutputStream(consoleField);	
		InputSource source = new InputSource(inputStream,0L,log);
		// URL input is always read and written with US dates, and output goes to the console text
		// area once the conversion has written it.
		writeOutput(source, new CsvWriter(consoleStream),true,true,false,null, "Host file",false);
		awaitResult();
		try {
		 	consoleStream.flush();
        } catch (IOException e) {
            System.out.println("IOException: "+e.getMessage());
            e.printStackTrace();
        }
	}

	private void writeOutput(InputSource source, CsvWriter writer, 
	boolean readUsDates, boolean writeUsDates, boolean decomposeSplits, Container parent, 
	String sourceName, boolean isPreview) {
	
	// The XOR is true only when the formats differ: reading US and writing non-US gives a WARNING
	// line, while equal settings give a plain note.
	if(readUsDates^writeUsDates) log.reportError("WARNING - Reading dates in " + (MainFrame.describeDateFormat(readUsDates) + " and writing dates in " + MainFrame.describeDateFormat(writeUsDates) + ".\n"));
	else log.reportError(("Reading and writing dates in " + MainFrame.describeDateFormat(readUsDates) + ".\n"));		
    QifWriter csvOutput = 
	new QifWriter(title,writer.stream,writeUsDates);
	// Split lines are written only when split decomposition is on.
	csvOutput.writeDates = decomposeSplits;
	// The parser gets the read date format and the QifWriter gets the write format.
	QifParser parser = new QifParser(source,title,readUsDates,null);
	ReportWorker worker = new ReportWorker(parser);
	// The TrialWarning uses the field this.parent rather than the parent argument, which is null
	// for URL conversions.
	run = new ProgressPanel(parent, worker,csvOutput, log, 
	new TrialWarning(source,title,"csv",true,this.parent));
	// Conversion starts when the ProgressPanel is built; preview is an extra step only for preview
	// requests.
	if (isPreview) run.preview();
	}
	
}
