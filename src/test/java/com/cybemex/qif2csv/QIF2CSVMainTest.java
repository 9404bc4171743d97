package com.cybemex.qif2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QIF2CSV 002: the newer window converts a file given on the command line and exits. */
class QIF2CSVMainTest {

  @Test
  void batchRunWritesCsvAndLogWithinTheTrialLimit(@TempDir File dir) throws Exception {
    StringBuilder qif = new StringBuilder(QIF2CSVClassTest.BANK);
    for (int day = 1; day <= 10; day++) {
      qif.append("D02/" + day + "/2024\nT-" + day + ".00\nPShop " + day + "\n^\n");
    }
    ProgramRun.write(dir, "bank.qif", qif.toString());
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.qif2csv.QIF2CSVMain", "bank.qif");
    assertEquals(0, run.exitCode, run.output);
    String csv = ProgramRun.read(new File(dir, "bank.csv"));
    assertTrue(csv.contains("!Type:Memorized"), csv);
    assertTrue(csv.contains("1/15/2024,,Grocery Store,,-50.00,Food,,\n"), csv);
    // Splits are decomposed only when the setting is on; it is off at first.
    assertTrue(csv.contains("1/25/2024,,City Market,,-100.00,,,\n"), csv);
    assertTrue(csv.contains("2/1/2024,,Shop 1,,-1.00"), csv);
    assertFalse(csv.contains("Shop 10"), "trial run wrote past its limit:\n" + csv);
    String log = ProgramRun.read(new File(dir, "bank.log"));
    assertTrue(log.contains("Reading and writing dates in US date format."), log);
    assertTrue(log.contains("..Created"), log);
  }
}
