package com.cybemex.qif2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QIF2CSVClassTest {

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
    assertTrue(csv.contains("1/20/2024,,Employer,,1200.00,Salary"), csv);
    assertTrue(csv.contains("Food,Fruit,-60.00,Household,,-40.00"), csv);
    assertTrue(csv.contains("!Type:Memorized"), csv);
    String log = ProgramRun.read(new File(dir, "some.log"));
    assertTrue(log.contains("4 transactions"), log);
  }
}
