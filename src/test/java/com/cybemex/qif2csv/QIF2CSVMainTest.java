/*
 * Runs the QIF2CSV main class as a separate program on files in a temporary folder and checks the
 * CSV and log it leaves beside the input. It also drives the QIF parser and the progress panel
 * directly, to test charset reading and failure reporting. In the batch tests the file name is the
 * only argument and the exit code must be 0. ProgramRun.write puts the input in the folder,
 * ProgramRun.run starts the class there, and ProgramRun.read reads the outputs named like the
 * input with .csv and .log.
 */
package com.cybemex.qif2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.converter.Converter;
import com.cybemex.converter.OutputWriter;
import com.cybemex.converter.QifWriter;
import com.cybemex.gui.ProgressPanel;
import com.cybemex.gui.ReportWorker;
import com.cybemex.io.InputSource;
import com.cybemex.io.ProgressListener;
import com.cybemex.io.TextSink;
import com.cybemex.qif.QifParser;
import com.cybemex.ui.LogTextPane;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QIF2CSV 002: the newer window converts a file given on the command line and exits. */
class QIF2CSVMainTest {

  @Test
  void batchRunWritesCsvAndLogWithinTheTrialLimit(@TempDir File dir) throws Exception {
    // Starts from the bank QIF shared with QIF2CSVClassTest and appends ten one-line February
    // transactions; day 3, for example, adds "D02/3/2024", "T-3.00" and "PShop 3" ended by "^".
    StringBuilder qif = new StringBuilder(QIF2CSVClassTest.BANK);
    for (int day = 1; day <= 10; day++) {
      qif.append("D02/" + day + "/2024\nT-" + day + ".00\nPShop " + day + "\n^\n");
    }
    ProgramRun.write(dir, "bank.qif", qif.toString());
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.qif2csv.QIF2CSVMain", "bank.qif");
    // The program's captured output is the failure message, so a non-zero exit shows what it
    // printed.
    assertEquals(0, run.exitCode, run.output);
    String csv = ProgramRun.read(new File(dir, "bank.csv"));
    assertTrue(csv.contains("!Type:Memorized"), csv);
    // The expense keeps its minus sign, and the category Food follows the amount with empty fields
    // around it.
    assertTrue(csv.contains("1/15/2024,,Grocery Store,,-50.00,Food,,\n"), csv);
    // Splits are decomposed only when the setting is on; it is off at first.
    assertTrue(csv.contains("1/25/2024,,City Market,,-100.00,,,\n"), csv);
    // The input date "02/1/2024" comes out without the leading zero as "2/1/2024".
    assertTrue(csv.contains("2/1/2024,,Shop 1,,-1.00"), csv);
    // "Shop 10" is the last appended row, so its absence shows writing stopped before the end of
    // the input while earlier rows such as "Shop 1" were kept.
    assertFalse(csv.contains("Shop 10"), "trial run wrote past its limit:\n" + csv);
    String log = ProgramRun.read(new File(dir, "bank.log"));
    assertTrue(log.contains("Reading and writing dates in US date format."), log);
    assertTrue(log.contains("..Created"), log);
  }

  @Test
  void accountEntriesNameTheFollowingSectionAndAShortAutoSwitchListIsKept(@TempDir File dir)
      throws Exception {
    // A category list, one !Account block for Checking, a Bank section, then two AutoSwitch blocks
    // between !Option:AutoSwitch and !Clear:AutoSwitch; the second block holds two accounts.
    ProgramRun.write(dir, "accounts.qif", "!Type:Cat\nNFood\n^\n!Account\nNChecking\nTBank\n^\n"
        + "!Type:Bank\nD01/15/2024\nT-50.00\nPShop\n^\n"
        + "!Option:AutoSwitch\n!Account\nNSavings\nTBank\nDRainy day\n^\n!Clear:AutoSwitch\n"
        + "!Option:AutoSwitch\n!Account\nNHome\nTBank\nDMain\n^\nNVisa\nTCCard\nL1000.00\nDTravel\n^\n!Clear:AutoSwitch\n");
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.qif2csv.QIF2CSVMain", "accounts.qif");
    assertEquals(0, run.exitCode, run.output);
    String csv = ProgramRun.read(new File(dir, "accounts.csv"));
    // The single account entry before !Type:Bank is joined to that section header after a
    // semicolon rather than listed on its own.
    assertTrue(csv.contains("!Type:Bank;Checking\n"), csv);
    // AutoSwitch accounts are listed under !Type:Account as name, type, limit and description;
    // Savings has no L line, so its limit field is empty.
    assertTrue(csv.contains("!Type:Account\n") && csv.contains("\nSavings,Bank,,Rainy day\n"), csv);
    assertTrue(csv.contains("\nHome,Bank,,Main\nVisa,CCard,1000.00,Travel\n"), csv);
  }

  @Test
  void theGivenCharsetIsRead() {
    // The payee's é is encoded as one ISO-8859-1 byte, which on its own is not valid UTF-8, so
    // only reading with the given charset yields "Café".
    byte[] qif = "!Type:Bank\nD01/15/2024\nT-5.00\nPCaf\u00e9\n^\n".getBytes(StandardCharsets.ISO_8859_1);
    LogTextPane log = new LogTextPane();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The parser reads with "ISO-8859-1" and writes into a QifWriter over the byte array; no
    // progress listener is passed.
    new QifParser(new InputSource(new ByteArrayInputStream(qif), qif.length, log), "qif2csv Convert", true,
        "ISO-8859-1").getSplitRanges(new QifWriter("qif2csv Convert", out, true), null, log);
    assertTrue(out.toString().contains(",Caf\u00e9,"), out.toString());
  }

  @Test
  void aFailedConversionIsReportedInTheLog() throws Exception {
    LogTextPane log = new LogTextPane();
    // An anonymous Converter over an empty stream whose getSplitRanges throws at once, so the
    // conversion fails before any output.
    Converter broken = new Converter(new InputSource(new ByteArrayInputStream(new byte[0]), 0), "qif2csv Convert") {
      @Override
      public Integer[] getSplitRanges(OutputWriter ow, ProgressListener progress, TextSink sink) {
        throw new IllegalStateException("unreadable input");
      }
    };
    // The callback given to ProgressPanel counts the latch down; waiting on it for up to 30
    // seconds makes sure the log is read only after the worker has finished.
    CountDownLatch finished = new CountDownLatch(1);
    new ProgressPanel(null, new ReportWorker(broken),
        new QifWriter("qif2csv Convert", new ByteArrayOutputStream(), true), log, finished::countDown);
    assertTrue(finished.await(30, TimeUnit.SECONDS));
    // The logged line carries the exception's toString, class name and message together.
    assertTrue(log.getText().contains("Conversion failed: java.lang.IllegalStateException: unreadable input"),
        log.getText());
  }
}
