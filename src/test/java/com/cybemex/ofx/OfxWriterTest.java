package com.cybemex.ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.ProfileSettings;
import com.cybemex.statement.QifParser;
import com.cybemex.ui.LogTextPane;
import com.cybemex.util.DateValue;
import com.cybemex.util.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** OfxWriter's rules, fed by the CSV reader as CSV2OFX joins them. */
class OfxWriterTest {

  static final LogTextPane log = new LogTextPane();

  /** The account info as Settings stores it. */
  static ProfileSettings account(String fid, String bankId, String accountId) {
    Map<String, String> stored = Map.of("FID", fid, "BankID", bankId, "AccountID", accountId);
    SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(SettingsStore.class.getClassLoader(),
        new Class[] { SettingsStore.class },
        (proxy, method, args) -> method.getName().equals("getString") ? stored.getOrDefault(args[0], (String) args[1]) : args[1]);
    ProfileSettings account = new ProfileSettings("OFX");
    account.load(settings);
    return account;
  }

  /** Reads the CSV as CSV2OFX does (unlicensed title, no template) and returns the OFX. */
  static String ofx(String csv, boolean readUsDates, String format, ProfileSettings account, boolean splits) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
    LoggedFileSource source = new LoggedFileSource(new ByteArrayInputStream(bytes), bytes.length, log);
    ArrayList securities = new ArrayList();
    OfxWriter writer = new OfxWriter("csv2ofx Convert", out, account, "bank", format, securities, splits, 0.0, false, false);
    new QifParser(source, "csv2ofx Convert", ',', readUsDates, false, securities, null, null).createTransaction(writer, null);
    return out.toString(StandardCharsets.UTF_8);
  }

  static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  static final String BANK = "Date,Check Number,Description,Amount\n01/15/2024,101,Grocery,-50.00\n01/20/2024,,Employer,1200.00\n";

  static final String INVESTMENTS = "Date,Action,Symbol,Description,Quantity,Price,Commission,Amount\n"
      + "01/15/2024,Buy,AAPL,Apple Inc,10,150.00,5.00,-1505.00\n"
      + "02/01/2024,Sell,MSFT,Microsoft Corp,5,400.00,5.00,1995.00\n"
      + "03/01/2024,Interest,,Cash interest,,,,2.10\n";

  @Test
  void bankCardAndInvestmentStatements() {
    // Check-number wording makes a bank statement with the account info from Settings.
    String bank = ofx(BANK, true, "ofx", account("10898", "021000021", "987654321"), false);
    assertTrue(bank.startsWith("OFXHEADER:100\r\nDATA:OFXSGML\r\nVERSION:102\r\n"), bank);
    for (String part : new String[] { "<FID>10898\r\n", "<BANKMSGSRSV1>", "<CURDEF>USD", "<BANKID>021000021\r\n", "<ACCTID>987654321\r\n",
        "<ACCTTYPE>CHECKING", "<CHECKNUM>101\r\n", "<TRNTYPE>DEBIT\r\n", "<TRNTYPE>CREDIT\r\n", "<BALAMT>1150.00\r\n" })
      assertTrue(bank.contains(part), part + " in\n" + bank);
    assertEquals(2, count(bank, "<STMTTRN>"));
    assertTrue(bank.trim().endsWith("</OFX>"), bank);
    // Reference-number wording makes a card statement: no bank id, no check numbers; a missing
    // account number gets the placeholder, and no FID element is written without an FID.
    String card = ofx("Date,Reference Number,Merchant,Amount\n03/01/2024,REF1234567,Coffee,-4.50\n",
        true, "ofx", account("", "", ""), false);
    assertTrue(card.contains("<CREDITCARDMSGSRSV1>") && card.contains("<CCACCTFROM>\r\n\t\t\t\t\t<ACCTID>1234567890\r\n"), card);
    assertFalse(card.contains("<BANKID>") || card.contains("<CHECKNUM>") || card.contains("<FID>"), card);
    // Quantity and price columns make an investment statement and a security list.
    String invest = ofx(INVESTMENTS, true, "ofx", account("10898", "", "55501"), false);
    for (String part : new String[] { "<INVSTMTMSGSRSV1>", "<INVACCTFROM>", "<BUYSTOCK>", "<TOTAL>-1505.00\r\n", "<SELLSTOCK>",
        "<UNITS>-5.0\r\n", "<COMMISSION>5.00\r\n", "<INVBANKTRAN>", "<TRNAMT>2.10\r\n", "<SECLISTMSGSRSV1>", "<SECNAME>Apple Inc\r\n",
        "<TICKER>MSFT\r\n", "<UNIQUEID>OTHER:AAPL\r\n" })
      assertTrue(invest.contains(part), part + " in\n" + invest);
    // QuickBooks takes no investment statement: the account becomes a bank statement. A missing
    // FID gets the default for the account kind, also as INTU.BID.
    String qbo = ofx(INVESTMENTS, true, "qbo", account("", "", "55501"), false);
    assertTrue(qbo.contains("<BANKMSGSRSV1>") && !qbo.contains("<INVSTMTRS>"), qbo);
    assertTrue(qbo.contains("<FID>09999\r\n") && qbo.contains("<INTU.BID>09999\r\n"), qbo);
    assertTrue(ofx(BANK, true, "qbo", account("", "", ""), false).contains("<FID>02430\r\n"));
    // Rows without a symbol keep the security their description names.
    String named = ofx("Date,Action,Symbol,Description,Quantity,Price,Commission,Amount\n01/15/2024,Buy,,Apple Inc,10,150.00,5.00,-1505.00\n"
        + "02/01/2024,Buy,,Microsoft Corp,5,400.00,5.00,-2005.00\n", true, "ofx", account("10898", "", "55501"), false);
    assertTrue(named.contains("<SECNAME>Apple Inc\r\n") && named.contains("<SECNAME>Microsoft Corp\r\n"), named);
    // A split ratio becomes a fraction of its decimal digits, however many there are.
    String split = ofx("Date,Action,Symbol,Description,Quantity,Price,Commission,Amount\n03/01/2024,StkSplit,AAPL,Apple Inc,1.33333333333,,,0\n",
        true, "ofx", account("10898", "", "55501"), false);
    assertTrue(split.contains("<NUMERATOR>133333333333\r\n") && split.contains("<DENOMINATOR>100000000000\r\n"), split);
    // Two accounts share one OFX root and sign-on, and each statement closes before the root.
    String two = ofx("!Type:Bank Checking\n" + BANK + "\n!Type:CCard Visa\nDate,Description,Amount\n01/20/2024,Coffee,-4.50\n",
        true, "ofx", account("", "", ""), false);
    assertEquals(1, count(two, "<OFX>"), two);
    assertEquals(1, count(two, "<SIGNONMSGSRSV1>"), two);
    assertTrue(two.matches("(?s).*</BANKMSGSRSV1>\\s*<CREDITCARDMSGSRSV1>.*</CREDITCARDMSGSRSV1>\\s*</OFX>\\s*"), two);
  }

  @Test
  void textIsWrittenInTheCharsetTheHeaderDeclares() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OfxWriter writer = new OfxWriter("csv2ofx Convert", out, account("", "", ""), "bank", "ofx", new ArrayList(), false, 0.0, false, false);
    writer.startAccount("Bank", "bank", null, null, null, null, log);
    writer.startSection("Bank", log);
    writer.writeBankTransaction(new DateValue(1, 15, 2024), null, null, "Caf\u00e9 M\u00fcller", "", "", "", "", "", -50.0, false);
    writer.finish(log);
    String ofx = out.toString("windows-1252");
    assertTrue(ofx.contains("CHARSET:1252\r\n") && ofx.contains("<NAME>Caf\u00e9 M\u00fcller\r\n"), ofx);
  }

  @Test
  void fitIdsAndDates() {
    String csv = "Date,Transaction ID,Payee,Amount\n05/03/2024,X1,Shop,-10.00\n05/03/2024,,Shop,-10.00\n"
        + "01/02/2024,AB-12 345,Salary,100.00\n";
    // Day-first dates, as Settings can ask for.
    String ofx = ofx(csv, false, "ofx", account("", "", ""), false);
    // Without a usable id the FITID is built from date, row index and amount (M for negative),
    // so equal rows still differ; a longer id is kept without its punctuation.
    assertTrue(ofx.contains("<DTPOSTED>20240305\r\n"), ofx);
    assertTrue(ofx.contains("<FITID>T2024030500001000M\r\n") && ofx.contains("<FITID>T2024030500011000M\r\n"), ofx);
    assertTrue(ofx.contains("<FITID>TAB12345\r\n"), ofx);
    // Equal cash rows of an investment statement differ by their index too.
    String cash = ofx("Date,Action,Symbol,Description,Quantity,Price,Commission,Amount\n03/01/2024,Interest,,Cash interest,,,,2.10\n"
        + "03/01/2024,Interest,,Cash interest,,,,2.10\n", true, "ofx", account("", "", ""), false);
    assertTrue(cash.contains("<FITID>T202403010001210\r\n") && cash.contains("<FITID>T202403010002210\r\n"), cash);
    // DTSTART is the first row's date, the balance is dated by the latest row.
    assertTrue(ofx.contains("<DTSTART>20240305\r\n"), ofx);
    assertTrue(ofx.contains("<BALAMT>80.00\r\n\t\t\t\t\t<DTASOF>20240305\r\n"), ofx);
    // The same text read month first gives other dates.
    assertTrue(ofx(csv, true, "ofx", account("", "", ""), false).contains("<DTPOSTED>20240503\r\n"));
  }

  @Test
  void splitsBecomeTransactionsWhenDecomposed() {
    String csv = "Date,Payee,Amount,Split<Food>,Split<Fee>\n01/05/2024,Market,-60.00,-55.00,-5.00\n";
    String whole = ofx(csv, true, "ofx", account("", "", ""), false);
    assertEquals(1, count(whole, "<STMTTRN>"), whole);
    assertTrue(whole.contains("<TRNAMT>-60.00\r\n"), whole);
    // With split decomposition each split is written as a transaction of its own.
    String split = ofx(csv, true, "ofx", account("", "", ""), true);
    assertEquals(2, count(split, "<STMTTRN>"), split);
    assertTrue(split.contains("<TRNAMT>-55.00\r\n") && split.contains("<TRNAMT>-5.00\r\n") && split.contains("<NAME>Market\r\n"), split);
    assertTrue(split.contains("<BALAMT>-60.00\r\n"), split);
  }
}
