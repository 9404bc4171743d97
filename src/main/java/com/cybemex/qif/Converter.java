/*
 * Gives each converter the input stream, start offset, logger, job context and column list of one
 * LoggedFileSource, along with shared regular expressions for money amounts written with a dot or
 * a comma as decimal separator. Subclasses pass the job to a constructor, then read rows using
 * these patterns and parseIntSafe.
 */
package com.cybemex.qif;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.ProgressCallback;
import com.cybemex.util.MessageSink;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Shared superclass for converters.
 */
public abstract class Converter {
    
    public static int maxLength = 8;  // the longest code that SortableEntry.findByCode looks up
    
    /**
     * Static, so each new converter replaces this name for all instances.
     */
    static String sourceName;
    
    InputStream input;
    long startOffset;
    MessageSink log;
    protected boolean enabled = true;
    ArrayList columns;
    int row;
    LoggedFileSource context;

    private static String currencySymbols = "\u0080\u00A3\u00A4\u00A5";
    private static String currencyPrefix = "$" + currencySymbols;

    public Pattern amountPattern = Pattern.compile("\\b[i-u]{2,5} ");
    /**
     * An amount is up to three sign, bracket, space or currency characters, then digits either
     * grouped in threes or ungrouped, then two decimals with an optional trailing sign or bracket;
     * "1,234.56" matches dotAmountPattern and "1.234,56" matches commaAmountPattern.
     */
    public static String amountRegex = "[" + currencyPrefix + "\\-+?( ]{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))([\\.,]\\d{2}[-+)]?)";
    public static String dotAmountRegex = "[$\u00A3\\-+?( ]{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))(\\.\\d{2}[-+)]?)";
    public static String commaAmountRegex = "[" + currencySymbols + "\\-+?( ]{0,3} ?(\\d{1,3}([\\.' ]\\d{3})*|(\\d*))(\\,\\d{2}[-+)]?[\u0080\u00A4\u00A5E]?)";

    static {
        Pattern.compile("\\b([o-u]{2} ){2}\\d{1,3} ");
        Pattern.compile("^" + dotAmountRegex + "$");
    }

    public static Pattern dotAmountPattern = Pattern.compile("^" + dotAmountRegex + "$");
    public static Pattern commaAmountPattern = Pattern.compile("^" + commaAmountRegex + "$");
        
    public Converter(LoggedFileSource theJob, String theSourceName) {
        this(theJob, theSourceName, null);
    }
    
    public Converter(LoggedFileSource theJob, String theSourceName, ArrayList theColumns) {
        input = theJob.stream;
        startOffset = theJob.length;
        log = theJob.logger;
        sourceName = theSourceName;
        context = theJob;
        columns = theColumns;
    }

    public Integer[] getRowIndexes(BaseWriter w, ProgressCallback options) {
        return new Integer[]{0};
    }

    /**
     * Trims and then parses, so " 42 " gives 42 while "4.2" or "" gives 0; a null text is not
     * caught.
     */
    public static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
    
    public final String translateAccount(String name) {
        return context.logLine(name);
    }
    
    public final String translateCategory(String name) {
        return context.logText(name);
    }
}
