package com.cybemex.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.qif.QifWriter;
import com.cybemex.ui.LogTextPane;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The CSV reader's rules, read into the QIF writer as CSV2QIF joins them. */
class QifParserTest {

  /**
   * One log is shared by every test in the class.
   */
  static final LogTextPane log = new LogTextPane();

  /** Reads the CSV as CSV2QIF does (unlicensed title, US dates written) and returns the QIF. */
  static String qif(String csv, char separator, boolean readUsDates, boolean switchSign, String template, String accountType) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
    LoggedFileSource source = new LoggedFileSource(new ByteArrayInputStream(bytes), bytes.length, log);
    QifWriter writer = new QifWriter("csv2qif Convert", out, true, false, false, null, accountType, "bank", false, false);
    new QifParser(source, "csv2qif Convert", separator, readUsDates, switchSign, new ArrayList(), template, null)
        .createTransaction(writer, null);
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void headerWordsPickColumnsAndSection() {
    // Check-number wording makes a bank account; payee falls back to the description column.
    assertEquals("!Type:Bank\nD1/15/2024\nT-50.00\nN101\nPGrocery Store\nLFood\n^\n",
        qif("Date,Description,Amount,Category,Check Number\n01/15/2024,Grocery Store,-50.00,Food,101\n", ',', true, false, null, null));
    // Without such wording the same columns are a credit card; the account type chosen wins over both.
    String plain = "Date,Payee,Amount\n01/15/2024,Shop,-5.00\n";
    assertTrue(qif(plain, ',', true, false, null, null).startsWith("!Type:CCard\n"));
    assertTrue(qif(plain, ',', true, false, null, "Bank").startsWith("!Type:Bank\n"));
    // Separate credit and debit columns give the amount and its sign.
    assertEquals("!Type:Bank\nD2/1/2024\nT-7.50\nN \nPFee\n^\nD2/2/2024\nT20.00\nN \nPRefund\n^\n",
        qif("Date,Payee,Debit,Credit\n02/01/2024,Fee,7.50,\n02/02/2024,Refund,,20.00\n", ',', true, false, null, "Bank"));
    // A file without a header row is read as Date, Payee, Amount.
    assertTrue(qif("03/01/2024,Cafe,-3.00\n", ',', true, false, null, null).contains("D3/1/2024\nT-3.00\nN \nPCafe\n"));
  }

  @Test
  void templateStandsForTheHeaderRow() {
    String csv = "When,Who,Value,Extra\n01/15/2024,Shop,-5.00,Memo text\n";
    // The file's own header names nothing known; the preview's mapping reads it.
    assertEquals("!Type:Bank\nD1/15/2024\nT-5.00\nN \nPShop\nMMemo text\n^\n",
        qif(csv, ',', true, false, "Bank,Date,Payee,Amount,Memo", null));
    // Another mapping of the same file gives another QIF.
    assertEquals("!Type:CCard\nD1/15/2024\nT-5.00\nN \nPMemo text\nLShop\n^\n",
        qif(csv, ',', true, false, "CCard,Date,Category,Amount,Payee", null));
  }

  @Test
  void separatorDatesAndSignSwitch() {
    // The quoted payee holds the separator and must stay one field.
    String csv = "Date;Payee;Amount\n31/01/2024;\"Baker; Sons\";-4.20\n05/02/2024;Salary;100.00\n";
    // European dates are read day first and written US style; quoted fields keep the separator.
    assertEquals("!Type:Bank\nD1/31/2024\nT-4.20\nN \nPBaker; Sons\n^\nD2/5/2024\nT100.00\nN \nPSalary\n^\n",
        qif(csv, ';', false, false, null, "Bank"));
    // The sign switch turns every amount round.
    String switched = qif(csv, ';', false, true, null, "Bank");
    assertTrue(switched.contains("T4.20\n") && switched.contains("T-100.00\n"), switched);
    // Read with US dates, 31/01 is no date and its row is skipped.
    assertFalse(qif(csv, ';', true, false, null, "Bank").contains("Baker"));
    // Year-first dates keep their month and day in either order.
    assertTrue(qif("Date;Payee;Amount\n2024-01-31;Baker;-4.20\n", ';', false, false, null, "Bank").contains("D1/31/2024\n"));
  }

  @Test
  void splitColumnsBecomeSplitLines() {
    // Split<Food> names the split's category. The minus in Split<-Fee> turns the sign, so 5.00 is
    // written -5.00, and -55.00 + -5.00 equal the -60.00 total.
    String csv = "Date,Payee,Amount,Split<Food>,Split<-Fee>\n01/05/2024,Market,-60.00,-55.00,5.00\n";
    assertEquals("!Type:Bank\nD1/5/2024\nT-60.00\nN \nPMarket\nSFood\n$-55.00\nSFee\n$-5.00\n^\n",
        qif(csv, ',', true, false, null, "Bank"));
  }

  @Test
  void investmentActionsAreFoundInTheActionTable() {
    // Bought is mapped to Buy. A dividend whose memo speaks of a reinvested long-term gain becomes
    // ReinvLg, a plain one Div. An unknown action such as Frobnicate gives no entry.
    String csv = "Date,Action,Symbol,Quantity,Price,Amount,Memo\n"
        + "01/10/2024,Bought,ABC,10,20.00,200.00,\n"
        + "01/11/2024,Dividend,ABC,1,21.00,21.00,Reinvested long term gain\n"
        + "01/12/2024,Dividend,ABC,,,5.00,\n"
        + "01/13/2024,Frobnicate,ABC,1,1.00,1.00,\n";
    String qif = qif(csv, ',', true, false, null, null);
    assertTrue(qif.startsWith("!Type:Invst\n"), qif);
    assertTrue(qif.contains("D1/10/2024\nNBuy\nYABC\nI20.0\nQ10.0\nU200.00\nT200.00\n$200.00\n^\n"), qif);
    assertTrue(qif.contains("D1/11/2024\nNReinvLg\n"), qif);
    assertTrue(qif.contains("D1/12/2024\nNDiv\n"), qif);
    assertFalse(qif.contains("D1/13/2024"), qif);
  }

  @Test
  void securitiesCompareInOneOrder() {
    // Sorting puts the null third field first, then "1" before "2". The check with d, which has
    // mostly null fields, asks that compare give opposite signs when its arguments swap.
    Security a = new Security("Alpha", "A", "2", null), b = new Security("Beta", "B", null, null), c = new Security("Gamma", "C", "1", null);
    ArrayList<Security> list = new ArrayList<>(Arrays.asList(a, b, c));
    Collections.sort(list);
    assertEquals(Arrays.asList(b, c, a), list);
    Security d = new Security(null, null, "3", null);
    assertEquals(-Integer.signum(b.compare(d, b)), Integer.signum(b.compare(b, d)));
  }

  @Test
  void trialStopsOutputAfterTheTrialCount() {
    StringBuilder csv = new StringBuilder("Date,Payee,Amount\n");
    // Fifteen rows. Shop 10 must be written and Shop 12 not; Shop 11 is not checked.
    for (int row = 1; row <= 15; row++) csv.append("01/" + row + "/2024,Shop " + row + ",-" + row + ".00\n");
    String qif = qif(csv.toString(), ',', true, false, null, "Bank");
    assertTrue(qif.contains("PShop 10\n"), qif);
    assertFalse(qif.contains("PShop 12\n"), qif);
  }
}
