/*
 * Program entry point: applies the theme colours, then passes the arguments to the application.
 */
package com.cybemex.qif2csv;

import com.cybemex.ui.ThemeColors;

public class QIF2CSVMain {
       
    public static void main(String args[]) {
        ThemeColors.apply();
        new Qif2CsvApp(args);
    }

}
