/*
 * Base reader that takes its stream, length and logger from a LoggedFileSource. Its
 * createTransaction hooks return an empty Summary(0) unless a subclass overrides them. Helpers
 * parse integers leniently, pass text through the source's log methods, and convert between column
 * numbers and spreadsheet-style letter names. The amount patterns are public static strings for
 * building amount regular expressions.
 */
package com.cybemex.statement;

import com.cybemex.files.ProgressCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

abstract public class RecordReader {
protected long length;
protected InputStream input;
protected boolean readUsDates = true;
int lineNumber;
protected com.cybemex.files.LoggedFileSource source;
/**
 * Static, so every constructor overwrites it, and it names the file of the most recently built
 * reader.
 */
public static String currentFile;
protected com.cybemex.util.MessageSink reporter;
ArrayList securities;
/**
 * Security.findByTicker returns null for keys longer than this, and changing it affects all
 * lookups.
 */
public static int maxSymbolLength = 8;
/**
 * Letters indexed 0 to 25, shared by columnName and columnIndex.
 */
private String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
private static String currencyChars = "\u0080\u00A3\u00A4\u00A5";
private static String currencyPrefix = "$" + currencyChars;
public Pattern tokenPattern = Pattern.compile("\\b[i-u]{2,5} ");
/**
 * Up to three prefix characters come first. Then come digits, either plain or in groups of three
 * separated by dot, comma, apostrophe or space. Last come a dot or comma with exactly two digits
 * and an optional trailing minus, plus or parenthesis, so "1,234.56" matches as 1, ,234 and .56.
 */
public static String amountPattern = "[" + currencyPrefix + "\\-+?( ]" + "{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))([\\.,]\\d{2}[-+)]?)";

public static String plainAmountPattern = "[$\u00A3" + "\\-+?( ]" + "{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))(\\.\\d{2}[-+)]?)";

public static String dotAmountPattern = "[" + "$" + "\\-?( ]" + "{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))(\\.)(\\d{0,2})\\)?";

public static String commaAmountPattern = "[" + currencyChars + "\\-+?( ]" + "{0,3} ?(\\d{1,3}([\\.' ]\\d{3})*|(\\d*))(\\,\\d{2}[-+)]?[\u0080\u00A4\u00A5E]?)";

static {
Pattern.compile("\\b([o-u]{2} ){2}\\d{1,3} ");
new StringBuilder(".*[").append(currencyPrefix).append("] *$");
Pattern.compile("^" + plainAmountPattern + "$");
Pattern.compile("^" + plainAmountPattern + "$");
Pattern.compile("^" + commaAmountPattern + "$");
Pattern.compile("^" + dotAmountPattern + "$");
}

//-------------------------------------------------------------------------------------------------------------------------
public RecordReader(final com.cybemex.files.LoggedFileSource theFile, final String theName) {
//-------------------------------------------------------------------------------------------------------------------------
this(theFile, theName, null);
}

//-------------------------------------------------------------------------------------------------------------------------
private RecordReader(final com.cybemex.files.LoggedFileSource theFile, final String theName, final ArrayList grids) {
//-------------------------------------------------------------------------------------------------------------------------
input = theFile.stream;
length = theFile.length;
reporter = theFile.logger;
currentFile = theName;
source = theFile;
securities = null;
}

// ----------------------------------------------------------------------------------
public com.cybemex.files.Summary createTransaction(OutputWriter destinationWriter, ProgressCallback progress) {
// ----------------------------------------------------------------------------------
return new com.cybemex.files.Summary(0);
}

// ----------------------------------------------------------------------------------
public com.cybemex.files.Summary createTransaction(com.cybemex.qif.BaseWriter destinationWriter, ProgressCallback progress) {
// ----------------------------------------------------------------------------------
return new com.cybemex.files.Summary(0);
}

//-----------------------------------------------------
public static int parseInteger(final String text) {
//-----------------------------------------------------
int result;
try {
// A null text throws NullPointerException, which the catch does not cover; non-numeric text such
// as "abc" returns 0, the same as "0".
result = Integer.parseInt(text.trim());
} catch (NumberFormatException e) {
result=0;
}
return result;
}

// ----------------------------------------------------------------------------
public final String decodeText(final String text) {
// ----------------------------------------------------------------------------
return source.logLine(text);
}

// ----------------------------------------------------------------------------
public final String encodeText(final String text) {
// ----------------------------------------------------------------------------
return source.logText(text);
}

//----------------------------------------------------
public final String columnName(final int index) {
//----------------------------------------------------
int currentZone;
String reference = "";
if (index >= 0) {
    if (index >= 26) {
        // Indices from 26 up get two letters: 27 gives 27/26 = 1, so "A", then 27%26 = 1, so "B",
        // making "AB". An index of 0 gives "A" and a negative index gives "". The index must stay
        // below 702, since 702/26 = 27 has no letter.
        currentZone = index / 26;
        reference += alphabet[currentZone - 1];
    }
    reference += alphabet[index % 26];
   }
return reference;
}

// ----------------------------------------------------------------------------
public final int columnIndex(final String name) {
// ----------------------------------------------------------------------------
for (int x = 0; x < alphabet.length; x++)
   if (alphabet[x].equals(name.toUpperCase())) return x;
// Only single letters match, ignoring case, so "c" gives 2 and "AB" gives -1.
return -1; // if not found
}

//-------------------------
} // end of class
