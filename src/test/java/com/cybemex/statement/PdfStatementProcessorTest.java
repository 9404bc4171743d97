/*
 * Builds PDF statements with PDFBox from text placed at fixed page positions and runs them through
 * PdfStatementProcessor.createTransaction into an ExportSettings CSV writer. Each test then checks
 * the CSV, the returned Summary and the messages logged. convert writes the bytes to a temporary
 * file, replaces log and summary on every call, and catches every MessageSink call through a
 * dynamic proxy. page turns rows of cells into positioned text from the column x values, and rows
 * pads a page with bank header and note lines. The statement builders join these into two-page
 * documents that other tests reuse.
 */
package com.cybemex.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.Summary;
import com.cybemex.util.MessageSink;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF statements to CSV through the engine's entry, PdfStatementProcessor.createTransaction, as
 * the trial runs it.
 */
public class PdfStatementProcessorTest {
  /**
   * The same title is passed to the processor and to the CSV writer.
   */
  static final String TRIAL = "PDF2CSV Converter Trial";
  /** x of each cell of a row; a negative x is where a right-aligned amount ends. */
  public static final float[] SINGLE = {50, 130, -470};
  /**
   * Date and description start at 50 and 130; debit, credit and balance are right-aligned to end
   * at 380, 460 and 540.
   */
  public static final float[] DEBIT_CREDIT = {50, 130, -380, -460, -540};

  @TempDir
  File dir;
  /**
   * Set by each convert call and read by the assertions after it.
   */
  Summary summary;
  StringBuilder log;
  /** The column template saved by a preview, null for none. */
  String template;

  /** One page; each row is placed 15 points below the one before. */
  public static Object[][] page(float[] xs, String[]... rows) throws Exception {
    List<Object[]> lines = new ArrayList<>();
    // y counts up from the page bottom, starting at 750 and dropping 15 per row, so a 40-line page
    // from rows ends at 750 − 39 × 15 = 165.
    float y = 750;
    for (String[] row : rows) {
      for (int i = 0; i < row.length; i++) {
        // Helvetica widths are in thousandths of the font size; at 10 points width / 100 is the
        // width in points, so subtracting it from −x makes the text end at −x, for example
        // "-45.10" ends at 470 in SINGLE.
        float x = xs[i] >= 0 ? xs[i] : -xs[i] - PDType1Font.HELVETICA.getStringWidth(row[i]) / 100f;
        // An empty cell places no text and leaves a gap in its column; a row shorter than xs
        // leaves the later columns blank.
        if (!row[i].isEmpty()) lines.add(new Object[] {x, y, row[i]});
      }
      y -= 15;
    }
    // Each entry is {x, y, text}, the form TextCollectorTest.pdf draws.
    return lines.toArray(new Object[0][]);
  }

  /** The bank's header lines, the given rows, and notes: a page of about 40 text lines. */
  public static String[][] rows(String[]... rows) {
    List<String[]> all = new ArrayList<>();
    // Three fixed header lines come before the given rows on every page.
    all.add(new String[] {"First Example Bank, 100 Main Street"});
    all.add(new String[] {"Account number 123-456-789"});
    all.add(new String[] {"Statement period 01/01/2024 to 01/31/2024"});
    all.addAll(Arrays.asList(rows));
    // Padding continues from the current count up to 40, and each note carries its line index;
    // after three headers and five rows the first note is "note 8".
    for (int i = all.size(); i < 40; i++) all.add(new String[] {"Important information about your deposit account, note " + i});
    return all.toArray(new String[0][]);
  }

  String convert(byte[] pdf) throws Exception {
    return convert(pdf, new ConversionOptions());
  }

  String convert(byte[] pdf, ConversionOptions options) throws Exception {
    File file = new File(dir, "statement.pdf");
    Files.write(file.toPath(), pdf);
    log = new StringBuilder();
    // The proxy appends each call's first argument; calls to report add no newline, while any
    // other method ends its text with one, and a call without arguments logs nothing.
    MessageSink sink = (MessageSink) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MessageSink.class}, (proxy, method, args) -> args == null ? null
            : log.append(args[0]).append(method.getName().equals("report") ? "" : "\n"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // template is the field a test may set beforehand, null otherwise; createTransaction returns
    // the Summary kept for the assertions.
    summary = new PdfStatementProcessor(new LoggedFileSource(file, sink), TRIAL, options, true, template, null)
        .createTransaction(new ExportSettings(TRIAL, out, true, "statement", false, false, false), null);
    return out.toString(StandardCharsets.UTF_8);
  }

