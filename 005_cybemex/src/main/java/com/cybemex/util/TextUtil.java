package com.cybemex.util;

import com.cybemex.common.StringDecoder;
import com.cybemex.common.ui.Decoder;

/**
 * The labels are decoded once, when the class loads. Field order matters because later fields use
 * earlier ones.
 */
public final class TextUtil {

    public static final String labelOne = StringDecoder.decode("gb");
    public static final String labelTwo = StringDecoder.decode("yvprafrq");
    public static final String labelThree = StringDecoder.decode("hagvy");

    static {
        // The decoded results here are discarded.
        StringDecoder.decode("hc");
        StringDecoder.decode("pbcvrf");
    }

    public static final String labelFour = StringDecoder.decode("hfre");
    public static final String labelFive = StringDecoder.decode("inyvq");

    static {
        StringDecoder.decode("sbe");
    }

    public static final String labelSix = StringDecoder.decode("gevny");
    public static final String labelSeven = StringDecoder.decode("rkcverq");
    public static final String labelEight = StringDecoder.decode("rkcerff");
    public static final String labelNine = StringDecoder.decode("jvgu");
    public static final String labelTen = Decoder.decode("!suZ");
    public static final String space = StringDecoder.decode(" ");
    public static final String listSeparator = StringDecoder.decode(",") + space;
    /**
     * Takes the first 7 characters of labelTwo. Class initialization fails if that label is
     * shorter.
     */
    public static final String shortLabel = labelTwo.substring(0, 7);

    public static String capitalize(String value) {
        // For example, "abc" becomes "Abc". An empty string throws
        // StringIndexOutOfBoundsException.
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    public static String padWithSpaces(String value) {
        // Surrounds the value with the decoded space on both sides.
        return space + value + space;
    }
}
