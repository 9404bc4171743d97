/*
 * Holds text fragments produced by StringCodec.decode when the class loads, plus helpers that
 * capitalise and pad strings.
 */
package com.cybemex.util;

import com.cybemex.statement.StringCodec;

public final class TextConstants {
    public static final String text1 = StringCodec.decode("gb");
    public static final String text2 = StringCodec.decode("yvprafrq");
    public static final String text3 = StringCodec.decode("hagvy");
    public static final String text4;
    public static final String text5;
    public static final String text6;
    public static final String text7;
    public static final String text8;
    public static final String text9;
    public static final String text10;
   	public static final String separator;
   	public static final String padding;
    public static final String shortPrefix;
   	
   	static {
   		StringCodec.decode("hc");
   		StringCodec.decode("pbcvrf");
   		text4 = StringCodec.decode("hfre");
   		text5 = StringCodec.decode("inyvq");
   		StringCodec.decode("sbe");
   		text6 = StringCodec.decode("gevny");
   		text7 = StringCodec.decode("rkcverq");
   		text8 = StringCodec.decode("rkcerff");
   		text9 = StringCodec.decode("jvgu");
   		text10 = StringCodec.decode("!suZ");
   		padding = StringCodec.decode(" ");
   		// padding is assigned on the line above, so separator can append it here; pad also depends
   		// on it.
   		separator = StringCodec.decode(",")+padding;	
        // text2 is set in its field initializer, which runs before this block, so it is available
        // here. substring throws if the decoded text has fewer than seven characters.
        shortPrefix = text2.substring(0,7);
   	};
    
	/**
	 * Upper-cases only the first character, so "report" becomes "Report". An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String message) {
        return message.substring(0,1).toUpperCase()+message.substring(1);
	}

    //enclose a string in padding on both sides
    public static String pad(String string) {  
        return padding + string + padding;
    }

}
