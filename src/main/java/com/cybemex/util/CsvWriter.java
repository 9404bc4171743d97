package com.cybemex.util;

import com.cybemex.io.InputSource;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class CsvWriter {
    
    public static int parseMoney(String repairedAmt) {
    	return parseMoneyValue(repairedAmt, 0);
    }

    /**
     * The decimals argument is never used. Invalid input returns 0, and the result is truncated to
     * an int.
     */
    private static int parseMoneyValue(String amountString, int decimals) {
        double returnValue = 0.0;
        // Fail silently, so an invalid string returns money value of zero
        if (amountString != null && amountString.length() >= 0) {
            amountString = amountString.replaceAll("[$,\\*]","").trim();
        } else {
            amountString = "";
        }
        // Amounts ending in a sign letter
        if (amountString.matches(AbbreviatedNumberFormat.suffixRegex)) {
            // The final character gives the sign
            String chars = amountString.substring(amountString.length() - 1);
            // Remove the final letter, ready to parse as a number
            amountString = amountString.substring(0, amountString.length() - 1).trim();
            // For example, "12.50" with a sign letter gives 12.5 times the sign, then truncates to
            // 12 or -12.
            returnValue = NumberParser.parseDouble(amountString)
                    * (int) AbbreviatedNumberFormat.multiplierFor(chars.charAt(0));
            return (int) returnValue;
        }
        try {
            // Plain numbers parse here, so "12.50" without a sign letter gives 12.
            returnValue = Double.parseDouble(amountString.replaceAll("[$,\\*]",""));
        } catch (NumberFormatException e) {
            return 0;
        }
        return (int) returnValue;
    }

	public File file;
	public OutputStream stream;
	public boolean inTestFiles = false;

    // Create a writer for a file next to the input, named from the root name and a new suffix
    public CsvWriter (InputSource source, 
    String suffix, //e.g. csv
    Container parent, Reporter reporter,
    boolean overwrite, boolean displayJDialog) {
        // displayJDialog is ignored and true is always passed on.
        this(source, source.getName(), suffix, parent, reporter, overwrite, true);
    }
    
    public CsvWriter(InputSource source, String rootFileName, String suffix,
            Container parent, Reporter reporter,
            boolean overwrite, boolean displayJDialog) {
		File input = source.file;
        // Without a backing file, both file and stream stay null.
        if (input == null) return;
        // The suffix is given a dot before it, so "csv" produces a name ending in ".csv".
        String outputFileName = rootFileName.concat("." + suffix); 
	    file = new File(input.getParentFile(),outputFileName);
	    inTestFiles = InstallLocation.installDirExists()&&
	    input.toString().contains("testfiles");
	    // The overwrite prompt is skipped in test folders when the config file exists.
	    if (!overwrite && !inTestFiles && file.exists()) {   
        	JDialog.setDefaultLookAndFeelDecorated(true);
			int response = JOptionPane.showConfirmDialog(parent,
		   	    "Are you sure you want to override " + outputFileName + "?",
		       	"Confirm", JOptionPane.YES_NO_OPTION,
		       	JOptionPane.QUESTION_MESSAGE);

			// On a refusal the source is closed and stream stays null, which callers treat as
			// failure.
			if (response != JOptionPane.OK_OPTION) {
				source.close();
				return;
			}
		}
			
	    reporter.reportProgress("Writing "+file.getPath());
	    try {
	        file.createNewFile();
	        stream = new FileOutputStream(file);
	        file.setLastModified(new java.util.Date().getTime());
	    } catch (IOException e) {
		if (displayJDialog) {
		    JOptionPane.showMessageDialog(parent,
			    "Check that .csv file is not open by another application such as Excel",
			    "File Creation Error", JOptionPane.ERROR_MESSAGE);
		    reporter.reportError
			("File Creation Failed!\n  Check that .csv file is not open by another application such as Excel\n");
		} else reporter.reportError("ERROR - "
			+ "file could not be created: " + file.getPath()+"\n");

		System.out.println("IOException: "+e.getMessage());
		// On failure stream stays null but file is still set.
		source.close();
	    }
    }

    public CsvWriter (OutputStream stream) {	
        this.stream = stream;
    }
}
