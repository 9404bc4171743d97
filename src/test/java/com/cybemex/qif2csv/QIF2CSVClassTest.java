/*
 * Runs QIF2CSVClass as a separate program on QIF files written here and reads back the CSV and
 * log. The first test checks bank rows, split columns, a memorized section and the transaction
 * count in the log. The second covers account, security, investment and memorized sections.
 * Through firstRows() and fields() it checks that each section's first row lines up with that
 * section's own header.
 */
package com.cybemex.qif2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QIF2CSVClassTest {

  /**
   * Category and memorized sections come before three bank transactions. The last one is split
   * into Food -60.00 with memo Fruit and Household -40.00.
   */
  static final String BANK = "!Type:Cat\nNFood\nDFood and groceries\nE\n^\n"
      + "!Type:Memorized\nKP\nT-25.00\nPGrocer\nLFood\n^\n"
      + "!Type:Bank\nD01/15/2024\nT-50.00\nPGrocery Store\nLFood\n^\n"
      + "D01/20/2024\nT1,200.00\nPEmployer\nLSalary\n^\n"
      + "D01/25/2024\nT-100.00\nPCity Market\nSFood\n$-60.00\nEFruit\nSHousehold\n$-40.00\n^\n";

  @Test
  void batchRunWritesCsvAndLog(@TempDir File dir) throws Exception {
    ProgramRun.write(dir, "some.qif", BANK);
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.qif2csv.QIF2CSVClass", "some.qif");
    assertEquals(0, run.exitCode, run.output);
    String csv = ProgramRun.read(new File(dir, "some.csv"));
    assertTrue(csv.contains("1/15/2024,,Grocery Store,,-50.00,Food"), csv);
    // "1,200.00" in the QIF is written as 1200.00.
    assertTrue(csv.contains("1/20/2024,,Employer,,1200.00,Salary"), csv);
    // Each split is written as category, memo and amount. The second split has an empty memo.
    assertTrue(csv.contains("Food,Fruit,-60.00,Household,,-40.00"), csv);
    assertTrue(csv.contains("!Type:Memorized"), csv);
    String log = ProgramRun.read(new File(dir, "some.log"));
    assertTrue(log.contains("4 transactions"), log);
  }

  @Test
  void eachRowLinesUpWithItsHeader(@TempDir File dir) throws Exception {
    // The account block sits inside AutoSwitch, the security's name contains a comma, and the
    // memorized entry has three address lines and six splits.
    ProgramRun.write(dir, "cols.qif", "!Option:AutoSwitch\n!Account\nNChecking\nTBank\nDMain\n^\n!Clear:AutoSwitch\n"
        + "!Type:Security\nNAcme, Inc.\nSACM\nTStock\n^\n"
        + "!Type:Invst\nD01/10/2024\nNBuy\nYAcme, Inc.\nI10.00\nQ5\nT50.00\nMBought\n^\n"
        + "!Type:Memorized\nKC\nPGrocer\nT-21.00\nAGrocer\nA1 Main St\nAAnytown, ST 12345\n"
        + "SC1\n$-1.00\nSC2\n$-2.00\nSC3\n$-3.00\nSC4\n$-4.00\nSC5\n$-5.00\nSC6\n$-6.00\n^\n");
    assertEquals(0, ProgramRun.run(dir, "com.cybemex.qif2csv.QIF2CSVClass", "cols.qif").exitCode);
    Map<String, Map<String, String>> first = firstRows(ProgramRun.read(new File(dir, "cols.csv")));
    assertEquals("Checking", first.get("Account").get("Account Name"));
    assertEquals("Bank", first.get("Account").get("Account Type"));
    assertEquals("Main", first.get("Account").get("Description"));
    // fields() leaves quotes in place, so a name containing a comma stays quoted.
    assertEquals("\"Acme, Inc.\"", first.get("Security").get("Security Name"));
    assertEquals("Bought", first.get("Invst").get("Memo"));
    // From the third address line, "Anytown, ST 12345", only "Anytown" lands in the City column.
    assertEquals("Anytown", first.get("Memorized").get("City"));
    assertEquals("C1", first.get("Memorized").get("Split1C"));
    assertEquals("-6.00", first.get("Memorized").get("Split6"));
  }

  /** The first row of each section, keyed by the section's header columns. */
  static Map<String, Map<String, String>> firstRows(String csv) {
    // For each "!Type:" line, the next line is the header and the one after it is the first row,
    // which must be no wider than the header. The section key is the text after ":" or ";", such
    // as "Memorized". A repeated section name replaces the earlier entry.
    Map<String, Map<String, String>> sections = new HashMap<>();
    String[] lines = csv.split("\n");
    for (int i = 0; i + 2 < lines.length; i++) {
      if (!lines[i].startsWith("!Type:")) continue;
      String[] head = fields(lines[i + 1]), row = fields(lines[i + 2]);
      assertTrue(row.length <= head.length, lines[i + 1] + "\n" + lines[i + 2]);
      Map<String, String> m = new HashMap<>();
      for (int c = 0; c < row.length; c++) m.put(head[c], row[c]);
      sections.put(lines[i].split("[:;]")[1], m);
    }
    return sections;
  }

  static String[] fields(String line) {
    // Splits only on commas followed by an even number of double quotes up to the line's end,
    // which are the commas outside quotes. The -1 keeps trailing empty fields.
    return line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
  }
}
