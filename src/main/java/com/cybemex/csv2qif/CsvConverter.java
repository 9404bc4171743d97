/*
 * Converts CSV input from a local file or a URL into QIF. convertPath checks that the path exists
 * and delegates to convertFile, which opens a logged reader, derives a .qif output beside the
 * input and returns null if either side fails to open. convertUrl instead writes the QIF into a
 * text area. All of them end in convertStreams, which pairs a QifParser on the input with a
 * QifWriter on the output and hands both to a ProgressPanel; that panel is kept in a field so
 * awaitResult can block on the conversion most recently started by this instance.
 */
package com.cybemex.csv2qif;

import com.cybemex.gui.TrialWarning;
import com.cybemex.ui.ReadWorker;
import com.cybemex.ui.ProgressPanel;
import com.cybemex.ui.LogTextPane;
import com.cybemex.gui.MainFrame;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.statement.QifParser;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.qif.QifWriter;
import com.cybemex.util.OutputWriter;
import com.cybemex.util.SettingsStore;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JTextArea;

/**
 * This class takes as input the data from a URL or a file and converts it to
 * a stream of QIF data written to a text area or to a file.
 */
public final class CsvConverter {
    /**
     * The log shared with the reader, the output writer and the progress panel for status and
     * warnings.
     */
    private LogTextPane log;
    private String title;
    private Container parent;
    private SettingsStore settings;
    /**
     * Null until convertStreams runs, then replaced by each later conversion.
     */
    private ProgressPanel operation;

    public CsvConverter(String title, Container parent, SettingsStore settings, LogTextPane log) {
        this.title = title;
        this.log = log;
        this.parent = parent;
        this.settings = settings;
    }

    /**
     * Waits until the conversion last started here has closed its output.
     */
    final void awaitResult() {
        // Returns at once when no conversion has been started, for example after convertFile
        // returned early.
        if (operation != null) operation.awaitResult();
    }

    /**
     * Returns the output file, or null when the path does not exist or convertFile fails; the
     * append argument is passed on as the account name.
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
        log.logInfo("Input file " + inPath + " not found\n");
        return null;
    }

    /**
     * overWriteOK true skips the confirmation for an existing output. The work is handed to a
     * progress panel, so a caller that needs the finished file calls awaitResult first.
     */
    public final File convertFile(File inFile, boolean overWriteOK, char csvTerminator,
                                  boolean readUsDates, boolean writeUsDates,
                                  boolean doQifAccountName, boolean switchSign,
                                  String accountName, String accountType, ArrayList files, String template, boolean wasPreviewed) {
        LoggedFileSource csvReader = new LoggedFileSource(inFile, log);
        // The reader could not be opened, so no output file is created.
        if (csvReader.stream == null) return null;
        String inFileName = inFile.getName();
        // Matching is case-insensitive, so "Bank.CSV" gives the base name "Bank". A name without
        // ".csv" is kept whole.
        int lastDot = inFileName.toLowerCase().lastIndexOf(".csv");
        // Using the last occurrence, "a.csv.csv" gives the base name "a.csv".
        String baseName = lastDot < 0 ? inFileName : inFileName.substring(0, lastDot);
        OutputWriter writer = new OutputWriter(csvReader, baseName, "qif", parent, log, overWriteOK, false);
        // Either the user declined to replace the file or it could not be created; OutputWriter
        // has already closed the reader in both cases.
        if (writer.outputStream == null) return null;
        convertStreams(csvReader, writer, accountName, accountType, baseName,
                csvTerminator, readUsDates, writeUsDates, doQifAccountName, switchSign, files, template, parent, wasPreviewed);
        return writer.outputFile;
    }

    /**
     * If opening fails, urlStream stays null and is still handed to the reader.
     */
    final void convertUrl(String inURL, ArrayList files, JTextArea messageSink) {
        URL url = null;
        InputStream urlStream = null;
        try {
            url = new URL(inURL);
            urlStream = url.openStream();
        }
        catch (MalformedURLException e) {
            // Open failures are printed to standard error only, not to the log pane.
            e.printStackTrace();
            System.err.println("URL not valid");
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("Cannot open URL");
        }

        // The QIF output goes to the text area instead of a file.
        OutputStream outputStream = new TextAreaOutputStream(messageSink);
        // Fixed options: no account name, account type "New", empty base name, comma separator, US
        // dates read and written, account name output on, no sign switch, no template and no
        // dialog parent.
        convertStreams(new LoggedFileSource(urlStream, 0L, log), new OutputWriter(outputStream),
                null, "New", "", ',', true, true, true, false, files, null, null, false);
        // The text reaches the area once the conversion has written it.
        awaitResult();
        // A flush failure is ignored.
        try {
            outputStream.flush();
        }
        catch (IOException e) {
        }
    }

    private void convertStreams(LoggedFileSource csvReader, OutputWriter writer,
                                String accountName, String accountType, String baseName,
                                char csvTerminator, boolean readUsDates, boolean writeUsDates,
                                boolean doQifAccountName, boolean switchSign, ArrayList files,
                                String template, Container dialogParent, boolean wasPreviewed) {

        // The XOR is true only when the two formats differ, such as reading US dates and writing
        // the other format, which is logged as a warning.
        if (readUsDates ^ writeUsDates) {
            log.logInfo("WARNING - Reading dates in " + MainFrame.describeDateFormat(readUsDates)
                    + " and writing dates in " + MainFrame.describeDateFormat(writeUsDates) + ".\n");
        } else {
            log.logInfo("Reading and writing dates in " + MainFrame.describeDateFormat(readUsDates) + ".\n");
        }

        QifWriter qifWriter = new QifWriter(title, writer.outputStream, writeUsDates, doQifAccountName,
                false, accountName, accountType, baseName, false, false);
        // When the file was previewed, the parser receives null instead of the settings store.
        QifParser csvParser = new QifParser(csvReader, title, csvTerminator, readUsDates, switchSign, files, template,
                wasPreviewed ? null : settings);
        ReadWorker worker = new ReadWorker(csvParser);
        // Replaces any earlier panel, so awaitResult then waits only for this conversion.
        operation = new ProgressPanel(dialogParent, worker,
                qifWriter, log,
                new TrialWarning(csvReader, title, "qif", true, parent));
    }
}
