/*
 * Runs CSV2QIFMain in a child JVM on files in a temporary directory and checks the QIF and log it
 * leaves. One test uses an in-memory preview through CsvTableModel instead. The cases are a full
 * disk, an input not named .csv, the trial limit with a quoted payee, and a field too long to
 * read.
 */
package com.cybemex.csv2qif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.ui.CsvTableModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CSV2QIF converts a file given on the command line, saves its log and exits. */
class CSV2QIFMainTest {

  @Test
  void aFullDiskIsReportedInTheLog(@TempDir File dir) throws Exception {
    ProgramRun.write(dir, "bank.csv", "Date,Payee,Amount\n01/15/2024,Shop,-50.00\n");
    // bank.qif becomes a link to /dev/full, a Linux device on which every write fails with "No
    // space left on device". The test therefore needs that device and the right to create links.
    Files.createSymbolicLink(new File(dir, "bank.qif").toPath(), Paths.get("/dev/full"));
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2qif.CSV2QIFMain", "bank.csv");
    String log = ProgramRun.read(new File(dir, "bank.log"));
    assertTrue(log.contains("ERROR writing the output file: No space left on device"), run.output + log);
  }

  @Test
  void batchRunOfAFileNotNamedCsvWritesTheQifBesideIt(@TempDir File dir) throws Exception {
    ProgramRun.write(dir, "bank.txt", "Date,Payee,Amount\n01/15/2024,Grocery Store,-50.00\n");
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2qif.CSV2QIFMain", "bank.txt");
    assertEquals(0, run.exitCode, run.output);
    assertTrue(ProgramRun.read(new File(dir, "bank.txt.qif")).contains("PGrocery Store\n"), run.output);
  }

  @Test
  void previewMapsTheColumnsReadBeforeAFieldTooLongToRead() {
    // The last memo opens a quote and runs for 100,001 characters without closing it.
    String csv = "Date,Payee,Amount,Memo\n01/15/2024,Grocery,-50.00,food\n01/16/2024,Shop,-5.00,\"" + "x".repeat(100_001) + "\n";
    CsvTableModel model = new CsvTableModel("CSV2QIF", null, new ByteArrayInputStream(csv.getBytes()), null, 0);
    // The mapping starts with the account type Bank, followed by the header columns that were
    // read.
    assertEquals("Bank,Date,Payee,Amount,Memo", model.getMappingString());
  }

  @Test
  void batchRunWritesQifAndLogWithinTheTrialLimit(@TempDir File dir) throws Exception {
    StringBuilder csv = new StringBuilder("Date,Payee,Amount,Category\n01/15/2024,\"Grocery, Store\",-50.00,Food\n");
    // Adds 14 rows dated Feb 1 to 14 after the January row, 15 in all.
    for (int day = 1; day <= 14; day++) csv.append("02/" + day + "/2024,Shop " + day + "," + day + ".00,Misc\n");
    ProgramRun.write(dir, "bank.csv", csv.toString());
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2qif.CSV2QIFMain", "bank.csv");
    assertEquals(0, run.exitCode, run.output);
    String qif = ProgramRun.read(new File(dir, "bank.qif"));
    // The file opens with an account header named after the input file. The quoted comma stays in
    // the payee, and the N line holds a single space.
    assertTrue(qif.startsWith("!Account\nNbank\nTBank\n^\n!Type:Bank\nD1/15/2024\nT-50.00\nN \nPGrocery, Store\nLFood\n^\n"), qif);
    assertTrue(qif.contains("PShop 9\n"), qif);
    // The trial writes ten transactions: the January row plus Shop 1 to Shop 9, so Shop 10 would
    // be the eleventh.
    assertFalse(qif.contains("PShop 10\n"), "trial run wrote past its limit:\n" + qif);
    String log = ProgramRun.read(new File(dir, "bank.log"));
    assertTrue(log.contains("Reading and writing dates in US date format."), log);
    assertTrue(log.contains("10 transactions were processed."), log);
  }
}
