package com.cybemex.pdf2csv;

import com.cybemex.statement.ExportSettings;
import com.cybemex.statement.PdfStatementProcessor;
import com.cybemex.files.ConversionOptions;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.ui.OutputFile;
import com.cybemex.ui.LogTextPane;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.ReadWorker;
import com.cybemex.gui.TrialWarning;
import com.cybemex.ui.ProgressPanel;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.util.LicenseChecker;
import com.cybemex.util.NumberParser;
import com.cybemex.util.SettingsStore;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

/**
 * Converts PDF statements into CSV files.
 */
public final class PdfConverter {
  private LogTextPane log;
  private String      title;
  private Container   parent;
  private SettingsStore settings;

  /**
   * Converter constructor.
   * @param title The application title to display in messages
   * @param parent The parent component
   * @param settings Persistent properties
   * @param log The text area to receive log messages
   */
  public PdfConverter(final String title, final Container parent, 
      SettingsStore settings, LogTextPane log) {
    this.title = title;
    this.log = log;
    this.parent = parent;
    this.settings = settings;
  }

  /**
   * Convert the file chosen in the main window.
   *
   * @param app The main window
   * @param file The selected File
   * @param chooseOutput Unused
   * @return The output file, or null if the conversion did not start
   */
  public final File convertFile(MainFrame app, final File file, boolean chooseOutput) {
    File output = null;
    boolean writeUsDates;
    ConversionOptions options = app.getOptions();
    
    // Starts from the read order and is replaced by the saved write order when settings exist.
    writeUsDates = options.readUsDates;
    if (settings != null) {
      writeUsDates = settings.getBoolean("writeusdates", true);
      // Saves the options chosen in the window so they are loaded again on the next start.
      options.saveTo(settings);
    }

    // Run with startNow false: the conversion runs in the background and the window stays usable.
    output = convertDocument(file, false, options, writeUsDates, app.getAccountName(), false);

    app.setFile(file);
    return output;
  }

  /***
   * Convert a single file, without a user interface.
   * @param path The path of the input file
   * @param options Conversion options
   * @param writeUsDates If true, write dates in US order
   * @param password The account name
   * @param startNow Unused; the conversion is always run at once.
   */
  public final File convertPath(final String path, final ConversionOptions options,
      final boolean writeUsDates, String password, final boolean startNow) {
    final File f = new File(path);
    // A missing file is reported in the log and gives null, the same result as a failed open.
    if (f.exists()) {
      return convertDocument(f, true, options, writeUsDates, password, true);
    } else {
      log.logInfo("Input file " + path + " not found\n");
    }
    return null;
  }

