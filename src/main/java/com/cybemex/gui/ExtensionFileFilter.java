package com.cybemex.gui;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * File filter that accepts directories and files with the given extensions
 */
public final class ExtensionFileFilter extends FileFilter {

	/** List of extensions */
	private Hashtable extensions = null;

	/** First description in list of extensions */
	private String firstDescription = null;

	/** Cached form of extensions */
	private String cachedDescription = null;

	/** Include the extensions in the description */
	private boolean includeAll = true;

	/**
	 * Constructor
	 */
	public ExtensionFileFilter(){
		// Keys are lower-case extensions. The value stored is the filter itself and is never read.
		this.extensions = new Hashtable();
	}

	/**
	 * Constructor
	 * 
	 * @param extension List of extensions to check
	 */
	public ExtensionFileFilter(String extension) {
		this(extension, null);
	}

	/**
	 * Constructor
	 * 
	 * @param extensions Extensions to accept
	 */
	public ExtensionFileFilter(String[] extensions) {
		this();
		for (final String extension : extensions)
			addExtension(extension);
	}

	/**
	 * Constructor
	 * 
	 * @param extension List of extensions to check
	 * @param description Not used
	 */
	private ExtensionFileFilter(String extension, String description){
		// The description argument is ignored, so firstDescription stays null.
		this();
		if (extension != null)
			addExtension(extension);
	}

	/**
	 * Add an extension in to this filter
	 * 
	 * @param extension Single extension to check
	 */
	private void addExtension(String extension){
		if (extensions == null)
			extensions = new Hashtable(5);
		// Lower-casing makes matching case-insensitive, and a duplicate extension just overwrites
		// its key. The cached description is rebuilt on next use.
		extensions.put(extension.toLowerCase(), this);
		cachedDescription = null;}

	/**
	 * Accept this extension
	 * 
	 * @param paramFile File to check
	 * 
 	 * @return Whether this file is accepted
	 */
	@Override
	public final boolean accept(final File paramFile){
		if (paramFile != null) {
			// Directories are always accepted so the user can move between folders in the chooser.
			if (paramFile.isDirectory())
				return true;
			final String extension = getExtension(paramFile);
			if (extension != null && extensions.get(getExtension(paramFile)) != null)
				return true;}
		return false;
	}

	/**
	 * Return the extension portion of the file's name .
	 * 
	 * @param file File whose extension is to be returned
	 * @return the extension of the file.
	 */
	private static String getExtension(File file){
		if (file != null) {
			final String filename = file.getName();
			final int i = filename.lastIndexOf('.');
			// A dot at the start or end yields no extension. For example, "report.QIF" gives
			// "qif", while ".profile" and "name." give null.
			if (i > 0 && i < filename.length()-1)
				return filename.substring(i+1).toLowerCase();}
		return null;
	}

	/**
	 * The description of this filter
	 * 
	 * @return The description of this filter
	 */
	@Override
	public final String getDescription() {
		// The description is built once and reused until an extension is added.
		if (cachedDescription == null){

			if (firstDescription != null && !includeAll) {
				cachedDescription = firstDescription;
				return cachedDescription;
			}
			// Only the first key gets a dot, e.g. keys qif and csv give "(.qif, csv)". The key
			// order comes from the Hashtable and is not fixed.
			cachedDescription = (firstDescription==null) ? "(" : firstDescription + " (";
			Enumeration extensionsEnumeration = this.extensions.keys();
			if (extensionsEnumeration != null) {
				cachedDescription += "." + extensionsEnumeration.nextElement();
				while (extensionsEnumeration.hasMoreElements())
					cachedDescription+=(", " + extensionsEnumeration.nextElement());
			}
			cachedDescription+=")";}
		return cachedDescription;
	}
}
