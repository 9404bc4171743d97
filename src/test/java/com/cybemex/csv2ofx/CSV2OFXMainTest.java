package com.cybemex.csv2ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSV2OFXMainTest {

  @Test
  void classicBatchRunWritesOfxAndLog(@TempDir File dir) throws Exception {
    ProgramRun.write(dir, "bank.csv", "Date,Description,Amount\n"
        + "01/15/2024,Grocery Store,-50.00\n01/20/2024,Employer,1200.00\n01/25/2024,City Market,-100.25\n");
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2ofx.CSV2OFXMain$Classic", "bank.csv");
    assertEquals(0, run.exitCode, run.output);
    String ofx = ProgramRun.read(new File(dir, "bank.ofx"));
    assertTrue(ofx.startsWith("OFXHEADER:100"), ofx);
    assertEquals(3, ofx.split("<STMTTRN>").length - 1, ofx);
    assertTrue(ofx.contains("<DTPOSTED>20240115\r\n\t\t\t\t\t\t<TRNAMT>-50.00"), ofx);
    assertTrue(ofx.contains("<NAME>Employer"), ofx);
    assertTrue(ofx.trim().endsWith("</OFX>"), ofx);
    String log = ProgramRun.read(new File(dir, "bank.log"));
    assertTrue(log.contains("Finished Account bank: 3 Lines, 3 Transactions"), log);
  }
}
