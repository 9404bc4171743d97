/*
 * Starts the converter as a Swing application and runs its conversions. main sets the system look
 * and feel and builds one instance, which loads preferences, registers a shutdown hook and creates
 * the main window with itself as the action listener. With a command-line argument it runs one
 * conversion, either from an http URL into the log area or from a path. It then waits, saves the
 * log and exits. Without arguments, actionPerformed asks for a file and converts it. The prefs,
 * frame and last selection are shared with ShutdownHook, which saves them at exit.
 */
package com.cybemex.qif2csv;

import com.cybemex.converter.LogPanel;
import com.cybemex.converter.Prefs;
import com.cybemex.gui.MainWindow;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.gui.WindowFrame;
import com.cybemex.io.InputSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class QIF2CSVClass implements ActionListener {

  private JFileChooser fileChooser;
  WindowFrame mainFrame;
  private LogPanel panels;
  private MainWindow app;
  File selectedFile;
  /**
   * Stays null until a file is chosen in the dialog; ShutdownHook reads it at exit.
   */
  File selectedPath = null;
  Preferences prefs;
  /**
   * Used as given when prefs is null; otherwise reloaded from prefs at startup and before each
   * dialog conversion.
   */
  private boolean readDateFlag = true;
  private boolean writeDateFlag = true;

  private QIF2CSVClass(final String[] args) {

    prefs = Prefs.nodeFor("QIF2CSV");
    // The hook reads prefs, mainFrame, selectedPath and selectedFile from this instance when the
    // JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook(this), "Shutdown-thread"));
    app =
        new MainWindow(
            args,
            "QIF2CSV Converter Trial",
            "5.20",
            "QIF",
            false,
            true,
            true,
            null,
            prefs,
            this);
    // Kept in fields so both the argument path below and actionPerformed can reach them.
    panels = app.getStatusPanel();
    mainFrame = app.getFrame();
    fileChooser = app.getFileChooser();

    if (prefs != null) {
      readDateFlag = prefs.getBoolean(Prefs.readUsDatesKey, true);
      writeDateFlag = prefs.getBoolean(Prefs.writeUsDatesKey, true);
    }

    // Any argument means one conversion, a saved log, then System.exit(0), so the window is not
    // used interactively.
    if (args.length > 0) {
      String fileName = null;
      final Converter ch = new Converter(mainFrame.getTitle(), mainFrame, panels.resultArea);
      if (args[0].indexOf("http://") == 0) {    // URL ?
        final String urlString = args[0];
        final JTextArea logArea = panels.logArea;

        InputStream stream = null;
        URL url;
        try {
          url = new URL(urlString);
          stream = url.openStream();
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
          System.err.println("URL not valid");
        }
        catch (IOException e) {
          e.printStackTrace();
          System.err.println("Cannot open URL");
        }

        // CSV output goes into the log area rather than a file.
        final OutputStream csvStream = new TextAreaOutputStream(logArea);
        final InputSource in = new InputSource(stream, 0);
        ch.writeCsv (in, csvStream, true, true, null);
        // Waits for the converter so the flush and the log save below see its output.
        ch.awaitResult();
        try {
          csvStream.flush();
        }
        catch (IOException e) {
          System.out.println("IOException: " + e.getMessage());
          e.printStackTrace();
        }
      }
      else {  // not a web page

        fileName = ch.convertPath(args[0], readDateFlag, writeDateFlag);
        ch.awaitResult();
      }
      if (args.length > 1) {
        panels.resultArea.append("WARNING: Only one file name may be input./n  Additional argments will be ignored.");
      }
      // For a path, the log is named after convertPath's result plus .log; for example, data gives
      // data.log. The URL branch leaves fileName null, so the log file is named ERROR.
      app.saveLog(new File(fileName==null ? "ERROR" : fileName+".log"), true);
      System.exit(0);
    }

  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    // Cancelling does nothing; preferences are re-read on each approval, so date settings changed
    // since startup apply.
    if (fileChooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
      selectedFile = fileChooser.getSelectedFile();
      selectedPath = new File(selectedFile.getPath());
      if (prefs != null) readDateFlag = prefs.getBoolean(Prefs.readUsDatesKey, true);
      if (prefs != null) writeDateFlag = prefs.getBoolean(Prefs.writeUsDatesKey, true);
      // A new Converter is built for each selected file.
      new Converter(mainFrame.getTitle(), mainFrame, panels.resultArea)
          .convertFile(selectedFile, readDateFlag, writeDateFlag);
        app.setLogFile(selectedFile);
    }
  }

  public static void main(final String args[]) {
    try {
      // A failure is only printed, and startup continues with the default look and feel.
      UIManager.setLookAndFeel(
          UIManager.getSystemLookAndFeelClassName());
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
    new QIF2CSVClass(args);
  }
}