  /** A two-page statement with one amount column: six transactions, balances that reconcile. */
  public static byte[] singleStatement() throws Exception {
    // The six movements −45.10 + 1,250.00 − 3.75 − 200.00 − 12.40 + 0.85 sum to 989.60, taking the
    // 1,000.00 opening balance to the 1,989.60 closing balance. Undated lines carry either a memo
    // or the amount for the line above.
    return TextCollectorTest.pdf(page(SINGLE, rows(
            new String[] {"Opening balance", "", "1,000.00"},
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/03/2024", "Grocery Store", "-45.10"},
            new String[] {"01/05/2024", "Payroll Deposit", "1,250.00"},
            new String[] {"", "ACME Corp ref 5521"},
            new String[] {"01/08/2024", "Coffee Shop", "(3.75)"},
            new String[] {"01/12/2024", "Online Transfer to"},
            new String[] {"", "Savings Acct 4321", "-200.00"})),
        page(SINGLE, rows(
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/22/2024", "Pharmacy", "-12.40"},
            new String[] {"01/26/2024", "Interest Paid", "0.85"},
            new String[] {"Closing balance", "", "1,989.60"})));
  }

  @Test
  void singleAmountColumnGivesOneSignedRowPerTransactionOverTwoPages() throws Exception {
    String csv = convert(singleStatement());

    // The continuation line becomes the memo, the parenthesised amount becomes −3.75, the transfer
    // takes −200.00 from its second line with that line's text as memo, and grouping commas are
    // dropped.
    assertEquals("\"Date\",\"Payee\",\"Amount\",\"Memo\"\n"
        + "\"1/3/2024\",\"Grocery Store\",\"-45.10\",\"\"\n"
        + "\"1/5/2024\",\"Payroll Deposit\",\"1250.00\",\"ACME Corp ref 5521\"\n"
        + "\"1/8/2024\",\"Coffee Shop\",\"-3.75\",\"\"\n"
        + "\"1/12/2024\",\"Online Transfer to\",\"-200.00\",\"Savings Acct 4321\"\n"
        + "\"1/22/2024\",\"Pharmacy\",\"-12.40\",\"\"\n"
        + "\"1/26/2024\",\"Interest Paid\",\"0.85\",\"\"\n", csv);
    assertEquals(7, summary.count);
    assertTrue(summary.complete);
    // Credits are 1,250.00 and 0.85; the debits are the other four movements.
    assertTrue(log.toString().contains("Credits: 2 for"), log.toString());
    assertTrue(log.toString().contains("debits: 4 for"), log.toString());
    assertTrue(log.toString().contains("The totals reconcile with the statement."), log.toString());
  }

  /** Debit, Credit and Balance columns over two pages: three transactions. */
  public static byte[] debitCreditStatement() throws Exception {
    // Balances run 1,000.00 − 45.10 = 954.90, + 1,250.00 = 2,204.90, − 12.40 = 2,192.50, matching
    // the closing line.
    return TextCollectorTest.pdf(page(DEBIT_CREDIT, rows(
            new String[] {"Date", "Description", "Debit", "Credit", "Balance"},
            new String[] {"", "Opening balance", "", "", "1,000.00"},
            new String[] {"01/03/2024", "Grocery Store", "45.10", "", "954.90"},
            new String[] {"01/05/2024", "Payroll Deposit", "", "1,250.00", "2,204.90"})),
        page(DEBIT_CREDIT, rows(
            new String[] {"Date", "Description", "Debit", "Credit", "Balance"},
            new String[] {"01/22/2024", "Pharmacy", "12.40", "", "2,192.50"},
            new String[] {"", "Closing balance", "", "", "2,192.50"})));
  }

  @Test
  void aSavedTemplateIsMatchedAgainstTheColumnsFound() throws Exception {
    // The template holds the account type first, then the column names in the order the statement
    // yields them.
    template = "Bank,Date,Payee,Amount,Memo";
    convert(singleStatement());
    assertTrue(summary.columnsMatch);
  }

