package com.cybemex.pdf2qif;

import com.cybemex.statement.QifParser;
import com.cybemex.qif.QifWriter;
import com.cybemex.statement.PdfStatementProcessor;
import com.cybemex.statement.ExportSettings;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.ProfileSettings;
import com.cybemex.files.ConversionOptions;
import com.cybemex.qif.core.ReadCallback;
import com.cybemex.ui.LogTextPane;
import com.cybemex.ui.OutputFile;
import com.cybemex.ui.PreviewDialog;
import com.cybemex.ui.ProgressPanel;
import com.cybemex.qif.ui.ReadTaskHandler;
import com.cybemex.ui.ReadWorker;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.gui.MainFrame;
import com.cybemex.gui.TrialWarning;
import com.cybemex.util.ConversionState;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.WindowFrame;

import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Converts input files to QIF in two passes: a read pass whose results
 * arrive in {@link #readFinished(Integer[])}, and a write pass that produces the QIF output.
 */
public final class PdfConverter implements ReadCallback {
	private LogTextPane logger;
	private String title; // title displayed on the dialogs
	private String dialogTitle;
	
	private String appName;
	private Container parent;
	private ReadWorker recordWriter;
	private ConversionState state;
	

	private SettingsStore settings;

	PdfConverter(String frameTitle, 
			Container parentWindow, 
			String title, // dialog title
			String applicationName,
			SettingsStore settings, 
			LogTextPane logger) {
		this.title = frameTitle;
		this.logger = logger;

		this.parent = parentWindow;
		this.settings = settings;
		this.dialogTitle = title;
		this.appName = applicationName;
	} // end PdfConverter() ctor
	
	
    /**
     * Starts an interactive conversion; the read pass runs asynchronously and readFinished
     * continues it.
     */
    public final void convertFile(boolean stopAfterWrite, 
			WindowFrame parentWindow, 
			MainFrame dialog, 
			File inputFile)
    {
    	// The first argument fills columnsVerified, so stopAfterWrite decides whether columns are
    	// taken as verified; stopAfterWrite itself always starts false.
    	state = new ConversionState(
    			stopAfterWrite,
    			parentWindow,
				dialog,
				dialogTitle,
				appName,
				inputFile,
				settings,
				false
				);
		
		// get the account ID and account type
		state.accountInfo = dialog.getAccountInfo();
		state.qifOptions = dialog.getOptions();
		// Account type from the dialog overrides the one stored in the options.
		state.qifOptions.accountType = state.accountInfo.getAccountType();
		
		state.writeUsDates = true;
		state.switchSign = false;
		state.accountNameInQif = true;
		
		// remember the account and read the stored options
		if (settings != null) {
			if (state.accountInfo.getAccountName() != null) {
				settings.putString("AccountID", state.accountInfo.getAccountName());
			}
			if (state.accountInfo.getAccountType() != null) {
				settings.putString("AccountType", state.accountInfo.getAccountType());
			}
			state.writeUsDates = settings.getBoolean("writeusdates", true);
			state.switchSign = settings.getBoolean("switchsign", false);
			state.template = settings.getString("Template", "");
			state.accountNameInQif = settings.getBoolean("doQIFaccountname", true);
			// Options are saved before the read, so they persist even if the user cancels later.
			state.qifOptions.saveTo(settings);
		}
		 
		// Unverified columns skip the FID confirmation here; readFinished asks later, after
		// preview.
		if (!state.columnsVerified && !OutputFile.confirmFid(parent, "qif", state.accountInfo.getFid())) {
			return;
		}

		LoggedFileSource job = new LoggedFileSource(state.inputFile, logger);
		if (job.stream == null) {
			return;
		}

		state.outputFile = new OutputFile(job,
        		"qif",
        		parent, // parent UI component used for dialogs 
        		logger, // data stream used for information messages
        		false,
        		false);

		// A null stream means no output file was chosen; the job is closed because nothing else
		// will close it.
		if (state.outputFile.stream == null) {
			job.close();
            return;
        }

        state.output = new ByteArrayOutputStream();
        // doDropdowns false: readDates returns null and results arrive in readFinished through the
        // callback.
        readDates(job,
        		state.output,
        		state.qifOptions,
        		dialog.getAccountName(),
        		state.writeUsDates,
        		state.template,
    			parent,
        		false); // results arrive later in readFinished()
	} // end convertFile()
	
	/**
	 * Receives the read results, opens the preview dialog when the columns
	 * need to be checked, then writes the QIF output.
	 */
	@Override
	public final void readFinished(Integer[] results) {
    	// A command line run reads and writes by itself, with no window parts to continue here.
    	if (state == null) {
    		return;
    	}

    	// if all transactions were discarded, then nothing to display
    	if (results[0] <= 0) {
    		return;
    	}

    	PreviewDialog reader = null;
    	byte[] bytes = state.output.toByteArray();
    	boolean hasPreview = false;
    	// Preview runs when columns are verified or not recognized; otherwise the bytes are
    	// written directly.
    	if (state.columnsVerified || results[3] == 0) { 
    		if (!state.columnsVerified) {
    			logger.showWarning("Column names need to be verified or reconfigured. Launching Preview mode to do that.");
    		} 

    		state.accountInfo.setColumnsDetected(results[2] > 0);
    		reader = new PreviewDialog(
    				state.windowTitle, 
    				state.appName,
    				state.inputFile.getPath(),
    				state.parent, 
    				state.settings, 
    				new ByteArrayInputStream(bytes), // stream of read records
    				state.template,
    				state.accountInfo, 
    				true,
    				false,
    				"qif",
    				results[4],
    				state.qifOptions.languages,
    				new Integer[] 
    				{
    					results[5], 
    					results[6], 
    					results[7], 
    					results[8], 
    					results[9], 
    					results[10]
    				});
    		
    		reader.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    		reader.setModal(true);
    		// A null result means the user cancelled; nothing is written.
    		boolean userCancelled = reader.getSelection() == null;
    		if (userCancelled) {
    			return;
    		}

    		bytes = reader.getBytes();
    		state.template = reader.getTemplate();
    		if (state.settings != null) {
    			state.settings.putString("Template", state.template);
    		}
    		
    		state.accountInfo = reader.getAccountInfo();
    		if (state.settings != null) state.accountInfo.save(state.settings);
    		
    		// The sign switch read from settings is discarded after preview.
    		state.switchSign = false; 
    		
    		if (state.columnsVerified) {
    				if (!OutputFile.confirmFid(parent, "qif", state.accountInfo.getFid())) {
						return;
    				}
    		} // end if

    		hasPreview = true;
    	} // end if
    	
    	// Writes from the preview's bytes if preview ran, otherwise from the raw read output.
    	LoggedFileSource job = new LoggedFileSource(new ByteArrayInputStream(bytes), bytes.length, logger);
    	writeQif(job,
    			state.outputFile.stream,
    			state.outputFile.getBaseName(),
    			state.writeUsDates,
    			state.accountNameInQif,
    			state.switchSign,
    			state.accountInfo,
    			null,
    			state.template,
    			parent,
    			hasPreview);
    	
    	// Requires state.dialog to be set; ConversionState takes it from its constructor.
    	state.dialog.setFile(state.inputFile);
	} // end readFinished()
	
	/**
	 * Command line conversion; returns the output path, or null when the input, job or output file
	 * is missing.
	 */
	public final String convertPdf(
			String inputPath,
			ConversionOptions qifOptions,
			String currentAccount,
			
			boolean writeUsDates,
			boolean accountNameInQif,
			boolean switchSign,
			ProfileSettings accountInfo,
			String template) {
		File inputFile = new File(inputPath);
		
		if (!inputFile.exists()) {
			logger.logInfo("Input file " + inputPath + " not found\n");
            return null;
        }
			
		LoggedFileSource job = new LoggedFileSource(inputFile, logger);
		if (job.stream == null) {
            return null;
        }
		
		// get the output file
		OutputFile outputFile = new OutputFile(job,
        		"qif",
        		parent, // parent UI component used for dialogs 
        		logger, // data stream used for information messages
        		true,
        		true);
		if (outputFile.stream == null) {
            return null;
        }
        
        convertDocument(job,
        		outputFile.stream,
        		outputFile.getBaseName(),
        		qifOptions,
				currentAccount,

        		writeUsDates,
        		accountNameInQif,
        		switchSign,
        		accountInfo, 
        		null,
        		template, 
        		parent);

        // Output path is beside the input without its extension, e.g. "/data/x.pdf" gives "/data/x"; a
        // bare file name is taken in the current folder.
        return inputFile.getAbsoluteFile().getParent() + File.separator + outputFile.getBaseName();
    } // end convertPdf()
	
	/**
	 * Converts the content read from a URL and writes the result into a text area.
	 */
	final void convertUrl(
			String fileName,
			JTextArea textArea,
			ProfileSettings accountInfo) {
		// On a bad or unreachable URL the stream stays null and conversion still runs with it.
		InputStream stream = null;
        try {
            URL url = new URL(fileName);
            stream = url.openStream();   // throws an IOException
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            System.err.println("URL not valid");
        } catch (IOException ex) {
            ex.printStackTrace();
            System.err.println("Cannot open URL");
        }

		OutputStream textOutputStream = new TextAreaOutputStream(textArea);
        // Length 0 is passed because a URL stream has no known size.
        LoggedFileSource job = new LoggedFileSource(stream, 0L, logger);
		ConversionOptions qifOptions = new ConversionOptions();
		convertDocument(job,
				textOutputStream,
				"Credit Card",
                qifOptions,
    			"",
    			true,
				true,
				false,
                accountInfo,
                null,
                null, // no template
                null);
            
        try {
            textOutputStream.flush();
        } catch (IOException ex) {
            System.out.println("IOException: " + ex.getMessage());
            ex.printStackTrace();
        }
		
    } // end convertUrl

	/**
	 * Reads the input synchronously, then writes it as QIF when the
	 * columns were recognized.
	 */
    private void convertDocument(
    		LoggedFileSource job,
    		OutputStream stream,
    		String fallbackAccount,
    		ConversionOptions qifOptions,
    		String currentAccount,
    		boolean writeUsDates,
    		boolean accountNameInQif,
    		boolean switchSign,
    		ProfileSettings accountInfo,
            ArrayList otherList,
            String template,
    		Container parentWindow) { // container to launch modal dialog
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	Integer[] results = 
    			readDates(job,
    					output,
    					qifOptions,
    					currentAccount,
                    writeUsDates,
                    template,
                    parentWindow,
                    true);
    	
        // No records read: nothing is written.
        if (results[0] <= 0) {
        	return;
        }

    	// Writes when any record was recognized (index 1) or columns were recognized (index 3);
    	// otherwise the user must reconfigure in preview.
    	if (results[1] > 0 || results[3] > 0) { 
    		byte[] bytes = output.toByteArray();
        	writeQif(new LoggedFileSource(new ByteArrayInputStream(bytes), bytes.length, logger), 
        			new OutputFile(stream).stream,
        			fallbackAccount,
        			writeUsDates,
        			accountNameInQif,
        			switchSign,
        			accountInfo,
        			null,
        			template,
        			parentWindow,
        			false);
    	} else {
        	logger.showInfo("Column configuration must be reconfigured.\nRun with Preview Mode to configure columns.\nNo Transactions were created.");
        	// Pauses three seconds so the message can be seen, e.g. before the command line mode
        	// exits.
        	com.cybemex.statement.HeaderRule.pause(3000);
    	}
    } // end convertDocument
    
    /**
     * Runs the read pass. Returns its results only when doDropdowns is set,
     * otherwise null.
     */
    private Integer[] readDates(
    		LoggedFileSource job,
    		final OutputStream stream,
    		final ConversionOptions qifOptions,
    		final String currentAccount,
    		final boolean writeUsDates,
    		final String template,
    		final Container parentWindow, // container to launch modal dialog
    		final boolean doDropdowns) {
    	logger.logInfo("Reading dates in " + MainFrame.describeDateFormat(qifOptions.readUsDates) + ".\n");
        
    	PdfStatementProcessor readJob = new PdfStatementProcessor(
    			job, 
				this.title, 
				qifOptions, 
				writeUsDates, 
				template, 
				currentAccount);
    	
		ExportSettings writeJob = new ExportSettings(
				this.title, 
				stream,
				writeUsDates, 
				"PDF",
				false,
				false,
				false); 
    	
    	ReadWorker readWorker = new ReadWorker(readJob);
    	
		ProgressPanel progressPanel = new ProgressPanel(
    			parentWindow, // parent frame 
    			readWorker,
    			writeJob,
    			logger,
    			new ReadTaskHandler(
    					readWorker, 
    					this.title,
    					job, 
    					parentWindow, 
    					this, settings));
    	// Blocks for the result only in synchronous mode; the async path reports through
    	// readFinished.
    	if (doDropdowns) {
        	return progressPanel.awaitResult();
        	
    	} else {
        	return null;	
    	} 
    } // end readDates()
    
    
    /**
     * Runs the write pass that turns the read records into QIF output.
     */
    private void writeQif(
    		LoggedFileSource pdfSource,
    		OutputStream stream,
    		String fallbackAccount,
    		boolean writeUsDates,
    		boolean accountNameInQif,
    	    boolean switchSign,
    		ProfileSettings accountInfo, // used to write !Account header
            ArrayList otherList,
            String template,
            Container parentWindow,
        	boolean hasPreview) {
    	QifParser parser = new QifParser(
    			pdfSource,
    			title,
            	',',
            	writeUsDates,
            	switchSign,
            	otherList,
            	template, 
            	hasPreview ? null : settings);
    	
		QifWriter outputListener = new QifWriter(
				title,
				stream,
				writeUsDates,
				accountNameInQif,
				true,
				accountInfo.getAccountName(),
				accountInfo.getAccountType(),
				fallbackAccount,
				false,
				false);
		
    	// Log is muted during the write pass.
    	this.logger.setMuted(true);
    	
    	recordWriter = new ReadWorker(parser);
    	ProgressPanel progressPanel = new ProgressPanel(
    			parentWindow, // parent frame 
    			recordWriter,
    			outputListener,
    			this.logger,
    			new TrialWarning(
    					recordWriter, 
    					pdfSource, 
    					this.title, 
    					"qif",
    					parent, 
    					this.logger,
    					hasPreview));
    	
    	// Waits and closes the stream on the command line path, where state is null, and for an
    	// interactive state with stopAfterWrite.
    	if (state == null || state.stopAfterWrite) {
        	progressPanel.awaitResult();
        	try {
				stream.close();
        	} catch (IOException wx) {
        	}
    	}
    } // end writeQif()
	
} // end PdfConverter.java
