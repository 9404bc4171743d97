package com.cybemex.util;

/**
 * Word constants decoded once at class load.
 */
public final class Constants
{
	public static final String wordA = com.cybemex.convert.TextDecoder.decode("gb");
	public static final String wordB = com.cybemex.convert.TextDecoder.decode("yvprafrq");
	public static final String wordC = com.cybemex.convert.TextDecoder.decode("hagvy");

	// decoded but not kept
	static
	{
		com.cybemex.convert.TextDecoder.decode("hc");
		com.cybemex.convert.TextDecoder.decode("pbcvrf");
	}
	
		public static final String wordF = com.cybemex.convert.TextDecoder.decode("hfre");
		
	public static final String wordG = com.cybemex.convert.TextDecoder.decode("inyvq");

	// decoded but not kept
	static
	{
		com.cybemex.convert.TextDecoder.decode("sbe");
	}
	
		public static final String wordI = com.cybemex.convert.TextDecoder.decode("gevny");
		
		public static final String wordL = com.cybemex.convert.TextDecoder.decode("rkcverq");
		
	public static final String wordM = com.cybemex.convert.TextDecoder.decode("rkcerff");
	
	public static final String wordJ = com.cybemex.convert.TextDecoder.decode("jvgu");
	
	public static final String wordK = ImportUtils.rot47("!suZ");

	public static final String space=com.cybemex.convert.TextDecoder.decode(" ");
	
	public static final String commaSpace=com.cybemex.convert.TextDecoder.decode(",") + space;
	
	/**
	 * Needs wordB to be at least 7 characters, or class init fails.
	 */
	public static final String bPrefix = wordB.substring(0,7);
	
	/**
	 * Throws on an empty or null string.
	 */
	public static String capitalize(String s)
	{
		return new StringBuilder(String.valueOf(s.substring(0,1).toUpperCase()))
	       .append(s.substring(1)).toString();
	}
	
	public static String surroundWithSpaces(String s)
	{
		return new StringBuilder(String.valueOf(space))
		       .append(s).append(space).toString();
	}
}
