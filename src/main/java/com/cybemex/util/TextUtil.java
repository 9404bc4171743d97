/*
 * Holds string constants passed through StringCodec.decode, which returns its argument unchanged,
 * so each constant equals its literal. It also has two small text helpers.
 */
package com.cybemex.util;

import com.cybemex.statement.StringCodec;

public final class TextUtil {

    public static final String labelOne = StringCodec.decode("gb");
    public static final String labelTwo = StringCodec.decode("yvprafrq");
    public static final String labelThree = StringCodec.decode("hagvy");

    static {
        StringCodec.decode("hc");
        StringCodec.decode("pbcvrf");
    }

    public static final String labelFour = StringCodec.decode("hfre");
    public static final String labelFive = StringCodec.decode("inyvq");

    static {
        StringCodec.decode("sbe");
    }

    public static final String labelSix = StringCodec.decode("gevny");
    public static final String labelSeven = StringCodec.decode("rkcverq");
    public static final String labelEight = StringCodec.decode("rkcerff");
    public static final String labelNine = StringCodec.decode("jvgu");
    public static final String labelTen = StringCodec.decode("!suZ");
    public static final String space = StringCodec.decode(" ");
    /**
     * The comma followed by the space constant gives ", ".
     */
    public static final String listSeparator = StringCodec.decode(",") + space;
    /**
     * Takes the first seven characters of labelTwo, whose literal has eight, so the substring
     * stays in range.
     */
    public static final String shortLabel = labelTwo.substring(0, 7);

    /**
     * Upper-cases only the first character. An empty string makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String capitalize(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Puts one space on each side of the value, e.g. "x" gives " x ".
     */
    public static String padWithSpaces(String value) {
        return space + value + space;
    }
}
