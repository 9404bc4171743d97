/*
 * Turns loosely written number text into a double or a float. Both parsers run normalizeNumber
 * first, because it sets the static percentFlag and negativeFlag that they then read. For example,
 * "($1,250.5%)" becomes "1250.5" with both flags set, giving -12.505.
 */
package com.cybemex.util;

public class NumberParser
{
	/**
	 * Shared state set by normalizeNumber and read right after it by the parser, so two parses
	 * running at the same time can mix up each other's flags.
	 */
	static boolean percentFlag;
	static boolean negativeFlag;
	public static double parseDouble(String s)
	{
		String n = normalizeNumber(s);
		// Null, empty or all-symbol text gives zero here, while text that still fails
		// Double.parseDouble gives NaN below.
		if (! (n.length() > 0))
		{
			return 0d;
		}
		try
		{
			double d = Double.parseDouble(n);
			if (percentFlag)
			{
				d /= 100d;
			}
			if (negativeFlag)
			{
				d = - d;
			}
			return d;
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}
	
	/**
	 * Same as parseDouble, but turns the NaN of unparsable text into zero.
	 */
	public static double parseDoubleOrZero(String s) 
	{
		double p = parseDouble(s);
		if (Double.isNaN(p))
		{
			p = 0.0D;
		}
		return p;
	}

	private static String normalizeNumber(String s)
	{
		if (s == null || s.length() < 0)
		{
			s = "";
		}
		else
		{
			s = stripSymbols(s);
			// Only a pair of enclosing parentheses counts as negative, as in accounting style.
			negativeFlag = (s.startsWith("(") && s.endsWith(")"));
			s = s.replaceAll("^\\(", "");
			s = s.replaceAll("\\)$", "");
			percentFlag = false;
			if (s.matches(".*%$"))
			{
				percentFlag = true;
				s = s.replaceAll("%$", "");
			}
			s = s.trim();
		}
		return s;
	}
	
	public static String stripSymbols(String s)
	{
		// A leading "--" is dropped without making the value negative.
		if (s.startsWith("--"))
		{
			s = s.substring(2);
		}
		return s.replaceAll("[,$\u00A0\u0080\u00A3¤¥]", "").trim();
	}
	public static float parseFloat(String s)
	{
		String n = normalizeNumber(s);
		if (! (n.length() > 0))
		{
			return 0F;
		}
		try
		{
			float d = Float.parseFloat(n);
			if (percentFlag)
			{
				d = (float) (d / 100d);
			}
			if (negativeFlag)
			{
				d = - d;
			}
			return d;
		}
		catch (NumberFormatException e)
		{
			return Float.NaN;
		}
	}
	public static float parseFloatOrZero(String s) 
	{
		float p = parseFloat(s);
		if (Float.isNaN(p))
		{
			p = 0F;
		}
		return p;
	}
}
