package com.cybemex.ui;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.util.InstallLocation;
import com.cybemex.util.MessageLogger;

/*
 * Encapsulates an output file 
 *
 * Given destination file name, checks for override.  (handles testfiles destination, too)
 * Opens the file and provides stream for writing.
 * 
 */
public final class OutputFile {

	public OutputStream stream;
	public boolean inTestFolder;	
	public File outputFile;
		
	// job supplies the input file; the output is named after it, with the given extension
	// suppressPopup skips the override confirmation
	// this will handle open/override popup
	public OutputFile( LoggedFileSource job, String extension, Container container, MessageLogger logger, boolean suppressPopup, boolean csvMode ){
		// The base name is the input name up to its last dot, so "stmt.qif" gives "stmt"; an input
		// name with no dot is kept whole.
		this( 			
			 job, job.file.getName().lastIndexOf( "." ) < 0 ? job.file.getName() : job.file.getName().substring( 0, job.file.getName().lastIndexOf( "." )),
			 extension, container, logger, suppressPopup, csvMode );
	}
		
	// job supplies the input file; the output goes into the same folder
	// pass the "filebase"
	// suppressPopup skips the override confirmation
	// this will handle open/override popup
	public OutputFile( LoggedFileSource job, String outputFileBase, String extension, Container container, MessageLogger logger, boolean suppressPopup, boolean csvMode ){
		inTestFolder = false;
		File inputFile = job.file;
		// With no input file the object keeps a null outputFile and null stream, and getBaseName
		// would then throw.
		if( inputFile == null ) return;
		String outputFileName = outputFileBase + "." + extension;
		outputFile = new File( inputFile.getParentFile(), outputFileName );
		// Under the test environment, inputs whose path contains "testfiles" are overwritten
		// without asking.
		inTestFolder = InstallLocation.installDirExists() && inputFile.toString().contains( "testfiles" );
		if( !suppressPopup && !inTestFolder && outputFile.exists() ){
			
			JDialog.setDefaultLookAndFeelDecorated( true );
			int response = JOptionPane.showConfirmDialog( 
					container, 
					"Are you sure you want to override " + outputFileName + "?",
				    "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
			// Any answer but Yes, including closing the dialog, aborts the job and leaves stream
			// null.
			if( response != JOptionPane.YES_OPTION ){
				job.close();
			    return;
			}
		}
		// success
		logger.logStatus( "Writing "+ outputFile.getPath() );
		try {
			outputFile.createNewFile();
			// FileOutputStream truncates an existing file, so the earlier confirmation is the only
			// guard against losing it.
			stream = new FileOutputStream( outputFile );

			outputFile.setLastModified( new Date().getTime() );
			
		} catch( IOException e ){
			if( csvMode ){
				JOptionPane.showMessageDialog( 
						container, 
						"Check that .csv file is not open by another application such as Excel", 
						"File Creation Error", JOptionPane.ERROR_MESSAGE );
				logger.logInfo( "File Creation Failed!\n  Check that .csv file is not open by another application such as Excel\n" );
			}
			else {
				logger.logInfo( "ERROR - file could not be created: " + outputFile.getPath() + "\n" );
			}
			System.out.println( "IOException: " + e.getMessage() );
			// On failure the job is aborted and stream stays null; callers must check the job
			// before writing.
			job.close();
			return;
		}
	}

	/**
	 * Wraps an already open stream; outputFile stays null, so getBaseName must not be called on
	 * this instance.
	 */
	public OutputFile(OutputStream consoleOut) { // ctor with stream
		stream = consoleOut;
	}
	
	public static boolean confirmFid(Container panel, String outputType, String fid) {
		if( outputType.equalsIgnoreCase(("QBO")) || outputType.equalsIgnoreCase("QFX")) {			
			String app = outputType.equalsIgnoreCase("QBO") ? "QuickBooks" : "Quicken";
			// Only QBO and QFX outputs need an FID; a null FID or one shorter than 4 characters
			// asks before going on.
			if( fid==null || fid.length() <4 ) {
				JDialog.setDefaultLookAndFeelDecorated( true );
				int response = JOptionPane.showConfirmDialog( 
						panel, 
						app + " will not process the file without a valid FID.\n(Use the Set "+app+" Account Info menu to select an FID)" +
								"\n\nDo you wish to continue?",
					    "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
				if( response != JOptionPane.YES_OPTION ){
				    return false;
				}
			}			
		} 
		return true;
		
	}
		
	public final String getBaseName(){
		String s = outputFile.getName();
		// Strips the extension, so "stmt.qfx" gives "stmt".
		return( s.substring( 0, s.lastIndexOf( "." )));
	}
	

}