  @Test
  void debitCreditAndBalanceColumnsAreNamedFromTheHeader() throws Exception {
    String csv = convert(debitCreditStatement());

    // The Debit and Credit header words give Debits and Credits columns, and the opening and
    // closing balance lines give no rows.
    assertEquals("\"Date\",\"Payee\",\"Debits\",\"Credits\",\"Balance\",\"Memo\"\n"
        + "\"1/3/2024\",\"Grocery Store\",\"45.10\",\"\",\"954.90\",\"\"\n"
        + "\"1/5/2024\",\"Payroll Deposit\",\"\",\"1250.00\",\"2204.90\",\"\"\n"
        + "\"1/22/2024\",\"Pharmacy\",\"12.40\",\"\",\"2192.50\",\"\"\n", csv);
    assertTrue(summary.complete);
    assertEquals(1250.0, summary.credits, 1e-9);
    // The debits total 45.10 + 12.40 = 57.5.
    assertEquals(57.5, summary.debits, 1e-9);
  }

  @Test
  void singleColumnCurrencyFoldsTheCurrencyColumnsIntoOne() throws Exception {
    ConversionOptions options = new ConversionOptions();
    options.singleColumnCurrency = true;
    String csv = convert(debitCreditStatement(), options);

    assertTrue(csv.startsWith("\"Date\",\"Payee\",\"Amount\",\"Memo\"\n\"1/3/2024\",\"Grocery Store\","), csv);
    // Four lines: the header and the three transactions.
    assertEquals(4, csv.split("\n").length, csv);
  }

  @Test
  void creditAndDebitSectionsSetTheSignsAndWrongTotalsDoNotReconcile() throws Exception {
    // Amounts carry no sign here, so the Deposits and Withdrawals headings decide it. The
    // movements net 1,250.85 − 48.85 = 1,202.00, giving 2,202.00 rather than the printed 2,000.00,
    // so the totals fail. The second page holds only header and note lines.
    String csv = convert(TextCollectorTest.pdf(page(SINGLE, rows(
            new String[] {"Opening balance", "", "1,000.00"},
            new String[] {"Deposits"},
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/05/2024", "Payroll Deposit", "1,250.00"},
            new String[] {"01/26/2024", "Interest Paid", "0.85"},
            new String[] {"Withdrawals"},
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/03/2024", "Grocery Store", "45.10"},
            new String[] {"01/08/2024", "Coffee Shop", "3.75"},
            new String[] {"Closing balance", "", "2,000.00"})),
        page(SINGLE, rows())));

    assertEquals("\"Date\",\"Payee\",\"Amount\",\"Memo\"\n"
        + "\"1/5/2024\",\"Payroll Deposit\",\"1250.00\",\"\"\n"
        + "\"1/26/2024\",\"Interest Paid\",\"0.85\",\"\"\n"
        + "\"1/3/2024\",\"Grocery Store\",\"-45.10\",\"\"\n"
        + "\"1/8/2024\",\"Coffee Shop\",\"-3.75\",\"\"\n", csv);
    assertFalse(summary.complete);
    assertTrue(log.toString().contains("(CR) Payroll Deposit"), log.toString());
    assertTrue(log.toString().contains("(DB) Grocery Store"), log.toString());
    assertTrue(log.toString().contains("The totals do not reconcile with the statement."), log.toString());
  }

  @Test
  void theTrialWritesTenTransactions() throws Exception {
    List<String[]> table = new ArrayList<>();
    table.add(new String[] {"Date", "Description", "Amount"});
    // Fourteen transactions dated 01/11 to 01/24 with amounts −1.00 to −14.00.
    for (int day = 1; day <= 14; day++) {
      table.add(new String[] {"01/" + (day + 10) + "/2024", "Card purchase " + day, "-" + day + ".00"});
    }
    String csv = convert(TextCollectorTest.pdf(page(SINGLE, rows(table.toArray(new String[0][]))), page(SINGLE, rows())));

    // The header plus ten rows; the tenth is day 10, dated 1/20/2024. The later rows are still
    // read, since the log names "Card purchase 14".
    assertEquals(11, csv.split("\n").length);
    assertTrue(csv.endsWith("\"1/20/2024\",\"Card purchase 10\",\"-10.00\",\"\"\n"), csv);
    assertTrue(log.toString().contains("Card purchase 14"), log.toString());
  }

