/*
 * Feeds QIF text through QifParser into a QifWriter held in memory, then checks the CSV text and
 * the log messages. The tests cover the order in which dates are read and written, split lines
 * appended to their transaction's row, the stop after ten transactions under a trial title, read
 * and write failures ending the run, and account list fields.
 */
package com.cybemex.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.io.InputSource;
import com.cybemex.io.TextSink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The rules the QIF to CSV job rests on: date order, splits, the trial stop. */
class QifParserTest {

  /**
   * Gathers appended text so tests can search the log; getLineCount returns the number of
   * characters, not lines.
   */
  static final class Log implements TextSink {
    final StringBuilder text = new StringBuilder();
    public void append(String s) { text.append(s); }
    public void setCaretPosition(int end) { }
    public int getLineCount() { return text.length(); }
  }

  /**
   * Wraps the QIF string as an InputSource, runs getSplitRanges with null as its second argument
   * and returns the written CSV decoded as UTF-8. readUs chooses the input date order and writeUs
   * the output order.
   */
  static String convert(String qif, String title, boolean readUs, boolean writeUs, Log log) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputSource in = new InputSource(new ByteArrayInputStream(qif.getBytes(StandardCharsets.UTF_8)), 0);
    new QifParser(in, title, readUs).getSplitRanges(new QifWriter(title, out, writeUs), null, log);
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void europeanDatesAreReadDayFirstAndWrittenInTheChosenOrder() {
    // Read day first, D05/03/2024 is 5 March, written US-style as 3/5/2024 or left as 5/3/2024
    // otherwise. Read US-style, it is May 3, written 5/3/2024.
    String qif = "!Type:Bank\nD05/03/2024\nT-1.00\nPShop\n^\n";
    assertTrue(convert(qif, "QIF2CSV Converter Trial", false, true, new Log()).contains("3/5/2024,"));
    assertTrue(convert(qif, "QIF2CSV Converter Trial", false, false, new Log()).contains("5/3/2024,"));
    assertTrue(convert(qif, "QIF2CSV Converter Trial", true, true, new Log()).contains("5/3/2024,"));
  }

  @Test
  void invalidDatesAreCountedInTheLog() {
    Log log = new Log();
    // Months 13 and 14 are invalid when dates are read US-style, so the log must report two.
    convert("!Type:Bank\nD13/13/2024\nT-1.00\n^\nD14/14/2024\nT-1.00\n^\n", "QIF2CSV Converter Trial",
        true, true, log);
    assertTrue(log.text.toString().contains("Found 2 invalid dates"), log.text.toString());
  }

  @Test
  void splitLinesFollowTheTransaction() {
    String csv = convert("!Type:Bank\nD01/25/2024\nT-100.00\nPMarket\nSFood\n$-60.00\nEFruit\n"
        + "SHome\n$-40.00\n^\n", "QIF2CSV Converter Trial", true, true, new Log());
    // Each split's category, memo and amount follow the transaction fields: Food, Fruit, -60.00,
    // then Home, an empty memo and -40.00.
    assertTrue(csv.contains("1/25/2024,,Market,,-100.00,,,,Food,Fruit,-60.00,Home,,-40.00"), csv);
  }

  @Test
  void trialStopsAfterTenTransactionsButLicensedTitleDoesNot() {
    StringBuilder qif = new StringBuilder("!Type:Bank\n");
    // Builds 15 transactions dated 1/1 to 1/15/2024, with amounts -1.00 to -15.00 and payees P1 to
    // P15.
    for (int i = 1; i <= 15; i++) qif.append("D01/").append(i).append("/2024\nT-").append(i).append(".00\nPP").append(i).append("\n^\n");
    String trial = convert(qif.toString(), "QIF2CSV Converter Trial", true, true, new Log());
    String licensed = convert(qif.toString(), "QIF2CSV Converter licensed to Somebody", true, true, new Log());
    // The trial title yields 11 dated rows, while a title naming a licensee keeps all 15.
    assertEquals(11, rows(trial));
    assertEquals(15, rows(licensed));
  }

  @Test
  void readAndWriteErrorsEndTheConversion() {
    String title = "QIF2CSV Converter Trial";
    InputStream unreadable = new InputStream() {
      public int read() throws IOException { throw new IOException("Input/output error"); }
    };
    InputSource bad = new InputSource(unreadable, 0);
    // Every read of this input fails, so the conversion must end; the preemptive 20-second timeout
    // fails the test if getSplitRanges keeps running.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new QifParser(bad, title, true)
        .getSplitRanges(new QifWriter(title, new ByteArrayOutputStream(), true), null, new Log()));

    OutputStream full = new OutputStream() {
      public void write(int b) throws IOException { throw new IOException("No space left on device"); }
    };
    // A memo longer than the output buffer reaches the stream at once.
    String qif = "!Type:Bank\nD01/02/2024\nT-1.00\nPShop\nM" + "x".repeat(10_000) + "\n^\n";
    InputSource in = new InputSource(new ByteArrayInputStream(qif.getBytes(StandardCharsets.UTF_8)), 0);
    // A failed write has to surface from getSplitRanges as an UncheckedIOException.
    assertThrows(UncheckedIOException.class, () -> new QifParser(in, title, true)
        .getSplitRanges(new QifWriter(title, full, true), null, new Log()));
  }

  @Test
  void theFirstAccountOfAListKeepsItsOwnDescriptionAndLimit() {
    // A category list comes first, then an account list between the AutoSwitch markers. Each
    // account's row holds name, type, limit and description: Checking has an empty limit, and Visa
    // has 1000.00.
    String csv = convert("!Type:Cat\nNFood\nE\n^\n!Option:AutoSwitch\n!Account\nNChecking\nTBank\nDMain\n^\n"
        + "NVisa\nTCCard\nDTravel\nL1000.00\n^\n!Clear:AutoSwitch\n", "QIF2CSV Converter Trial", true, true, new Log());
    assertTrue(csv.contains("Checking,Bank,,Main\nVisa,CCard,1000.00,Travel\n"), csv);
  }

  /**
   * Counts only the lines that start with a month/day/2024 date and a comma, so the header and any
   * other lines are skipped.
   */
  static int rows(String csv) {
    int n = 0;
    for (String line : csv.split("\n")) if (line.matches("\\d+/\\d+/2024,.*")) n++;
    return n;
  }
}
