package com.cybemex.csv2qif;

import com.cybemex.common.ui.ConversionSummary;
import com.cybemex.common.ui.TransactionSource;
import com.cybemex.common.ui.ConversionTask;
import com.cybemex.common.ui.TextLog;
import com.cybemex.common.ui.ConverterWindow;
import com.cybemex.common.ui.TextAreaOutputStream;
import com.cybemex.common.CsvParser;
import com.cybemex.common.data.SavedOptions;
import com.cybemex.common.data.CsvReader;
import com.cybemex.common.QifWriter;
import com.cybemex.util.OutputWriter;
import com.cybemex.util.AppPreferences;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JTextArea;

/**
 * This class takes as input the data from a URL or a file and converts it to
 * a stream of QIF data written to a text area or to a file.
 */
public final class CsvConverter {
    private TextLog log;
    private String title;
    private Container parent;
    private AppPreferences settings;

    public CsvConverter(String title, Container parent, AppPreferences settings, TextLog log) {
        this.title = title;
        this.log = log;
        this.parent = parent;
        this.settings = settings;
    }

    /**
     * Command-line entry point. It returns null and logs a message when the path does not exist.
     * Overwriting is pre-approved because no one may be present to confirm.
     */
    public final File convertPath(String inPath, char csvTerminator,
                                  boolean readUsDates, boolean writeUsDates,
                                  boolean doQifAccountName, boolean switchSign,
                                  String append, String accountType, ArrayList files,
                                  String template) {
        File inFile = new File(inPath);
        if (inFile.exists()) {
            return convertFile(inFile, true, csvTerminator, readUsDates, writeUsDates,
                    doQifAccountName, switchSign,
                    append, accountType, files, template, false);
        }
        log.message("Input file " + inPath + " not found\n");
        return null;
    }

    public final File convertFile(File inFile, boolean overWriteOK, char csvTerminator,
                                  boolean readUsDates, boolean writeUsDates,
                                  boolean doQifAccountName, boolean switchSign,
                                  String accountName, String accountType, ArrayList files, String template, boolean wasPreviewed) {
        CsvReader csvReader = new CsvReader(inFile, log);
        if (csvReader.input == null) return null;
        String inFileName = inFile.getName();
        // Matching is case-insensitive, so "Bank.CSV" gives the base name "Bank". A name without
        // ".csv" gives -1, and the substring call then throws.
        int lastDot = inFileName.toLowerCase().lastIndexOf(".csv");
        String baseName = inFileName.substring(0, lastDot);
        OutputWriter writer = new OutputWriter(csvReader, baseName, "qif", parent, log, overWriteOK, false);
        // A null stream means overwriting was declined or the file could not be created. In both
        // cases the reader has already been closed.
        if (writer.outputStream == null) return null;
        convertStreams(csvReader, writer, accountName, accountType, baseName,
                csvTerminator, readUsDates, writeUsDates, doQifAccountName, switchSign, files, template, parent, wasPreviewed);
        return writer.outputFile;
    }

    /**
     * If opening fails, urlConnection stays null and is still handed to the reader.
     */
    final void convertUrl(String inURL, ArrayList files, JTextArea messageSink) {
        URL url = null;
        InputStream urlConnection = null;
        try {
            url = new URL(inURL);
            urlConnection = url.openStream();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            System.err.println("URL not valid");
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("Cannot open URL");
        }

        // The QIF output goes to the text area instead of a file.
        TextAreaOutputStream outputStream = new TextAreaOutputStream(messageSink);
        // URL input always uses fixed settings: comma separator, US dates for reading and writing,
        // account names on, and no sign switch.
        convertStreams(new CsvReader(urlConnection, 0L, log), new OutputWriter(outputStream),
                null, "New", "", ',', true, true, true, false, files, null, null, false);
        try {
            outputStream.flush();
        }
        catch (IOException e) {
        }
    }

    private void convertStreams(CsvReader csvReader, OutputWriter writer,
                                String accountName, String accountType, String baseName,
                                char csvTerminator, boolean readUsDates, boolean writeUsDates,
                                boolean doQifAccountName, boolean switchSign, ArrayList files,
                                String template, Container settingsPanel, boolean wasPreviewed) {

        // The XOR is true only when the input and output date formats differ.
        if (readUsDates ^ writeUsDates) {
            log.message("WARNING - Reading dates in " + ConverterWindow.dateFormatName(readUsDates)
                    + " and writing dates in " + ConverterWindow.dateFormatName(writeUsDates) + ".\n");
        } else {
            log.message("Reading and writing dates in " + ConverterWindow.dateFormatName(readUsDates) + ".\n");
        }

        QifWriter qifWriter = new QifWriter(title, writer.outputStream, writeUsDates, doQifAccountName,
                false, accountName, accountType, baseName, false, false);
        CsvParser csvParser = new CsvParser(csvReader, title, csvTerminator, readUsDates, switchSign, files, template,
                wasPreviewed ? null : new SavedOptions(settings));
        TransactionSource csvSource = new TransactionSource(csvParser);
        // The task is built with a summary tied to the same reader and output type.
        ConversionTask operation = new ConversionTask(settingsPanel, csvSource,
                qifWriter, log,
                new ConversionSummary(csvReader, title, "qif", true, parent));
    }
}
