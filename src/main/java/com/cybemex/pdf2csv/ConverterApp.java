/*
 * Builds the main window through MainFrame, loads saved conversion options and the date-order
 * setting, and registers itself as the Open-menu listener. If a first argument is given and it is
 * not "-console", the constructor converts it at once and then exits the process. That argument
 * may be a URL, a folder name ending in ".dir", or a single file path. Otherwise, actionPerformed
 * handles each Open action by creating a PdfConverter for the file the user picks.
 */
package com.cybemex.pdf2csv;

import com.cybemex.statement.AppPaths;
import com.cybemex.files.ConversionOptions;
import com.cybemex.files.OptionsListener;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.gui.ExtensionFileFilter;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.LogPanel;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * The main control for the PDF2CSV conversion program.
 *
 * Sets up the main window. When the first argument is a URL, a file name,
 * or a folder name with a ".dir" suffix (and not '-console'), it is converted
 * at once and the program exits.
 */
public final class ConverterApp implements ActionListener {
  private JFileChooser     fileChooser;
  private WindowFrame      window;
  private LogPanel         outputPanel;
  private MainFrame        app;
  private SettingsStore    settings;
  /**
   * Starts as true and is replaced by the saved "writeusdates" value; every batch conversion uses
   * it.
   */
  private boolean          writeUsDates = true;

  static { // Use the legacy merge sort in Arrays.sort
    // The property has to be set before the first sort runs; any failure to set it is ignored.
    try { System.setProperty("java.util.Arrays.useLegacyMergeSort", "true"); }
    catch (final Exception e) {}
  }
  
  public ConverterApp(String[] args) {
    settings = PreferenceHelper.nodeFor("pdf2csv");
    app = new MainFrame(
        args, 
        "pdf2csv Convert",
        "pdf2csv",
        Version.version,
        "pdf",
        "csv",
        false,
        true,
        true,
        null,
        settings,
        this);
    
    // The panel, frame and chooser come from MainFrame, so the batch path and the Open handler log
    // to the same panes.
    this.outputPanel = app.getResultPanel();
    this.window = app.getFrame();
    this.fileChooser = app.getFileChooser();
    try {
      // The catch also covers the case where the property is unset, leaving the default filter in
      // place.
      if (System.getProperty("qt.debug").equals("true")) {
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "pdf", "xml" }));
      }
    } catch (Exception e) {}

    ConversionOptions options = new ConversionOptions();
    final OptionsListener optionsListener = new OptionsListener();
    if (settings != null) {
      settings.getBoolean("readusdates", true);
      writeUsDates = settings.getBoolean("writeusdates", true);
      options.loadFrom(settings);
    }
    // Clears the account type after settings load, so a saved value is not carried into this run.
    options.accountType = "";
    app.attachOptions(options, optionsListener);
    // Captured before the folder loop may replace options, so the new ConversionOptions(debug)
    // keeps the debug flag.
    final boolean debug = options.debug;

    // Check if some file names are already passed in as arguments
    if (args.length > 0 && !args[0].equals("-console")) {
      OutputStream log = null;
      try {
        boolean writeUnitTestData = false;
        final PdfConverter converter = new PdfConverter(this.window.getTitle(),
            this.window, settings, outputPanel.logPane);

        if (args[0].matches("https?://.*")) {
          converter.convertUrl(args[0], outputPanel.detailArea);
        } else {
          if (args[0].toLowerCase().endsWith(".dir")) {
            // The folder name is passed with a ".dir" suffix
            final File f = new File(args[0].substring(0, args[0].length() - 4));
            final File[] files = f.listFiles();
            log = new FileOutputStream(f.getPath() + ".log");
            ArrayList<File> outputFiles = new ArrayList<File>();
            // listFiles returns null when the path is not a readable folder; then nothing is
            // converted and only the empty log is created.
            if (files != null) {
              for (int i = 0; i < files.length; i++) {
                final File input = files[i];
                if (input.isFile()) {
                  String path = input.getPath();
                  if (path.toLowerCase().endsWith(".pdf")) {
                    if (path.matches(".+\\\\Casey\\\\Dvlp\\\\Java\\\\\\S+\\\\testfiles.+")) {
                      writeUnitTestData = true;
                      outputPanel.logPane.setLineLimit(100);  
                      options = new ConversionOptions(debug);
                      System.out.println("*****  " + path);                   
                    }
                    // With startNow true, each document finishes before the next starts, so the
                    // log pane holds one file's text at a time.
                    File outputFile = converter.convertDocument(input, true, 
                        options, writeUsDates, app.getAccountName(), true);
                    outputFiles.add(outputFile);
                    System.out.println("------  Finished " + path);
                    outputPanel.logPane.logLine("Finished " + path + "\n");
                    outputPanel.logPane.clearLog();
                    // Appends this file's log text to the folder log, then empties the pane for
                    // the next file.
                    log.write(outputPanel.logPane.getText().getBytes());
                    outputPanel.logPane.setText("");
                  }
                }
              }
            }
            // Set only when at least one PDF path matched the pattern above.
            if (writeUnitTestData) {
              AppPaths.writeOutput(outputPanel.logPane, ".csv", outputFiles);
            }
          } else {
            File outputFile = converter.convertPath(args[0], options, writeUsDates, app.getAccountName(), true);
            app.saveLog(outputFile, true);
          }
        }
        // Check for more incoming filenames
        if (args.length > 1) {
          // Only args[0] is converted; later arguments only trigger this warning.
          outputPanel.logPane.logInfo("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
        }
      } catch (final Exception e) {
        // A failure ends the whole batch, and remaining files are skipped, but the finally block
        // and the exit still run.
        e.printStackTrace();
      } finally {
        if (log != null) {
          try {
            log.close();
          } catch (final IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Runs after every batch, whether it succeeded or failed, so in this mode the window never
      // stays open.
      System.exit(0);
    }
  }

  /**
   * Handles Open menu action by bringing up a file chooser.
   *
   * @param event The incoming action event
   */
  @Override
  public final void actionPerformed(final ActionEvent event) {
    // A new converter per action picks up the current window title and settings.
    final PdfConverter converter = new PdfConverter(
        this.window.getTitle(), this.window, settings, outputPanel.logPane);

    final JFileChooser chooser = this.app.getFileChooser();
    final int returnVal = chooser.showOpenDialog(this.window);
    if (returnVal == JFileChooser.APPROVE_OPTION || returnVal == 2) {
      converter.convertFile(this.app, chooser.getSelectedFile(), false);
    }
  }
}
