package com.cybemex.util;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.ProfileSettings;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.OutputFile;
import com.cybemex.util.ui.WindowFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * State of one interactive conversion, shared between the read and write passes.
 */
public class ConversionState {
	public ProfileSettings accountInfo; // set via preview and written to QIF Account header
    public boolean columnsVerified;
    public OutputFile outputFile;
    public WindowFrame parent;
    public MainFrame dialog;
    public String template = "";
    public String windowTitle = "";
    public String appName = "";
    public File inputFile;
    public SettingsStore settings;
    public ByteArrayOutputStream output;
    public ConversionOptions qifOptions;
    public boolean writeUsDates;
    public boolean switchSign;
    public boolean accountNameInQif;
    public boolean stopAfterWrite;

	/**
	 * @param stopAfterWrite ignored; the flag always starts as false
	 */
	public ConversionState(
			    	boolean columnsVerified,
					WindowFrame parent, 
					MainFrame dialog, 
					String windowTitle,
					String appName,
					File inputFile, 
					SettingsStore settings,
					boolean stopAfterWrite
	)
    {
		this.columnsVerified = columnsVerified;
		this.parent = parent;
		this.dialog = dialog;
		this.windowTitle = windowTitle;
		this.appName = appName;
		this.inputFile = inputFile;
		this.settings = settings;
		// Always false, whatever is passed; convertFile relies on this only through writeQif's
		// check.
		this.stopAfterWrite = false;
    } // end constructor


    public static int parseAmount(String value) {
		return ConversionState.parseAmountValue(value, 0);
	} // end parseAmount()
	
	/**
	 * Parses an integer amount, ignoring "$", "," and "*". A trailing
	 * suffix character scales the amount.
	 */
	private static int parseAmountValue(String value, int currencyFactor) {
		// Null input becomes an empty string, which then parses as 0.
		String baseValue = value != null && value.length() >= 0 ? value.replaceAll("[$,\\*]", "").trim(): "";

		if (baseValue.matches(AbbreviatedNumberFormat.suffixRegex)) {
			 currencyFactor = (int) AbbreviatedNumberFormat.multiplierFor(baseValue.charAt(baseValue.length() - 1));
			baseValue = baseValue.substring(0, baseValue.length() - 1).trim();
			return (int) (currencyFactor * NumberParser.parseDouble(baseValue));
		} else {
			try{
				// Unparseable text, including an empty string, returns 0 rather than throwing.
				return Integer.parseInt(baseValue.replaceAll("[$,\\*]", ""));
			} catch (NumberFormatException x) {
				return 0; 
			}
		} // end if
		
	} // end parseAmountValue()

} // end ConversionState.java