  /***
   * Convert a single file, without a user interface.
   * @param f The input file
   * @param background True for conversions started from the command line
   * @param options Conversion options
   * @param writeUsDates If true, write dates in US order
   * @param accountName The account name
   * @param startNow If true, run the conversion before returning.
   */
  public final File convertDocument(final File f, boolean background,
      ConversionOptions options,
      final boolean writeUsDates, String accountName,
      final boolean startNow) {
    // Open input PDF file
    final LoggedFileSource input = new LoggedFileSource(f, log);
    // A null stream means the input could not be opened; nothing is converted.
    if (input.stream == null) {
      return null;
    }

    // Create an output file import target
    final OutputFile output = new OutputFile(input, "csv", parent, log, background, true);
    // A null output stream means no target could be made for the CSV.
    if (output.stream == null) {
      return null;
    }

    // Copy any options given in the file name
    if (output.inTestFolder) {
      // Copied so the tokens below change only this conversion, not the options the caller holds.
      options = options.copy();
      // Use OCR if this is under the ocr folder
      options.forceOcr = false;
      // getParent is null for a bare file name, which would throw here.
      if (f.getParent().toLowerCase().endsWith("ocr")) {
        options.forceOcr = true;
      }
      // The base name is split on spaces and plus signs into option tokens, e.g. "bank eudates
      // p2-p5" gives day-first dates and pages 2 to 5.
      final String[] testOptionsString = output.getBaseName().toLowerCase().split("[ +]");
      for (final String s : testOptionsString) {
        if (s.equals("cc") || s.equals("ccard")) {
          options.accountType = "CCard";
        }
        // "savings?" is compared as plain text, so only a token ending in a question mark matches
        // it.
        if (s.equals("checking") || s.equals("checks") || s.equals("savings?")) {
          options.accountType = "Bank";
        }
        if (s.equals("invst")) {
          options.accountType = "Invst";
        }
        if (s.equals("eurodates") || s.equals("eudates")) {
          options.readUsDates = false;
        }
        if (s.equals("nosepdates")) {
          options.nosePdates = true;
        }
        if (s.equals("onecolumn") || s.equals("badcolumns")) {
          options.singleColumnCurrency = true;
        }
        if (s.equals("needalphas") || s.equals("numericpayee")) {
          options.requireAlphas = false;
        }
        if (s.equals("image")) {
          options.forceOcr = true;
        }
        if (s.equals("blur")) {
          options.blurRadius = 5;
        }
        if (s.matches("pagewidth\\d.*")) {
          // substring(9) drops "pagewidth", so "pagewidth8.5" gives 8.5.
          options.pageWidth = NumberParser.parseFloat(s.substring(9));
        }
        if (s.matches("spacing-?\\d.*")) {
          // substring(7) drops "spacing", keeping any minus sign: "spacing-2" gives -2.
          options.spacing = NumberParser.parseFloat(s.substring(7));
        }
        if (s.matches("y\\d\\d\\d\\d")) {
          // Four digits after "y", so "y2015" sets the year to 2015.
          options.yearOverride = LicenseChecker.parseCount(s.substring(1));
        }
        if (s.matches("p\\d+-p\\d+")) {
          // "p3-p7" gives first page 3 and, skipping "-p", last page 7.
          options.firstPage = LicenseChecker.parseCount(s.substring(1, s.indexOf("-")));
          options.lastPage = LicenseChecker.parseCount(s.substring(s.indexOf("-") + 2));
        }
        if (s.equals("pw")) {
          accountName = "pw";
        }
        if (s.equals("taxform")) {
          options.format = 1;
        }
        if (s.equals("p&l")) {
          options.format = 2;
        }
        if (s.equals("balancesheet")) {
          options.format = 3;
        }
      }
    }

    final String baseName = output.getBaseName();

    // XOR is true only when read and write orders differ, which is worth a warning.
    if (options.readUsDates ^ writeUsDates) {
      this.log.logInfo("WARNING - Reading dates in "
          + MainFrame.describeDateFormat(options.readUsDates)
          + " and writing dates in "
          + MainFrame.describeDateFormat(writeUsDates) + ".\n");
    } else {
      this.log.logInfo("Reading and writing dates in "
          + MainFrame.describeDateFormat(options.readUsDates)
          + ".\n");
    }

    final ExportSettings exportSettings = new ExportSettings(this.title, output.stream,
        writeUsDates, baseName, false, false, false);

    final PdfStatementProcessor converter = new
        PdfStatementProcessor(input, this.title, options, writeUsDates, null, accountName);
    final ReadWorker signal = new ReadWorker(converter);
    final ProgressPanel runner = new ProgressPanel(this.parent, signal,
        exportSettings, log, new TrialWarning(input, this.title, "csv", true, parent));

    // The runner has started the conversion; with startNow, wait until it has closed the CSV file.
    if (startNow) {
      runner.awaitResult();
    }
    return output.outputFile;
  }

  /**
   * Convert the document at a URL, writing the output into a text area.
   *
   * @param url The input URL.
   * @param textArea The text area that receives the output
   */
  public final void convertUrl(final String url, final JTextArea textArea) {
    InputStream input = null;
    try {
      final URL src = new URL(url);
      // On either failure input stays null and processing still goes on with it.
      input = src.openStream();
    } catch (final MalformedURLException e) {
      e.printStackTrace();
      System.err.println("URL not valid");
    } catch (final IOException e) {
      e.printStackTrace();
      System.err.println("Cannot open URL");
    }

    final OutputStream out = new TextAreaOutputStream(textArea);
    // Dates are always written in US order and the base name is fixed for URL output.
    final ExportSettings exportSettings = new ExportSettings(this.title, out, true, "Host", false, false, false);

    final PdfStatementProcessor server = new PdfStatementProcessor(new LoggedFileSource(
        input, 0L, this.log),
        this.title, new ConversionOptions(), true, null, "");
    server.createTransaction(exportSettings, null);
    try {
      // Flushed so buffered text reaches the text area.
      out.flush();
    } catch (final IOException e) {
      System.out.println("IOException: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