  @Test
  void pdfsWithoutATableOrWithoutTextGiveNoRows() throws Exception {
    // A two-page letter alternating sentences and reference or phone lines, with no column header.
    String[][][] letter = new String[2][40][];
    for (int i = 0; i < 40; i++) {
      letter[0][i] = new String[] {i % 2 == 0 ? "We are writing to tell you about the new terms of your account" : "Reference 12345" + i};
      letter[1][i] = new String[] {i % 2 == 0 ? "Thank you for banking with us, please keep this letter" : "Telephone 555-01" + i};
    }
    // One dated line on the first page and one amount line on the second, which the test expects
    // not to form a table.
    letter[0][5] = new String[] {"02/01/2024", "Your new terms start on this date"};
    letter[1][5] = new String[] {"Minimum balance", "", "25.00"};
    assertEquals("", convert(TextCollectorTest.pdf(page(SINGLE, letter[0]), page(SINGLE, letter[1]))));
    assertTrue(log.toString().contains("No transactions found in the PDF file."), log.toString());
    assertEquals(0, summary.count);

    // A page holding only a blank grey image and no text.
    ByteArrayOutputStream scan = new ByteArrayOutputStream();
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        content.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_GRAY)), 0, 0, 612, 792);
      }
      doc.save(scan);
    }
    // os.name is set to a Windows value only while the scan is converted and restored in finally,
    // so later code sees the real value.
    String os = System.getProperty("os.name");
    System.setProperty("os.name", "Windows 10");
    try {
      assertEquals("", convert(scan.toByteArray()));
    } finally {
      System.setProperty("os.name", os);
    }
    assertTrue(log.toString().contains("No text was found in the PDF file.\nTo process scanned or encrypted PDF's please purchase the PDF+ AddOn"),
        log.toString());
  }

  /** Landscape pages kept as portrait pages turned by 270 degrees; y is lowered by 150. */
  static byte[] turned(Object[][]... pages) throws Exception {
    // Each page is marked as rotated 270 degrees. The text matrix runs text downward on the
    // unrotated page, which shows as horizontal once the page is turned.
    try (PDDocument doc = new PDDocument()) {
      for (Object[][] lines : pages) {
        PDPage page = new PDPage();
        page.setRotation(270);
        doc.addPage(page);
        try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
          for (Object[] line : lines) {
            out.beginText();
            out.setFont(PDType1Font.HELVETICA, 10);
            // Landscape x becomes 792 − x along the long edge, and landscape y becomes x − 150
            // across the short one, so the top row at y = 750 lands at 600, inside the 612-point
            // width.
            out.setTextMatrix(new Matrix(0, -1, 1, 0, ((Number) line[1]).floatValue() - 150, 792 - ((Number) line[0]).floatValue()));
            out.showText((String) line[2]);
            out.endText();
          }
        }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      doc.save(bytes);
      return bytes.toByteArray();
    }
  }

  @Test
  void aPageTurnedBy270DegreesKeepsItsWholeWidth() throws Exception {
    // An amount column ending at 700 points lies beyond a 612-point portrait width and fits only
    // within the 792-point width of the turned page.
    float[] wide = {50, 130, -700};
    String csv = convert(turned(page(wide, rows(
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/03/2024", "Grocery Store", "-45.10"},
            new String[] {"01/05/2024", "Payroll Deposit", "1,250.00"})),
        page(wide, rows())));

    assertTrue(csv.endsWith("\"1/3/2024\",\"Grocery Store\",\"-45.10\",\"\"\n\"1/5/2024\",\"Payroll Deposit\",\"1250.00\",\"\"\n"), csv);
  }

  @Test
  void aTaxFormIsReadByItemNumbers() throws Exception {
    ConversionOptions options = new ConversionOptions();
    // With format set to 1, only the log is checked, for form line items instead of CSV rows.
    options.format = 1;
    // Each item number appears twice, at x = 50 and again at x = 400 just before its amount at
    // 450.
    convert(TextCollectorTest.pdf(new Object[][] {
        {50, 750, "Form"}, {90, 750, "1040"}, {200, 750, "Individual Income Tax Return"}, {450, 750, "2023"},
        {50, 690, "1"}, {70, 690, "Wages, salaries, tips"}, {400, 690, "1"}, {450, 690, "45,000.00"},
        {50, 675, "2a"}, {70, 675, "Tax-exempt interest"}, {400, 675, "2a"}, {450, 675, "120.00"}}), options);

    // (?s) lets .* span newlines, so the three messages must appear in this order anywhere in the
    // log.
    assertTrue(log.toString().matches("(?s).*Finished Form 1040\\n.*Line item 1 Wages, salaries, tips - .*45,000\\.00"
        + ".*Line item 2a Tax-exempt interest - .*120\\.00.*"), log.toString());
  }
}
