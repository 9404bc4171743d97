package com.cybemex.util;

import com.cybemex.statement.AppPaths;
import com.cybemex.statement.StringCodec;

public final class Texts
{
	public static final String labelA = AppPaths.decode("gb");
	public static final String labelB = AppPaths.decode("yvprafrq");
	public static final String labelC = AppPaths.decode("hagvy");
	static
	{
		AppPaths.decode("hc");
		AppPaths.decode("pbcvrf");
	}
	public static final String labelD = AppPaths.decode("hfre");
	public static final String labelE = AppPaths.decode("inyvq");
	static
	{
		AppPaths.decode("sbe");
	}
	public static final String labelF = AppPaths.decode("gevny");
	public static final String labelG = AppPaths.decode("rkcverq");
	public static final String labelH = AppPaths.decode("rkcerff");
	public static final String labelI = AppPaths.decode("jvgu");
	public static final String labelJ = StringCodec.decode("!suZ");
	public static final String separator = AppPaths.decode(" ");
	public static final String listSeparator = AppPaths.decode(",")+separator;
	public static final String shortPrefix = labelB.substring(0, 7);
	public static final String labelN = AppPaths.decode("ONQ OHVYQ QNGR");
	
	public static String capitalize(String s)
	{
		String cap = s.substring(0, 1).toUpperCase() + s.substring(1);
		return cap;
	}
	public static String padWithSeparator(String s)
	{
		return separator + s + separator;
	}

}
