/*
 * Runs QifImporter straight into a ConversionSettings that writes OFX to memory, checking the CSV
 * rules: header detection, the statement kind, date order, sign switching, investment actions,
 * templates, the trial limit and read errors. convert() passes one list of securities to both
 * objects, and its Log collects every message for the asserts.
 */
package com.cybemex.qif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.io.InputSource;
import com.cybemex.text.TextSink;
import com.cybemex.ui.CsvTableModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The rules the CSV to OFX job rests on: header guessing, dates, signs, investments, the trial stop. */
class QifImporterTest {

  static final String TITLE = "CSV2OFX Converter Trial";

  /**
   * Keeps all appended text. getLineCount returns the length of that text, and caret moves are
   * ignored.
   */
  static final class Log implements TextSink {
    final StringBuilder text = new StringBuilder();
    boolean autoScroll = true;
    public void append(String s) { text.append(s); }
    public int getLineCount() { return text.length(); }
    public void setCaretPosition(int p) { }
    public void setAutoScroll(boolean b) { autoScroll = b; }
    public boolean isAutoScroll() { return autoScroll; }
  }

  /**
   * The importer and the settings share the securities list. The type argument picks the statement
   * kind, "" leaves it to the header, and a null template keeps the CSV's own header.
   */
  static String convert(String csv, String type, boolean usDates, boolean switchSigns, String template, Log log) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputSource in = new InputSource(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), 0);
    ArrayList securities = new ArrayList();
    ConversionSettings ofx = new ConversionSettings(TITLE, out, type, "", "", "", "acct", "ofx", securities);
    new QifImporter(in, TITLE, usDates, switchSigns, securities, template).parseRecord(ofx, null, log);
    return out.toString(StandardCharsets.UTF_8);
  }

  /**
   * No type, month-first dates, signs as given and no template.
   */
  static String convert(String csv) {
    return convert(csv, "", true, false, null, new Log());
  }

  @Test
  void headerNamesOrTheChosenTypePickTheStatement() {
    // A plain Date,Description,Amount header gives a card statement.
    assertTrue(convert("Date,Description,Amount\n01/15/2024,Shop,-5.00\n").contains("<CREDITCARDMSGSRSV1>"));
    // A check-number column gives a bank statement, and 50.00 in the Withdrawal column is written
    // as -50.00.
    String bank = convert("Date,Check No,Description,Withdrawal,Deposit\n01/15/2024,101,Shop,50.00,\n");
    assertTrue(bank.contains("<BANKMSGSRSV1>") && bank.contains("<TRNAMT>-50.00"), bank);
    assertTrue(convert("Date,Description,Amount\n01/15/2024,Shop,-5.00\n", "Bank", true, false, null, new Log())
        .contains("<BANKMSGSRSV1>"));
    Log log = new Log();
    // With no header row the log says so, yet the rows are still converted, the second one
    // included.
    String none = convert("01/15/2024,Shop,-5.00\n01/16/2024,Cafe,-3.00\n", "", true, false, null, log);
    assertTrue(log.text.toString().contains("No account header found"), log.text.toString());
    assertTrue(none.contains("<NAME>Cafe"), none);
  }

  @Test
  void datesAreReadInTheChosenOrder() {
    // Month-first reading makes 05/03 May 3. The ISO date and "Mar 7, 2024" read the same either
    // way, while day-first makes 05/03 March 5.
    String csv = "Date,Description,Amount\n05/03/2024,A,-1.00\n2024-03-06,B,-1.00\n\"Mar 7, 2024\",C,-1.00\n";
    String us = convert(csv);
    assertTrue(us.contains("<DTPOSTED>20240503") && us.contains("<DTPOSTED>20240306")
        && us.contains("<DTPOSTED>20240307"), us);
    assertTrue(convert(csv, "", false, false, null, new Log()).contains("<DTPOSTED>20240305"));
    Log log = new Log();
    // Neither 13/45 nor 31/31 is a valid month-first date, so the log counts two invalid dates.
    convert("Date,Description,Amount\n13/45/2024,A,-1.00\n31/31/2024,B,-1.00\n", "", true, false, null, log);
    assertTrue(log.text.toString().contains("Found 2 invalid dates"), log.text.toString());
  }

  @Test
  void signsSwitchUnlessTheTypeSaysDebit() {
    // With switchSigns the untyped -7.00 becomes 7.00, while the row typed Debit stays at -50.00
    // both ways.
    String csv = "Date,Type,Description,Amount\n01/15/2024,Debit,Shop,50.00\n01/16/2024,,Refund,-7.00\n";
    String normal = convert(csv);
    assertTrue(normal.contains("<TRNAMT>-50.00") && normal.contains("<TRNAMT>-7.00"), normal);
    String switched = convert(csv, "", true, true, null, new Log());
    assertTrue(switched.contains("<TRNAMT>-50.00") && switched.contains("<TRNAMT>7.00"), switched);
  }

  @Test
  void investmentActionsBecomeOfxTransactionsAndSecurities() {
    // Buy 1500.00 is written as TOTAL -1500.00 and the sale as UNITS -5.0. ReinvDiv gives REINVEST
    // with income type DIV. The row with no action, 3.00 and memo "Account fee" becomes a bank
    // transaction named MiscExp.
    String ofx = convert("Date,Action,Security,Shares,Price,Amount,Memo\n"
        + "01/10/2024,Buy,IBM,10,150.00,1500.00,\n"
        + "02/15/2024,Sold,IBM,5,160.00,800.00,\n"
        + "03/01/2024,Dividend,IBM,,,12.50,\n"
        + "03/05/2024,ReinvDiv,IBM,0.1,125.00,12.50,\n"
        + "03/10/2024,,,,,3.00,Account fee\n");
    assertTrue(ofx.contains("<INVSTMTMSGSRSV1>"), ofx);
    assertTrue(ofx.contains("<BUYSTOCK>") && ofx.contains("<UNITS>10.0") && ofx.contains("<TOTAL>-1500.00"), ofx);
    assertTrue(ofx.contains("<SELLSTOCK>") && ofx.contains("<UNITS>-5.0"), ofx);
    assertTrue(ofx.contains("<INCOMETYPE>DIV") && ofx.contains("<REINVEST>"), ofx);
    assertTrue(ofx.contains("<INVBANKTRAN>") && ofx.contains("<NAME>MiscExp\r\n\t\t\t\t\t\t\t<MEMO>Account fee"), ofx);
    assertTrue(ofx.contains("<SECLIST>") && ofx.contains("<SECNAME>IBM"), ofx);
  }

  @Test
  void previewTemplateNamesTheColumns() {
    String csv = "When,Who,How much\n3/1/2024,Coffee Bar,-4.50\n";
    // The template comes from a model reading a recognisable header. It maps columns by position,
    // so it names the When, Who and How much columns of the converted CSV.
    CsvTableModel model = new CsvTableModel("CSV2OFX", null,
        new ByteArrayInputStream("Date,Payee,Amount\n3/1/2024,Coffee Bar,-4.50\n".getBytes()), null, 0);
    String template = model.getMappingString();
    assertEquals("Bank,Date,Payee,Amount", template);
    String ofx = convert(csv, "", true, false, template, new Log());
    assertTrue(ofx.contains("<BANKMSGSRSV1>") && ofx.contains("<TRNAMT>-4.50") && ofx.contains("<NAME>Coffee Bar"), ofx);
  }

  @Test
  void trialWritesTenTransactions() {
    StringBuilder csv = new StringBuilder("Date,Description,Amount\n");
    // Fifteen rows of -1.00. Only Shop 1 to Shop 10 may be written.
    for (int i = 1; i <= 15; i++) csv.append("01/").append(i).append("/2024,Shop ").append(i).append(",-1.00\n");
    String ofx = convert(csv.toString());
    assertEquals(10, ofx.split("<STMTTRN>").length - 1, ofx);
    assertTrue(ofx.contains("<NAME>Shop 10") && !ofx.contains("<NAME>Shop 11"), ofx);
  }

  @Test
  void longDatesTypeLinesAndEmptySplitAmounts() {
    // Full and "Sept" month names, a "!Type:Bank " line with a trailing space, and a split cell
    // holding only "$" must not stop the amounts being read.
    String ofx = convert("Date,Description,Amount\n\"January 15, 2024\",Shop,-5.00\n\"Sept 16, 2024\",Cafe,-3.00\n");
    assertTrue(ofx.contains("<DTPOSTED>20240115") && ofx.contains("<DTPOSTED>20240916"), ofx);
    assertTrue(convert("!Type:Bank \nDate,Description,Amount\n01/15/2024,Shop,-5.00\n").contains("<TRNAMT>-5.00"));
    assertTrue(convert("Date,Description,Amount,split<Food>\n01/15/2024,Shop,-5.00,$\n").contains("<TRNAMT>-5.00"));
  }

  @Test
  void marginInterestReinvestedInterestAndSecurityLists() {
    Log log = new Log();
    // Margin and reinvested interest rows are followed by a blank line and a Symbol,Name,Type
    // section. That section gives IBM its full name, which the log reports as a created security.
    String ofx = convert("Date,Action,Security,Shares,Price,Amount,Memo\n01/10/2024,Buy,IBM,10,150.00,1500.00,\n"
        + "03/05/2024,Interest,IBM,0.1,120.00,12.00,Reinvested\n03/12/2024,Margin,,,,4.00,\n\n"
        + "Symbol,Name,Type\nIBM,International Business Machines,Stock\n", "", true, false, null, log);
    assertTrue(ofx.contains("<REINVEST>") && ofx.contains("<INCOMETYPE>INTEREST") && ofx.contains("<UNITS>0.1"), ofx);
    assertTrue(ofx.contains("<MARGININTEREST>") && ofx.contains("<TOTAL>4.00"), ofx);
    assertTrue(log.text.toString().contains("Created security International Business Machines"), log.text.toString());
  }

  @Test
  void aReadErrorEndsTheImportAndIsLogged() {
    // The stream yields the header and one row and then throws. The import must end within 20
    // seconds, log the error, and keep the row it read before the failure.
    InputStream broken = new SequenceInputStream(new ByteArrayInputStream("Date,Description,Amount\n01/15/2024,Shop,-5.00\n".getBytes()),
        new InputStream() { public int read() throws IOException { throw new IOException("Input/output error"); } });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ConversionSettings ofx = new ConversionSettings(TITLE, out, "", "", "", "", "acct", "ofx", new ArrayList());
    Log log = new Log();
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new QifImporter(new InputSource(broken, 0), TITLE, true, false,
        new ArrayList(), null).parseRecord(ofx, null, log));
    assertTrue(log.text.toString().contains("ERROR reading the file: Input/output error"), log.text.toString());
    assertTrue(out.toString().contains("<NAME>Shop"), out.toString());
  }
}
