package com.cybemex.qif;

import com.cybemex.io.InputSource;
import com.cybemex.io.ProgressListener;
import com.cybemex.text.TextSink;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Base class for statement readers. Holds the input stream and offers
 * helpers for parsing integers and money amounts.
 */

public abstract class StatementReader {
	public StatementReader(InputSource context, String name, ArrayList list) {
		input = context.stream;
		fileLength = context.length;
		fileName = name;
		entries = list;

		new ActionLookup();
	}

	/**
	 * Default implementation reads nothing and reports a single count of 0.
	 */
	public Integer[] parseRecord(Exporter ig, ProgressListener callback,
			TextSink log) {

		Integer[] result = new Integer[1];
		result[0] = 0;

		return result;
	}

	/**
	 * Any text that is not an integer gives 0; negative numbers pass through unchanged despite the
	 * name. A null string throws.
	 */
	public static int assignIfPositive(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			i = 0;
		}
		return i;
	}

	/**
	 * Strips commas and dollar signs, drops parentheses and negates only when the text starts with
	 * "(", cuts anything after the first space that follows a decimal point, and turns a trailing
	 * "%" into a fraction. Example: "$1,234.50 USD" gives 1234.5, "(12.5)" gives -12.5, "5%" gives
	 * 0.05. Unparseable text gives 0.
	 */
	public double parseAmount(String monamt) {
		if (monamt == null || monamt.length() <= 0)
			return 0.0D;

		try {
			String memo2 = removeChar(monamt, ',');
			monamt = removeChar(memo2, '$');

			if (monamt.indexOf('(') == 0) {
				memo2 = removeChar(monamt, '(');
				monamt = "-" + removeChar(memo2, ')').trim();
			}

			int v1, v2, v3; // v1=decpoint locn, v2=space sep locn, v3=%
							// indicator

			/*
			 * find a '.' find a following space Then, remove rest of string.
			 */

			v1 = monamt.indexOf('.');
			v2 = -1;
			if (v1 > 0)
				v2 = monamt.indexOf(' ', v1);

			if (v2 > 0)
				monamt = monamt.substring(0, v2);

			v3 = 0; // no initial percentage
			if (monamt.length() > 1)
				if (monamt.indexOf('%') == monamt.length() - 1) {
					v3 = 1; // percentage
					monamt = monamt.substring(0, monamt.length() - 1);
				}
			// remove trailing %

			double v4 = Double.parseDouble(monamt.trim());
			if (v3 == 1)
				v4 = v4 / 100.00d;

			return v4;
		} catch (NumberFormatException ex) {
		}

		return 0.0D;
	}

	/**
	 * Removes every occurrence of c. A null s throws.
	 */
	public static String removeChar(String s, char c) {
		String s1 = s;
		for (int i; (i = s1.indexOf(c)) >= 0;) {
			if (i == 0) {
				s1 = s1.substring(1);
				continue;
			}

			if (i + 1 == s1.length())
				s1 = s1.substring(0, i);
			else
				s1 = s1.substring(0, i).concat(s1.substring(i + 1));
		}

		return s1;
	}

	final InputStream input;
	long fileLength;
	int invalidDateCount;
	/**
	 * Static, so every reader shares the most recently constructed reader's file name.
	 */
	static String fileName;
	ArrayList entries;
	protected boolean readUsDates = true;
}
