/*
 * Opens the destination for QIF output: it either wraps a given stream or creates a file in the
 * input file's folder, named from a base name and extension, and asks before replacing an existing
 * file. After any failure outputStream stays null and the input reader has been closed; callers
 * check that field before writing. It also holds static amount-parsing helpers.
 */
package com.cybemex.util;

import com.cybemex.files.LoggedFileSource;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class OutputWriter {
    public OutputStream outputStream;
    public File outputFile;
    public boolean inTestFolder = false;



    public static int parseAmount(String str) {
        return parseAmountScaled(str, 0);
    }


    /**
     * Strips "$", commas and asterisks. A value that matches the suffix pattern has its last
     * character turned into a multiplier and the rest parsed as a decimal, and the product is
     * truncated by the int cast. Anything else must be a plain integer: "$1,234" returns 1234,
     * while "1,234.50" becomes "1234.50", fails parseInt and returns 0.
     */
    private static int parseAmountScaled(String str, int scalingFactor) {
        String tmp = (str != null && str.length() >= 0) ? str.replaceAll("[$,\\*]", "").trim() : "";
        if (tmp.matches(AbbreviatedNumberFormat.suffixRegex)) {
            int scale = (int) AbbreviatedNumberFormat.multiplierFor(tmp.charAt(tmp.length() - 1));
            tmp = tmp.substring(0, tmp.length() - 1).trim();
            return (int) (NumberParser.parseDouble(tmp) * scale);
        }
        try {
            tmp = tmp.replaceAll("[$,\\*]", "");
            return Integer.parseInt(tmp);
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Leaves outputFile null.
     */
    public OutputWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputWriter(LoggedFileSource csvReader, String outBase,
                        String outExt, Container parentWindow, MessageLogger log,
                        boolean override, boolean unused) {
        File inputFile = csvReader.file;
        // A reader with no file behind it leaves both public fields null.
        if (inputFile == null) return;
        String outName = outBase.concat("." + outExt);
        outputFile = new File(inputFile.getParentFile(), outName);

        // Inputs under a "testfiles" path in an existing install directory are overwritten without
        // asking.
        inTestFolder = InstallLocation.installDirExists() && inputFile.toString().contains("testfiles");

        if (!override && !inTestFolder && outputFile.exists()) {
            JDialog.setDefaultLookAndFeelDecorated(true);
            // Any answer other than yes closes the reader and leaves the stream null.
            if (JOptionPane.showConfirmDialog(parentWindow,
                    "Are you sure you want to override " + outName + "?",
                    "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                csvReader.close();
                return;
            }
        }
        log.logStatus("Writing " + outputFile.getPath());
        try {
            outputFile.createNewFile();
            outputStream = new FileOutputStream(outputFile);
            outputFile.setLastModified(new Date().getTime());
        }
        catch (IOException e) {
            log.logInfo("ERROR - file could not be created: " + outputFile.getPath() + "\n");
            System.out.println("IOException: " + e.getMessage());
            // outputStream stays null, so convertFile returns null.
            csvReader.close();
        }
    }
}
