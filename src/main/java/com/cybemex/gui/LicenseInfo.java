package com.cybemex.gui;

/**
 * Holder for license related text values
 */
public final class LicenseInfo {
	
	/**
	 * All four fields start null, and the constructor sets none of them.
	 */
	String name = null;
	
	String licenseKey = null;
	
	String email = null;
	
	String company = null;

	String accountName = null;

	/**
	 * Constructor
	 * 
	 * @param b Main window being run
	 */
	public LicenseInfo(MainWindow b) {
	}

}
