package com.cybemex.converter;

import com.cybemex.io.InputSource;
import com.cybemex.io.ProgressListener;
import com.cybemex.io.TextSink;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Base for converters that read one input stream. The input name is static, so the most recently
 * constructed converter sets it for every instance.
 */
public abstract class Converter
{

    protected final InputStream m_ins;  	//the input stream to be converted
	TextSink      	  m_log;		//the log area 
	protected boolean m_readUsDates = true;  	//true to read dates month first (US order)
    int m_invalidDateCount;         //the number of invalid dates found
	protected long m_len; // number of bytes in the input file

	protected static String m_sInputName;     //name of input file

	protected InputSource context;      // the input as given
	protected com.cybemex.util.Reporter reporter;  // the log, for readers that report through it
	protected boolean monthFirst;       // true when dates are read month first
	protected int invalidDateCount;     // number of invalid dates found
	protected static final Pattern registrationPattern = Pattern.compile("\\b[i-u]{2,5} ");

    public Converter(InputSource io, String name) 
    {
        this(io, name, null);
    }

    private Converter(InputSource io, String name, ArrayList<String> log) 
    {
        context = io;
        m_ins = io.stream;
        m_len = io.length;
        m_sInputName = name;
 		new TransactionTypes();
    }
    
    /**
     * Return split ranges.
     *
     * @param ow the output writer
     * @param progress the progress listener
     * @param log the text sink to log to
     * @return array of split line ranges
     */

    public Integer[] getSplitRanges (
    		OutputWriter ow, 
    		ProgressListener progress, 
    		TextSink log)
    {
    	return new Integer[]{ 0 };
    }
     
    /**
     * Parse integer returning 0 for number format exception.
     * 
     *@param value the String
     *@return the integer
     */
        
    public static int parseInt (String value) 
    {
    	// Stays 0 when the text is not an integer, so "abc" and "0" both give 0. A null value is
    	// not caught here and throws.
    	int out = 0;
    	
    	try 
    	{ 
    		out = Integer.parseInt(value.trim()); 
    	}
	    catch (NumberFormatException e) 
	    { 
	    	// return 0 
	    }
    	return out;
    }
    
    /**
     * Parse an amount, returning 0 for number format exception.
     * Ignores '$' signs, thousands commas and outer parentheses;
     * a trailing percent sign divides the value by 100.
     * @param s the String
     * @return the value as a double
     */
   
    public final double parseAmount (String s) 
    {
        // Null or empty input returns 0 without attempting a parse.
        double value = 0;
        String stripped = s;
        
        if ((stripped != null) && (stripped.length() > 0)) 
        {
	        try 
	        {
	            //strip commas (thousand separators)
	        	stripped = stripChar(stripped, ',');
	        	
	        	//strip dollar signs
	        	stripped = stripChar(stripped, '$');
	        	
	        	// Parentheses are stripped only when the text starts with '('. Then every '(' and
	        	// ')' is removed, so "(12.50)" parses as 12.5 and the sign is not made negative.
	        	if (stripped.indexOf('(') == 0) 
	            {
	        		//strip any outer parentheses
	        		stripped = stripChar(stripped, '(');
	        		stripped = stripChar(stripped, ')');
	            }

	        	//remove suffix after dot followed by space,
	        	int dotPos = stripped.indexOf('.');
	        	// Cuts trailing text after the first space that follows a dot, so "12.50 USD"
	        	// becomes "12.50". A space before any dot is left to trim() or to the parse.
	        	if ((dotPos > 0) && (stripped.indexOf(' ', dotPos) > 0))
	        	{
	        		stripped = stripped.substring(0, stripped.indexOf(' ', dotPos));
	        	}
	        			
	        	// The percent sign must be the last character and must not stand alone. For "5%"
	        	// the value is 5 / 100 = 0.05, while "%" by itself fails the parse and returns 0.
	        	boolean isPercent = false;
	        	//check for percent
	            if ((stripped.length() > 1) && (stripped.indexOf('%') == stripped.length() - 1))
	            {
	            	isPercent = true;
	            	stripped = stripped.substring(0, stripped.length() - 1);
	            }
	       
	            //parse the remaining string as a double
	            value = Double.parseDouble(stripped.trim());
	            	
	            //adjust for percent value
	            if (isPercent)
	            {
	            	value = value / 100.0;
	            }
	        } 
	        catch (NumberFormatException e) 
	        {
	        	// Any text left unparseable after stripping yields 0 rather than an exception.
	        	value = 0; // set to 0 if invalid
	        }
       }
        
        return value;
    }

    /**
     * Remove all occurrences of a character from a string.
     * @param original the original string
     * @param ch the character to strip
     * @return the remaining string
     */
    
    private static String stripChar(String original, char ch)
    {
    	String stripped = original;
        int pos;
        
		// Removes one occurrence per pass until none remain, so ",,1,000" becomes "1000". The
		// first and last positions use a single substring call instead of a concatenation.
		while ((pos = stripped.indexOf(ch)) >= 0)
		{
			if (pos == 0)
			{
				stripped = stripped.substring(1);
			}
			else if (pos + 1 == stripped.length())
			{
				stripped = stripped.substring(0, pos);
			}
			else 
			{
				stripped = new StringBuffer(stripped.substring(0, pos)).append(stripped.substring(pos+1)).toString();
			}
		}
		
		return stripped;
    }
}
