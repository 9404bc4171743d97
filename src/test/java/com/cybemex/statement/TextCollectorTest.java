/*
 * Builds small PDFs with PDFBox and feeds them through SegmentingTextStripper into a
 * TextCollector, or adds TextSegment objects to a collector by hand, then checks the Row and Cell
 * values produced. collect sorts text by position, strips the whole document and calls finish
 * before any rows are read. The hand-built tests call finish too, and prepare(0) where dates
 * without a year must be resolved. Every segment's y is offset by its page times
 * SegmentSink.PAGE_GAP, so rows of later pages sort after earlier ones.
 */
package com.cybemex.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.ParseFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/** PDF text to rows: the stripper feeding the collector, rows across pages, dates and amounts. */
public class TextCollectorTest {

  /** A PDF with one page per array; each line is {x, y from the bottom, text}. */
  public static byte[] pdf(Object[][]... pages) throws Exception {
    // Each line is drawn as its own text block in 10-point Helvetica with its x and y measured
    // from the bottom-left corner.
    try (PDDocument doc = new PDDocument()) {
      for (Object[][] lines : pages) {
        PDPage page = new PDPage();
        doc.addPage(page);
        try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
          for (Object[] line : lines) {
            out.beginText();
            out.setFont(PDType1Font.HELVETICA, 10);
            out.newLineAtOffset(((Number) line[0]).floatValue(), ((Number) line[1]).floatValue());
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

  static Object[][] statement(String first, String second) {
    // A header at y = 700, then three rows; the first date goes to the first row and the second
    // date to both later rows, and the longer amount starts at 430.
    return new Object[][] {
        {50, 700, "Date"}, {150, 700, "Description"}, {450, 700, "Amount"},
        {50, 680, first}, {150, 680, "Grocery Store"}, {450, 680, "45.10"},
        {50, 665, second}, {150, 665, "Payroll Deposit"}, {430, 665, "1,250.00"},
        {50, 650, second}, {150, 650, "Coffee"}, {450, 650, "(3.75)"},
    };
  }

  static RecordReader reader() {
    // An empty anonymous RecordReader over a zero-length source, needed only as the collector's
    // reader.
    return new RecordReader(new LoggedFileSource(new ByteArrayInputStream(new byte[0]), 0, null), "title") { };
  }

  static TextCollector collector(ConversionOptions options) {
    return new TextCollector(options.readUsDates, true, reader(), 1f, options, new ArrayList<>(),
        new ParseFlags(false, true, true), null);
  }

  static TextCollector collect(byte[] pdf) throws Exception {
    ConversionOptions options = new ConversionOptions();
    TextCollector collector = collector(options);
    LoggedFileSource source = new LoggedFileSource(new ByteArrayInputStream(pdf), pdf.length, null);
    try (PDDocument doc = PDDocument.load(pdf)) {
      // setSortByPosition makes PDFBox emit text in page position order rather than content-stream
      // order.
      SegmentingTextStripper stripper = new SegmentingTextStripper(source, collector, 1f, pdf.length, null, 1, 10);
      stripper.setSortByPosition(true);
      stripper.getText(doc);
    }
    // finish must run before rows() is read.
    collector.finish();
    return collector;
  }

  /** Adds one printed line of segments at x = 50, 150, 450, ... on the given page. */
  static void line(TextCollector collector, int page, float y, String... texts) {
    float[] xs = {50, 150, 450, 520};
    for (int i = 0; i < texts.length; i++) {
      TextSegment segment = new TextSegment(collector, texts[i], page);
      // Widths are 5 points per character, so "Rent" at 150 spans 150 to 170.
      segment.left = xs[i];
      segment.right = xs[i] + 5 * texts[i].length();
      segment.height = 10;
      // The page offset makes every row of page 1 sort after page 0.
      segment.y = y + page * SegmentSink.PAGE_GAP;
      segment.pageWidth = 612;
      segment.pageHeight = 792;
      collector.addSegment(segment);
    }
  }

  static List<String> texts(Row row) {
    List<String> texts = new ArrayList<>();
    for (Object cell : row.cells) texts.add(((Cell) cell).text);
    return texts;
  }

  static Cell cell(Row row, int index) {
    // Copies the cells into an ArrayList to pick one by position.
    return (Cell) new ArrayList<Object>(row.cells).get(index);
  }

  @Test
  void pdfTextGivesOneRowPerLineWithCellsInXOrder() throws Exception {
    // Four rows: the header and three transactions.
    ArrayList rows = collect(pdf(statement("01/05/2024", "01/06/2024"))).rows();

    assertEquals(4, rows.size());
    assertEquals(List.of("Date", "Description", "Amount"), texts((Row) rows.get(0)));
    Row grocery = (Row) rows.get(1);
    assertEquals(List.of("01/05/2024", "Grocery Store", "45.10"), texts(grocery));
    assertTrue(grocery.hasDate && grocery.hasAmount && grocery.textOnly);
    assertEquals("1/5/2024", cell(grocery, 0).date.toString());
    assertTrue(cell(grocery, 1).isText);
    assertEquals(45.10, cell(grocery, 2).amount, 1e-9);
    assertEquals(1250.0, cell((Row) rows.get(2), 2).amount, 1e-9);
    // Parentheses make the amount negative.
    assertEquals(-3.75, cell((Row) rows.get(3), 2).amount, 1e-9);
    assertTrue(cell(grocery, 0).left < cell(grocery, 1).left && cell(grocery, 1).left < cell(grocery, 2).left);
    // The Grocery row, higher on the page (680 against 665), has the smaller y, so row y counts
    // downward from the top.
    assertTrue(((Row) rows.get(1)).y < ((Row) rows.get(2)).y);
  }

  @Test
  void rowsFollowPageOrderSparsePagesAreDroppedAndRepeatedHeadersAreNoPhrases() throws Exception {
    Object[][] terms = {{50, 700, "Terms and conditions"}, {50, 680, "Read them carefully"}};
    // Statement, a two-line terms page, then statement: 4 + 2 + 4 = 10 rows.
    TextCollector collector = collect(pdf(statement("01/05/2024", "01/06/2024"), terms,
        statement("02/05/2024", "02/06/2024")));
    assertEquals(10, collector.rows().size());

    // getLines(-1, -1) leaves 8 rows without the terms page; row 4 opens the third page yet
    // reports page 1 and a y within the second page gap.
    ArrayList rows = collector.getLines(-1, -1);
    assertEquals(8, rows.size());
    Row lastPageFirst = (Row) rows.get(4);
    assertEquals(1, lastPageFirst.pageNumber);
    assertEquals(0, lastPageFirst.pageDepth);
    assertTrue(lastPageFirst.y > SegmentSink.PAGE_GAP && lastPageFirst.y < 2 * SegmentSink.PAGE_GAP);
    assertEquals("2/5/2024", cell((Row) rows.get(5), 0).date.toString());
    // Two pages of 12 text pieces less both headers' six words give 18 phrases.
    ArrayList phrases = collector.getPhrases();
    assertEquals(18, phrases.size());
    assertFalse(phrases.toString().contains("Description"));

    TextCollector ranged = collect(pdf(statement("01/05/2024", "01/06/2024"), terms,
        statement("02/05/2024", "02/06/2024")));
    // With 2 and 2, only the third page's four rows come back, numbered as page 0.
    rows = ranged.getLines(2, 2);
    assertEquals(4, rows.size());
    assertEquals(0, ((Row) rows.get(0)).pageNumber);
  }

  @Test
  void amountsAreReadWithTheirSignsAndDecimalMark() {
    TextCollector collector = collector(new ConversionOptions());
    // Comma grouping, dot grouping with a decimal comma, parentheses and a trailing minus all read
    // as amounts; the text keeps the decimal mark but not the grouping.
    line(collector, 0, 100, "$1,234.56", "1.234,56", "(12.00)", "45.10-");
    // "12.00DR" reads as −12.00, while "1234" and "12.5" are not taken as amounts, leaving two in
    // the row.
    line(collector, 0, 120, "7.00", "12.00DR", "1234", "12.5");
    collector.finish();
    Row first = (Row) collector.rows().get(0);
    Row second = (Row) collector.rows().get(1);

    assertEquals(1234.56, cell(first, 0).amount, 1e-9);
    assertEquals("1234.56", cell(first, 0).text());
    assertEquals(1234.56, cell(first, 1).amount, 1e-9);
    assertEquals("1234,56", cell(first, 1).text());
    assertEquals(-12.0, cell(first, 2).amount, 1e-9);
    assertEquals("-12.00", cell(first, 2).textNegative());
    assertEquals("-45.10", cell(first, 3).text());
    assertEquals(4, first.amounts);
    assertEquals(1, first.run);
    assertEquals(-12.0, cell(second, 1).amount, 1e-9);
    assertFalse(cell(second, 2).isAmount || cell(second, 3).isAmount);
    assertEquals(2, second.amounts);
  }

  @Test
  void amountSuffixJoinsItsAmountButTextStaysApart() {
    TextCollector collector = collector(new ConversionOptions());
    // "CR" starts 3 points after "7.00" ends and joins it as one cell, while "5.00" at 86 starts 1
    // point after "Deposit" ends (50 + 35 = 85) yet stays a cell of its own.
    TextSegment amount = new TextSegment(collector, "7.00", 0);
    TextSegment credit = new TextSegment(collector, "CR", 0);
    amount.left = 450;
    amount.right = 470;
    credit.left = 473;
    credit.right = 483;
    for (TextSegment segment : new TextSegment[] {amount, credit}) {
      segment.height = 10;
      segment.y = 100;
      collector.addSegment(segment);
    }
    line(collector, 0, 120, "Deposit");
    TextSegment next = new TextSegment(collector, "5.00", 0);
    next.left = 86;
    next.right = 106;
    next.height = 10;
    next.y = 120;
    collector.addSegment(next);
    collector.finish();

    assertEquals(List.of("7.00 CR"), texts((Row) collector.rows().get(0)));
    assertEquals(7.0, cell((Row) collector.rows().get(0), 0).amount, 1e-9);
    assertEquals(List.of("Deposit", "5.00"), texts((Row) collector.rows().get(1)));
  }

  @Test
  void numericDatesFollowTheChosenOrderUnlessOnlyTheOtherOrderFits() {
    ConversionOptions european = new ConversionOptions();
    european.readUsDates = false;
    TextCollector collector = collector(european);
    // With day-first reading, 03/04 gives April 3, printed 4/3/2024; the default options give
    // March 4.
    line(collector, 0, 100, "03/04/2024", "Rent", "900.00");
    collector.finish();
    assertEquals("4/3/2024", cell((Row) collector.rows().get(0), 0).date.toString());

    collector = collector(new ConversionOptions());
    line(collector, 0, 100, "03/04/2024", "Rent", "900.00");
    collector.finish();
    assertEquals("3/4/2024", cell((Row) collector.rows().get(0), 0).date.toString());

    collector = collector(new ConversionOptions());
    // 25/01 fits only day first, and the test expects 03/02 on the next line to be read day first
    // as well, giving 2/3/2024.
    line(collector, 0, 100, "25/01/2024", "Rent", "900.00");
    line(collector, 0, 120, "03/02/2024", "Gas", "31.50");
    collector.finish();
    assertEquals("1/25/2024", cell((Row) collector.rows().get(0), 0).date.toString());
    assertEquals("2/3/2024", cell((Row) collector.rows().get(1), 0).date.toString());
  }

  @Test
  void datesWithoutYearTakeTheStatementYearAcrossNewYear() {
    TextCollector collector = collector(new ConversionOptions());
    // The years 2023 and 2024 on this line span the statement period, so December dates take 2023
    // and January dates 2024.
    line(collector, 0, 50, "Period", "2023", "2024");
    line(collector, 0, 100, "12/28", "Rent", "900.00");
    line(collector, 0, 120, "Dec 30", "Gas", "31.50");
    line(collector, 0, 140, "01/02", "Salary", "2,000.00");
    collector.finish();
    collector.prepare(0);
    ArrayList rows = collector.rows();

    assertEquals("12/28/2023", cell((Row) rows.get(1), 0).date.toString());
    assertEquals("12/30/2023", cell((Row) rows.get(2), 0).date.toString());
    assertEquals("1/2/2024", cell((Row) rows.get(3), 0).date.toString());

    ConversionOptions override = new ConversionOptions();
    // The override year replaces even the 2024 written on the second line; "13/45/2024" fits no
    // month and day order, so it gives no date.
    override.yearOverride = 2019;
    collector = collector(override);
    line(collector, 0, 100, "5 Jun", "Rent", "900.00");
    line(collector, 0, 120, "06/07/2024", "Gas", "31.50");
    collector.finish();
    collector.prepare(0);
    assertEquals("6/5/2019", cell((Row) collector.rows().get(0), 0).date.toString());
    assertNull(new DateMatcher(override).match("13/45/2024", true).date);

    // Dates mostly in a month still to come this year belong to last year.
    int year = new LocalDate().getYear();
    // The Joda clock is fixed to March 15 of the current year, so April dates lie ahead and fall
    // back to the year before; finally restores the system clock.
    DateTimeUtils.setCurrentMillisFixed(new LocalDate(year, 3, 15).toDateTimeAtStartOfDay().getMillis());
    try {
      collector = collector(new ConversionOptions());
      line(collector, 0, 100, "04/02", "Rent", "900.00");
      line(collector, 0, 120, "04/09", "Gas", "31.50");
      collector.finish();
      collector.prepare(0);
      assertEquals("4/2/" + (year - 1), cell((Row) collector.rows().get(0), 0).date.toString());
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
  }
}
