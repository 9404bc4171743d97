/*
 * Holds string constants produced by StringCodec.decode when the class loads, plus two small
 * helpers that capitalize or pad a string. Fields and static blocks run in the order written, so
 * wordB is set before bPrefix reads it.
 */
package com.cybemex.util;

public final class Constants
{
	public static final String wordA = com.cybemex.statement.StringCodec.decode("gb");
	public static final String wordB = com.cybemex.statement.StringCodec.decode("yvprafrq");
	public static final String wordC = com.cybemex.statement.StringCodec.decode("hagvy");

	// decoded but not kept
	static
	{
		com.cybemex.statement.StringCodec.decode("hc");
		com.cybemex.statement.StringCodec.decode("pbcvrf");
	}
	
		public static final String wordF = com.cybemex.statement.StringCodec.decode("hfre");
		
	public static final String wordG = com.cybemex.statement.StringCodec.decode("inyvq");

	// decoded but not kept
	static
	{
		com.cybemex.statement.StringCodec.decode("sbe");
	}
	
		public static final String wordI = com.cybemex.statement.StringCodec.decode("gevny");
		
		public static final String wordL = com.cybemex.statement.StringCodec.decode("rkcverq");
		
	public static final String wordM = com.cybemex.statement.StringCodec.decode("rkcerff");
	
	public static final String wordJ = com.cybemex.statement.StringCodec.decode("jvgu");
	
	public static final String wordK = ImportUtils.rot47("!suZ");

	public static final String space=com.cybemex.statement.StringCodec.decode(" ");
	
	public static final String commaSpace=com.cybemex.statement.StringCodec.decode(",") + space;
	
	/**
	 * Takes the first seven characters of wordB.
	 */
	public static final String bPrefix = wordB.substring(0,7);
	
	/**
	 * Upper-cases only the first character, so "abc" gives "Abc". An empty string throws, because
	 * substring(0,1) needs at least one character.
	 */
	public static String capitalize(String s)
	{
		return new StringBuilder(String.valueOf(s.substring(0,1).toUpperCase()))
	       .append(s.substring(1)).toString();
	}
	
	/**
	 * Puts the space constant on each side of s, so "x" gives the value of space, then "x", then
	 * space again.
	 */
	public static String surroundWithSpaces(String s)
	{
		return new StringBuilder(String.valueOf(space))
		       .append(s).append(space).toString();
	}
}
