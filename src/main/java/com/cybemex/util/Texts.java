/*
 * Holds text constants, each decoded once through StringCodec when the class loads, plus two small
 * string helpers that use the decoded separator.
 */
package com.cybemex.util;

import com.cybemex.statement.StringCodec;

public final class Texts
{
	public static final String labelA = StringCodec.decode("gb");
	public static final String labelB = StringCodec.decode("yvprafrq");
	public static final String labelC = StringCodec.decode("hagvy");
	static
	{
		StringCodec.decode("hc");
		StringCodec.decode("pbcvrf");
	}
	public static final String labelD = StringCodec.decode("hfre");
	public static final String labelE = StringCodec.decode("inyvq");
	static
	{
		StringCodec.decode("sbe");
	}
	public static final String labelF = StringCodec.decode("gevny");
	public static final String labelG = StringCodec.decode("rkcverq");
	public static final String labelH = StringCodec.decode("rkcerff");
	public static final String labelI = StringCodec.decode("jvgu");
	public static final String labelJ = StringCodec.decode("!suZ");
	public static final String separator = StringCodec.decode(" ");
	/**
	 * Built from the separator declared above it, so this field depends on that earlier one being
	 * set first.
	 */
	public static final String listSeparator = StringCodec.decode(",")+separator;
	/**
	 * Fails class loading with StringIndexOutOfBoundsException if labelB decodes to fewer than
	 * seven characters.
	 */
	public static final String shortPrefix = labelB.substring(0, 7);
	public static final String labelN = StringCodec.decode("ONQ OHVYQ QNGR");
	
	public static String capitalize(String s)
	{
		// Upper-cases only the first character, so "abc" becomes "Abc". Empty text throws
		// StringIndexOutOfBoundsException.
		String cap = s.substring(0, 1).toUpperCase() + s.substring(1);
		return cap;
	}
	public static String padWithSeparator(String s)
	{
		return separator + s + separator;
	}

}
