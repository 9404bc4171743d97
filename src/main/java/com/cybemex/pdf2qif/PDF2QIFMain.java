package com.cybemex.pdf2qif;

import com.cybemex.ui.ThemeColors;

/**
 * Entry point of the PDF to QIF converter. Runs interactively, or converts
 * the file given on the command line.
 */
public class PDF2QIFMain {
	
	static {
		// Switches Arrays.sort and Collections.sort on objects back to the legacy merge sort,
		// which does not throw when a comparator breaks its contract; set in a static block so it
		// runs before any sort.
		try {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		} catch (Exception x) {
			// do nothing, really
		}
	}

	public static void main(String[] args) {
		ThemeColors.apply();
		new Pdf2QifApp(args);
	} // end main
    
} // end PDF2QIFMain.java
