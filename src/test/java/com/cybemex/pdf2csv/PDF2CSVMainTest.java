/*
 * Runs PDF2CSVMain as a separate program on PDFs built here, then checks the CSV and log it leaves
 * next to its input. statement() writes a two-page statement with an opening balance, a header
 * row, a continuation line, a bracketed amount and a closing balance, and each test expects the
 * same CSV from it. The folder test adds a letter with no transactions and a text-free scanned
 * page. Each of them gets an empty CSV and its own block in one shared log.
 */
package com.cybemex.pdf2csv;

import static com.cybemex.statement.PdfStatementProcessorTest.SINGLE;
import static com.cybemex.statement.PdfStatementProcessorTest.page;
import static com.cybemex.statement.PdfStatementProcessorTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.statement.TextCollectorTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PDF2CSV converts a statement PDF, or each PDF of a folder, given on the command line, saves the log and exits. */
class PDF2CSVMainTest {
  /**
   * Quoted fields and dates without leading zeros. The thousands separator is dropped, "(3.75)"
   * becomes -3.75, and the undated line "ACME Corp ref 5521" lands in the Memo of the row above
   * it. The balance lines yield no rows.
   */
  static final String CSV = "\"Date\",\"Payee\",\"Amount\",\"Memo\"\n"
      + "\"1/3/2024\",\"Grocery Store\",\"-45.10\",\"\"\n"
      + "\"1/5/2024\",\"Payroll Deposit\",\"1250.00\",\"ACME Corp ref 5521\"\n"
      + "\"1/8/2024\",\"Coffee Shop\",\"-3.75\",\"\"\n"
      + "\"1/22/2024\",\"Pharmacy\",\"-12.40\",\"\"\n";

  static void statement(File file) throws Exception {
    // The rows net to -45.10 + 1,250.00 - 3.75 - 12.40 = 1,188.75, and 1,000.00 + 1,188.75 is the
    // closing 2,188.75, so the log can report that the totals reconcile.
    Files.write(file.toPath(), TextCollectorTest.pdf(page(SINGLE, rows(
            new String[] {"Opening balance", "", "1,000.00"},
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/03/2024", "Grocery Store", "-45.10"},
            new String[] {"01/05/2024", "Payroll Deposit", "1,250.00"},
            new String[] {"", "ACME Corp ref 5521"},
            new String[] {"01/08/2024", "Coffee Shop", "(3.75)"})),
        page(SINGLE, rows(
            new String[] {"Date", "Description", "Amount"},
            new String[] {"01/22/2024", "Pharmacy", "-12.40"},
            new String[] {"Closing balance", "", "2,188.75"}))));
  }

  @Test
  void batchFileWritesOneSignedRowPerTransactionAndTheSummary(@TempDir File dir) throws Exception {
    statement(new File(dir, "statement.pdf"));
    // The program runs with dir as its folder and a file name relative to it, so every output is
    // looked for in dir.
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.pdf2csv.PDF2CSVMain", "statement.pdf");
    assertEquals(0, run.exitCode, run.output);
    assertEquals(CSV, ProgramRun.read(new File(dir, "statement.csv")));
    String log = ProgramRun.read(new File(dir, "statement.log"));
    // The payroll deposit is the only credit. The grocery, coffee and pharmacy rows are the three
    // debits.
    assertTrue(log.contains("Credits: 1 for"), log);
    assertTrue(log.contains("debits: 3 for"), log);
    assertTrue(log.contains("The totals reconcile with the statement."), log);
  }

  @Test
  void batchFileWithoutAnExtensionKeepsItsWholeName(@TempDir File dir) throws Exception {
    // A file named plainly "statement" still gives "statement.csv", so only a real extension is
    // replaced.
    statement(new File(dir, "statement"));
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.pdf2csv.PDF2CSVMain", "statement");
    assertEquals(CSV, ProgramRun.read(new File(dir, "statement.csv")), run.output);
  }

  @Test
  void batchFolderConvertsEachPdfIntoOneLog(@TempDir File dir) throws Exception {
    File in = new File(dir, "in");
    in.mkdir();
    statement(new File(in, "statement.pdf"));
    // Forty lines of alternating prose and reference numbers fill the letter's pages.
    String[][] letter = new String[40][];
    for (int i = 0; i < 40; i++) {
      letter[i] = new String[] {i % 2 == 0 ? "We are writing to tell you about the new terms of your account" : "Reference 12345" + i};
    }
    letter[5] = new String[] {"02/01/2024", "Your new terms start on this date"};
    letter[7] = new String[] {"Minimum balance", "", "25.00"};
    Files.write(new File(in, "letter.pdf").toPath(), TextCollectorTest.pdf(page(SINGLE, letter), page(SINGLE, letter)));
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        // A blank 850x1100 greyscale image is stretched over the whole 612x792 page, so this PDF
        // has no text to read.
        content.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_GRAY)), 0, 0, 612, 792);
      }
      doc.save(new File(in, "scan.pdf"));
    }

    // "in.dir" names the folder "in". Each PDF inside gets its CSV there, and the single log is
    // written beside the folder as in.log.
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.pdf2csv.PDF2CSVMain", "in.dir");
    assertEquals(0, run.exitCode, run.output);
    assertEquals(CSV, ProgramRun.read(new File(in, "statement.csv")));
    assertEquals("", ProgramRun.read(new File(in, "letter.csv")));
    assertEquals("", ProgramRun.read(new File(in, "scan.csv")));
    String log = ProgramRun.read(new File(dir, "in.log"));
    // Each file's messages must fall between its own Reading and Finished lines, with paths
    // relative to dir.
    assertTrue(log.matches("(?s).*Reading in/letter.pdf\n.*No transactions found in the PDF file\\..*Finished in/letter.pdf.*"), log);
    assertTrue(log.matches("(?s).*Reading in/scan.pdf\n.*No text was found in the PDF file.*Finished in/scan.pdf.*"), log);
    assertTrue(log.matches("(?s).*Reading in/statement.pdf\n.*The totals reconcile with the statement\\..*Finished in/statement.pdf.*"), log);
  }
}
