/*
 * Opens an output file with the given name in the input file's folder and exposes it through the
 * public stream field, asking before it overwrites an existing file. Callers must check stream,
 * because it stays null when the input has no file, when the user declines to overwrite, or when
 * creating the file fails. In the last two cases the input source is also closed. Progress and
 * failures are appended to the event sink.
 */
package com.cybemex.gui;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.cybemex.io.InputSource;
import com.cybemex.io.TextSink;

public final class ExportFileWriter
{
	public OutputStream stream;
	private File outputFile;

	public ExportFileWriter( InputSource input, String filename, Container container, TextSink eventSink, boolean noConfirm )
	{
		File inputFile = input.file;
		if (inputFile == null) return;
		outputFile = new File( inputFile.getParentFile(), filename );
		// Check whether we're overriding an existing file, but only in the non-debug environment
		if ( !inputFile.toString().matches( ".+\\\\Morgan\\\\Dvlp\\\\Java\\\\\\S+\\\\testfiles.+" ) )		//$NON-NLS-1$
		{
			if ( outputFile.exists() )
			{
				JDialog.setDefaultLookAndFeelDecorated(true);
			    int response = JOptionPane.showConfirmDialog(container, "Are you sure you want to override " + filename + "?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			    // Any answer other than Yes, including closing the confirmation box, aborts the
			    // write.
			    if (response != JOptionPane.YES_OPTION)
			    {
			    	input.close();
			     	return;
			    }
		    }
		}
		eventSink.append( "Writing " + outputFile.getPath() + "\n" );
		try
        { 
			outputFile.createNewFile();
			stream = new FileOutputStream( outputFile );
	        outputFile.setLastModified( new Date().getTime() );
		}
		catch (IOException ex)
        {
            JOptionPane.showMessageDialog( container,
    			"Check that .csv file is not open by another application such as Excel",
    			"File Creation Error", 
    			JOptionPane.ERROR_MESSAGE);
            eventSink.append( "File Creation Failed!\n  Check that .csv file is not open by another application such as Excel\n" );
            System.out.println( "IOException: " + ex.getMessage() );
            // After a failure stream stays null, and the input is closed here so the caller does
            // not have to.
            input.close();
        }
	}
}
