/*
 * Runs PDF2QIFMain as a separate program on a statement PDF built here and checks the QIF and log
 * it writes. convert() writes all rows on the first page and adds a second page with no rows. One
 * test feeds twelve purchases in a single-column layout and expects ten QIF records. The other
 * uses a layout with a running-balance column that the program does not accept, and expects an
 * empty QIF and a log asking for reconfiguration.
 */
package com.cybemex.pdf2qif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.statement.PdfStatementProcessorTest;
import com.cybemex.statement.TextCollectorTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PDF2QIF converts a PDF statement given on the command line to QIF, saves its log and exits. */
class PDF2QIFMainTest {

  /**
   * rows() with no arguments leaves the second page without table rows.
   */
  static ProgramRun convert(File dir, float[] columns, String[][] rows) throws Exception {
    Files.write(new File(dir, "statement.pdf").toPath(), TextCollectorTest.pdf(
        PdfStatementProcessorTest.page(columns, PdfStatementProcessorTest.rows(rows)),
        PdfStatementProcessorTest.page(columns, PdfStatementProcessorTest.rows())));
    return ProgramRun.run(dir, "com.cybemex.pdf2qif.PDF2QIFMain", "statement.pdf");
  }

  @Test
  void batchRunWritesOneQifRecordPerTransactionWithinTheTrialLimit(@TempDir File dir) throws Exception {
    List<String[]> table = new ArrayList<>();
    table.add(new String[] {"Date", "Description", "Amount"});
    for (int day = 1; day <= 12; day++) {
      // Days 1 to 12 give the dates 01/11/2024 to 01/22/2024 and the amounts -1.00 to -12.00.
      table.add(new String[] {"01/" + (day + 10) + "/2024", "Card purchase " + day, "-" + day + ".00"});
    }
    ProgramRun run = convert(dir, PdfStatementProcessorTest.SINGLE, table.toArray(new String[0][]));
    assertEquals(0, run.exitCode, run.output);
    assertFalse(run.output.contains("Exception"), run.output);
    String qif = ProgramRun.read(new File(dir, "statement.qif"));
    assertTrue(qif.startsWith("!Account\nNstatement\nTBank\n^\n!Type:Bank\n"
        + "D1/11/2024\nT-1.00\nN \nPCard purchase 1\n^\nD1/12/2024\nT-2.00\nN \nPCard purchase 2\n^\n"), qif);
    // Counting "\nD" gives one per record. Only purchases 1 to 10 are written, although the log
    // below still shows the twelfth row being extracted.
    assertEquals(10, qif.split("\nD").length - 1, qif);
    assertTrue(qif.endsWith("D1/20/2024\nT-10.00\nN \nPCard purchase 10\n^\n"), qif);
    String log = ProgramRun.read(new File(dir, "statement.log"));
    assertTrue(log.contains("Reading dates in US date format."), log);
    assertTrue(log.contains("Extracting: 01/22/2024  Card purchase 12 -12.00"), log);
    assertTrue(log.contains("10 transactions were processed."), log);
  }

  @Test
  void batchRunOfAStatementWhoseColumnsAreNotRecognisedWritesNoTransactions(@TempDir File dir) throws Exception {
    // Four columns, the last holding a running balance. The program still exits with 0, but writes
    // no transactions.
    ProgramRun run = convert(dir, new float[] {50, 130, -380, -460}, new String[][] {
        {"01/03/2024", "Grocery Store", "-45.10", "954.90"},
        {"01/05/2024", "Payroll Deposit", "1,250.00", "2,204.90"},
        {"01/08/2024", "Coffee Shop", "-3.75", "2,201.15"}});
    assertEquals(0, run.exitCode, run.output);
    assertEquals("", ProgramRun.read(new File(dir, "statement.qif")));
    String log = ProgramRun.read(new File(dir, "statement.log"));
    assertTrue(log.contains("Column configuration must be reconfigured.\nRun with Preview Mode to configure columns.\n"
        + "No Transactions were created."), log);
    assertFalse(log.contains("transactions were processed"), log);
  }
}
