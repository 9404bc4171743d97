package com.cybemex.qif2csv;

import com.cybemex.converter.QifParser;
import com.cybemex.converter.QifWriter;
import com.cybemex.gui.ExportFileWriter;
import com.cybemex.gui.LogTextArea;
import com.cybemex.gui.MainWindow;
import com.cybemex.gui.ProgressPanel;
import com.cybemex.gui.ReportWorker;
import com.cybemex.gui.TrialWarning;
import com.cybemex.io.InputSource;

import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Turns one QIF input into CSV through a background worker.
 */
public final class Converter {

  private LogTextArea  log;
  private String title;
  private Container parent;
  private ReportWorker worker;

  Converter(final String title, final Container parent, final LogTextArea log) {
    this.title = title;
    this.log = log;
    this.parent = parent;
  }

  public final String convertPath(final String path, final boolean readUs, final boolean writeUs) {
    final File f = new File(path);
    if (f.exists()) {
      return convertFile(f, readUs, writeUs);
    }
    else {
      log.append("Input file " + path + " not found\n");
    }
    // Null means no output was made, so callers fall back to an error log name.
    return null;
  }

  /**
   * Read file as QIF and write CSV.
   *
   * @param inputFile QIF input file
   * @return input file path without its extension, or null if no output was created
   */
  public final String convertFile(
      final File inputFile,
      final boolean readUs,
      final boolean writeUs) {
    final InputSource in = new InputSource(inputFile, log);
    if (in.stream == null) {
      return null;
    }

    // Set up the output file
    final String inputName = inputFile.getName();
    // The extension is matched case insensitively, e.g. "Bank.QIF" gives stem "Bank" and output
    // "Bank.csv".
    final int extensionStart = inputName.toLowerCase().lastIndexOf(".qif");
    final String inputStem =
        extensionStart < 0 ? inputName : inputName.substring(0, extensionStart);
    final String outputName = inputStem + ".csv";

    // Open the output file.
    final ExportFileWriter ofh =
        new ExportFileWriter(in, outputName, parent, log,
          true);
    // Null stream means the output could not be opened; nothing is converted.
    if (ofh.stream == null) {
      return null;
    }

    // Do the conversion.
    writeCsv(in, ofh.stream, readUs, writeUs, parent);
    // Returned before the worker finishes; awaitResult waits for the CSV.
    return new File(inputFile.getParentFile(), inputStem).getPath();
  }

  /**
   * General purpose QIF to CSV conversion.
   * @param in input object
   * @param ostream destination
   */
  final void writeCsv
      (
      final InputSource in,
      final OutputStream ostream,
      final boolean readUs,
      final boolean writeUs,
      final Container parent) {

    // Warn only when read and write date orders differ.
    if (readUs ^ writeUs) {
      log.append("WARNING - Reading dates in " +
                 MainWindow.dateFormatName(readUs) +
                 " and writing dates in " +
                 MainWindow.dateFormatName(writeUs) +
                 ".\n");
    }
    else {
      log.append("Reading and writing dates in " +
                 MainWindow.dateFormatName(readUs) +
                 ".\n");
    }

    // Set up the input and output handlers.
    final QifWriter writer =
        new QifWriter(title, ostream, writeUs);
    final QifParser qifParser =
        new QifParser(in, title, readUs);

    worker =
        new ReportWorker(qifParser);
    // The panel starts the worker itself; this call returns at once.
    new ProgressPanel(parent, worker, writer, log,
          new TrialWarning (in, title, "csv", true, this.parent));
  }

  /**
   * Waits until the background conversion has written its output.
   */
  final void awaitResult() {
    if (worker == null) {
      return;
    }
    try {
      worker.get();
    }
    catch (InterruptedException | ExecutionException e) {
      log.append("Conversion failed: " + e.getMessage() + "\n");
    }
  }
}
