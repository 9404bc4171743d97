/*
 * Base class for statement writers whose write methods are empty hooks for subclasses. The
 * constructor upper-cases the account type, loads profile settings for it, and turns output off
 * when the target name contains a skip word. Callers move through a lifecycle. startAccount
 * applies per-account overrides and reports whether the account is active. startFile resets
 * per-file counters and stores a normalized header, and endSection clears that header.
 * resetAccount clears account state and may mark the writer closed. finish reports the counts,
 * then flushes and closes the output stream. The counters and flags are protected so subclasses
 * can update them as they write.
 */
package com.cybemex.statement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

//OutputWriter is a base class for actual writers (to files or not) that
//holds a buffer (null if not to a file), counters, and a match pattern for
//target names that switches output off
public abstract class OutputWriter {
// -------------------------------------------------------------------------------------------------------
public String accountType;
/**
 * accountName is chosen by startAccount and cleared by resetAccount; defaultName is its fallback
 * when no name is passed.
 */
protected String accountName, defaultName;
/**
 * active holds the last startAccount result and is cleared by resetAccount; started is set by
 * startFile and cleared by endSection.
 */
protected boolean active, started;
/**
 * Built once in the static block and shared by all writers; format2, format4 and format7 follow
 * the default locale's symbols, while formatUs2 always uses a dot.
 */
static DecimalFormat formatUs2, format2, format4, format7;
public static DecimalFormat groupedFormat;
protected com.cybemex.files.ProfileSettings profileSettings;
/**
 * Null when the writer does not write to a file; finish flushes, closes and nulls it.
 */
protected BufferedOutputStream output;
/**
 * header holds the normalized file name from startFile until endSection; errorMessage is reset per
 * account and infoMessage per file.
 */
protected String header = null, errorMessage = "", infoMessage = "";
private String pendingName;
/**
 * The \b anchors make skip words match only as whole words, and a match anywhere in the target
 * name counts.
 */
private Pattern accountPattern = Pattern.compile("\\b" + com.cybemex.util.Keywords.toRegex(com.cybemex.util.Keywords.skipWords) + "\\b");
/**
 * Once closed is set, startAccount refuses every later account.
 */
private boolean hasError, finished, closed = false;

/**
 * itemCount, splitCount and entryIndex restart at zero for each file; entryCount and
 * transactionCount start at zero once and are reported by finish.
 */
protected int itemCount,
          splitCount,
          entryCount,
          transactionCount,
          entryIndex;
/**
 * skipOutput is set by the constructor or by stopOutput, and nothing here clears it.
 */
protected boolean  skipOutput = false,
          allowNegative,
          splitsEnabled;
/**
 * writeFooter defaults to false and the other two to true.
 */
protected boolean     writeFooter,
          writeHeader = true,
          writeTrailer = true;
static {
DecimalFormat numberMonth = new DecimalFormat("##00");
DecimalFormat numberYear = new DecimalFormat("0000");
// Locale.US symbols fix the decimal mark as a dot, so 1234.5 prints as "1234.50" whatever the
// default locale is.
formatUs2 = new DecimalFormat("############0.00",  new DecimalFormatSymbols(Locale.US));
// Same pattern with default-locale symbols, so the decimal mark may be a comma.
format2 = new DecimalFormat ("############0.00");
DecimalFormat formatUs4 = new DecimalFormat("############0.0###", new DecimalFormatSymbols(Locale.US));
// Keeps one to four decimals, so 1.5 prints "1.5" and 1.23456 prints "1.2346".
format4 = new DecimalFormat ("############0.0###");
DecimalFormat formatUs7 = new DecimalFormat("############0.0#####", new DecimalFormatSymbols(Locale.US));
format7 = new DecimalFormat("############0.0#####");
// Groups thousands with commas and keeps two decimals, so 1234567.891 prints "1,234,567.89".
groupedFormat = new DecimalFormat("#######,###,##0.00",  new DecimalFormatSymbols(Locale.US));
DecimalFormat groupedFormat4 = new DecimalFormat("#######,###,##0.0###",  new DecimalFormatSymbols(Locale.US));
DecimalFormat groupedFormat7 = new DecimalFormat("#######,###,##0.0#####",  new DecimalFormatSymbols(Locale.US));
}

// -------------------------------------------------------------------------------------------------------
public OutputWriter(final String targetName, final String type, final boolean writeable, final boolean negative, final boolean error) {
// -------------------------------------------------------------------------------------------------------
finished = true;
allowNegative = negative;
hasError = error;
// A null type throws here; the upper-cased type also selects the profile settings.
accountType = type.toUpperCase();
profileSettings = new com.cybemex.files.ProfileSettings(accountType);
transactionCount = 0;
entryIndex=0;
entryCount=0;
if (accountPattern.matcher(targetName).find()) skipOutput = true;
}

// ---------------------------------------------------------------------------------------------------------
public boolean startAccount(final String accountCode, final String name, final String type, final String field, final String marketPriceField, final String currencyCode, final com.cybemex.util.MessageSink reporter) {
// ---------------------------------------------------------------------------------------------------------
//reset the status for next account
errorMessage = "";
String mName = name;
String accnt = accountCode;
// The name falls back in order: the given name if non-empty, then defaultName, then "Unamed
// Account". An empty name with a null defaultName ends as "Unamed Account".
if (mName == null || mName.length() <= 0) mName = null;
if (mName == null || mName.length() <= 0) mName = defaultName;
if (mName == null || mName.length() <= 0) mName = "Unamed Account";
accountName = mName;
com.cybemex.statement.files.SectionTypes.normalize(accnt);
reporter.reportWarning("Starting account " + mName + " (" + accnt + ").\n");
// only replace a valid currency code
if (currencyCode != null && currencyCode.length() == 3) profileSettings.setCurrencyCode(currencyCode);
// the type is not applied when the writer was created with the error flag
if (!this.hasError && type != null && type.length() > 0) profileSettings.setAccountType(type);
// Null or empty field values keep the current profile settings.
if (field != null && field.length() > 0) profileSettings.setField(field);
if (marketPriceField != null && marketPriceField.length() > 0) profileSettings.setMarketPriceField(marketPriceField);
// A closed writer sets the error message and returns false, so the caller sees the account as
// inactive.
if (closed) {
    errorMessage = "Only one account can be processed.\nNo more transactions will be written.";
    active = false;
   }
    else active = true;
return active;
}

// -------------------------------------------------------
public final void resetAccount() {
// -------------------------------------------------------
accountName = null;
pendingName = null;
active = false;
// closed is set only while finished is false, and that is what makes later startAccount calls
// fail.
if (!finished) closed = true;
}

//---------------------------------------------------------------------------------
public boolean startFile(String fileName, com.cybemex.util.MessageSink reporter) {
//---------------------------------------------------------------------------------
infoMessage = "";
// The new header replaces any earlier one, and the per-file counters below restart.
header = com.cybemex.statement.files.SectionTypes.normalize(fileName);
splitCount = 0;
itemCount = 0;
entryIndex=0;
started = true;
return true;
}

// -------------------------------------------------------------------------------------------------
public void endSection() {
//-------------------------------------------------------------------------------------------------
header=null;
started = false;
}

// -------------------------------------------------------
public final void stopOutput() {
// -------------------------------------------------------
skipOutput = true;
}

// -------------------------------------------------------------------------
public final void finish(com.cybemex.util.MessageSink reporter) {
// -------------------------------------------------------------------------
//
if (reporter != null) {
// With zero transactions only the summary is reported. Otherwise the counts go out as two messages
// at two levels: 5 entries and 12 transactions give "  5 entries, with " and then "12 transactions
// were processed.".
if (transactionCount ==0) reporter.reportSummary("No transactions written.  Output file will not be valid.");
    else { reporter.reportWarning("  " + entryCount + " entries, with ");
           reporter.reportDebug(transactionCount + " transactions were processed.\n");
         }
      reporter.reset();
    }
//
if (output != null) {
// Flushing before closing writes out the buffered bytes. An IOException is ignored and output is
// set to null either way, so a second finish skips the stream.
try { output.flush();
      output.close();
    }
      catch (IOException e) {}
      output = null;
    }
}

// -------------------------------------------------------
public final String getAccountName() {
// -------------------------------------------------------
return accountName;
}

// -------------------------------------------------------
public final String getCurrencySymbol() {
// -------------------------------------------------------
if (profileSettings != null) return profileSettings.getCurrencySymbol();
// Fallback symbol when profileSettings is null.
return "$";
}

// -------------------------------------------------------------------------
public int scaleFor(final double value, final String label, final String numberFormat) {
// -------------------------------------------------------------------------
return 1;
}

// -------------------------------------------------------------------------
public void writeHeaderLine(final com.cybemex.util.SimpleDate date, final String item, final String value) {
// -------------------------------------------------------------------------
}

// -------------------------------------------------------------------------
public void writeFlaggedEntry(String checkNumber, String payee, boolean qifStyle, String total, String category) {
// -------------------------------------------------------------------------
}

// -------------------------------------------------------------------------
public void writeField(final String name, final String value) {
// -------------------------------------------------------------------------
}

// -------------------------------------------------------------------------
public void writeRecord(final String date, final String description, final String total, final String tag, final String memo) {
// -------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
public void writeLots(String date, String currentTag, String originalSize, String originalPrice){
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
public void writeItems(final String date, final String currentTag, final String total, final String commission, final String memo, final String originalPrice, String itemDetails[]){
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
public void writeAction(final com.cybemex.util.SimpleDate date, final Action type, final String tag, final String payee, final String memo, final String category, String number, double size, double price, double total, double commission) {
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
public void writeHeaderFields(String[] fields){
//----------------------------------------------------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
public void writePrice(final com.cybemex.util.SimpleDate date, final String tag, final String shares, final String type, final String file_currency, final String marketName, final String price, double level) {
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
}

//---------------------------------------------------------------------------------------------------------------------------------------------
public void writeFinishing() {
//---------------------------------------------------------------------------------------------------------------------------------------------
}

}
