package com.cybemex.pdf2qif;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.OptionsListener;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.LogPanel;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Builds the conversion dialog and converts a PDF file to QIF, either
 * interactively or from the command line.
 */
public final class Pdf2QifApp implements ActionListener{
	
	private SettingsStore settings;
	private String appName = "pdf2qif";
	private MainFrame fileDialog; // dialog for opening PDF file
	private String windowTitle;
	private WindowFrame parent;
	private LogPanel logPanel;
	private ConversionOptions qifOptions;
	private String template;

	/**
	 * Builds the dialog; with a first argument other than "-console" it converts that file or URL
	 * at once and exits the JVM.
	 */
	public Pdf2QifApp(String[] args) {
		windowTitle = appName + " Convert"; // default window title
			    		
		// Settings may be null; every read below is guarded, and the defaults then stand.
		settings = PreferenceHelper.nodeFor("pdf2qif");
		
		// create dialog to select PDF file, and output in QIF format
		fileDialog = new MainFrame(args, 
    			windowTitle, 
    			appName, // application name
    			BuildInfo.version, 
    			"pdf", // input file type
    			"qif", // convert to file type
    			true,
    			true,
    			true,
    			"Quicken Name",
    			settings, 
    			this);
		
		logPanel = fileDialog.getResultPanel();
		parent = fileDialog.getFrame();
		// Return value unused; the chooser is fetched again in actionPerformed.
		fileDialog.getFileChooser();
		
		// initialize components that are common to command line mode and interactive
		boolean writeUsDates = true;
		
		boolean switchSign = false;
		boolean accountNameInQif = true;
		
		qifOptions = new ConversionOptions();
		OptionsListener optionsListener = new OptionsListener();
		
		// load previous settings, if available
		if (settings != null) {
			// These keys and defaults match the ones PdfConverter.convertFile reads, so both modes
			// start from the same options.
			writeUsDates = settings.getBoolean("writeusdates", true);
			switchSign = settings.getBoolean("switchsign", false);
			accountNameInQif = settings.getBoolean("doQIFaccountname", true);
			
            // Only the account name, account type and sign switch are restored into the window's
            // account info, as the window's Settings stores them.
            fileDialog.getAccountInfo().load(settings);
			String accountType = fileDialog.getAccountInfo().getAccountType();
            
			template = settings.getString("Template", null);

			qifOptions.loadFrom(settings);
			// The stored account type overrides whatever qifOptions.loadFrom set.
			qifOptions.accountType = accountType;
		} // end if (settings != null)
		
		fileDialog.attachOptions(qifOptions, optionsListener);
		
	    // Command line mode; "-console" as first argument keeps the interactive dialog.
	    if (args.length > 0 && !args[0].equals("-console")) {
	    	String outputFile = null;
	    	
	    	PdfConverter converter = new PdfConverter(    		
		    		parent.getTitle(), // title used to identity top level frames
		    		parent, // parent frame for dialogs
		    		this.windowTitle,
		    		appName,
	    			settings, 
	    			this.logPanel.logPane);

	    	// an HTTP URL is converted into the text area
	    	if (args[0].matches("https?://.*")) {
	    		// The URL result goes to the detail text area, so no output file exists and
	    		// outputFile stays null.
	    		converter.convertUrl(args[0], this.logPanel.detailArea, fileDialog.getAccountInfo());
	    	} else {
	    		outputFile = converter.convertPdf(
						args[0],
						qifOptions, 
						fileDialog.getAccountName(),
						
						writeUsDates,
						accountNameInQif,
						switchSign, fileDialog.getAccountInfo(), template);
	    	}

	    	// Extra arguments are only warned about; only args[0] is converted.
	    	if (args.length > 1) {
	    		this.logPanel.logPane.logInfo("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
	    	} // end if

	    	// outputFile will be string if conversion succeeded
	        File logFile = new File((outputFile == null) ? "ERROR": outputFile + ".log");
	        fileDialog.saveLog(logFile, true);
	        // Exits even on failure, so the dialog never stays open in command line mode.
	        System.exit(0);
	    } // end if
	} // end Pdf2QifApp()
	

	/**
	 * Opens a file, then converts it interactively.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// A new converter per action, so no conversion state carries over between runs.
		PdfConverter converter = new PdfConverter(		
				this.parent.getTitle(), // title used to identity top level frames
				this.parent, // parent frame for dialogs
				this.windowTitle,
				appName,
    			settings, 
    			this.logPanel.logPane);
		
		WindowFrame parentWindow = parent;
		MainFrame dialog = this.fileDialog;

		JFileChooser fileChooser = this.fileDialog.getFileChooser();
		
		MainFrame dialogRef = dialog;
		WindowFrame windowRef = parentWindow;
		PdfConverter converterCopy = converter;
		
		int returnVal = fileChooser.showOpenDialog(windowRef);
		
		// a return value of 2 also converts, always in preview mode
		if (returnVal == JFileChooser.APPROVE_OPTION || returnVal == 2)  {
			File file = fileChooser.getSelectedFile();
				
	    		// Preview is chosen by an action command starting with "Preview".
	    		boolean stopAfterWrite = (e.getActionCommand().startsWith("Preview") || returnVal == 2);
	    		converterCopy.convertFile(stopAfterWrite, 
	    				windowRef, 
	    				dialogRef, 
	    				file);
	    		
		} // end if
	} // actionPerformed
	
} // end Pdf2QifApp.java
