package com.cybemex.util;

import com.cybemex.qif.app.StringDecoder;

public final class TextConstants {
    public static final String text1 = com.cybemex.qif.TextDecoder.decode("gb");
    public static final String text2 = com.cybemex.qif.TextDecoder.decode("yvprafrq");
    public static final String text3 = com.cybemex.qif.TextDecoder.decode("hagvy");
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
   		// Results here are thrown away; only the decode calls run.
   		com.cybemex.qif.TextDecoder.decode("hc");
   		com.cybemex.qif.TextDecoder.decode("pbcvrf");
   		text4 = com.cybemex.qif.TextDecoder.decode("hfre");
   		text5 = com.cybemex.qif.TextDecoder.decode("inyvq");
   		com.cybemex.qif.TextDecoder.decode("sbe");
   		text6 = com.cybemex.qif.TextDecoder.decode("gevny");
   		text7 = com.cybemex.qif.TextDecoder.decode("rkcverq");
   		text8 = com.cybemex.qif.TextDecoder.decode("rkcerff");
   		text9 = com.cybemex.qif.TextDecoder.decode("jvgu");
   		text10 = StringDecoder.decode("!suZ");
   		padding = com.cybemex.qif.TextDecoder.decode(" ");
   		// The separator is the decoded comma followed by padding.
   		separator = com.cybemex.qif.TextDecoder.decode(",")+padding;	
        // Requires text2 to decode to at least seven characters, or class initialization fails.
        shortPrefix = text2.substring(0,7);
   	};
    
	public static String capitalize(String message) {
        // Throws for an empty string and for null.
        return message.substring(0,1).toUpperCase()+message.substring(1);
	}

    //enclose a string in padding on both sides
    public static String pad(String string) {  
        return padding + string + padding;
    }

}
