/*
 * Exercises CSV to OFX conversion in four ways. CSV2OFXMain and its Classic entry run in a child
 * JVM through ProgramRun. A direct CsvOfxConverter call must log its failure. A Convert in the
 * window is followed by an Import to a local ImportServer. The last test builds the institution
 * list dialog from the class path's fidir.txt.
 */
package com.cybemex.csv2ofx;

import static com.cybemex.pdf2qif.PdfConverterTest.find;
import static com.cybemex.pdf2qif.PdfConverterTest.showing;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.gui.FiListDialog;
import com.cybemex.gui.MainFrame;
import com.cybemex.gui.MainFrameTest;
import com.cybemex.gui.LogTextArea;
import com.cybemex.importserver.ImportServer;
import com.cybemex.io.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSV2OFXMainTest {

  @Test
  void batchRunWritesOfxAndLogWithinTheTrialLimit(@TempDir File dir) throws Exception {
    StringBuilder csv = new StringBuilder("Date,Check Number,Description,Amount\n");
    // Fifteen rows, dated Feb 1 to 15, with check numbers 101 to 115 and amounts -1.00 to -15.00.
    for (int day = 1; day <= 15; day++) csv.append("02/" + day + "/2024," + (100 + day) + ",Shop " + day + ",-" + day + ".00\n");
    ProgramRun.write(dir, "bank.csv", csv.toString());
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2ofx.CSV2OFXMain", "bank.csv");
    assertEquals(0, run.exitCode, run.output);
    String ofx = ProgramRun.read(new File(dir, "bank.ofx"));
    assertTrue(ofx.startsWith("OFXHEADER:100"), ofx);
    assertTrue(ofx.contains("<BANKMSGSRSV1>") && ofx.contains("<CHECKNUM>101\r\n"), ofx);
    // OFX lines end with CRLF, and each transaction field is indented by six tabs.
    assertTrue(ofx.contains("<DTPOSTED>20240201\r\n\t\t\t\t\t\t<TRNAMT>-1.00"), ofx);
    // The trial writes 10 transactions; the balance still counts every row.
    assertEquals(10, ofx.split("<STMTTRN>").length - 1, ofx);
    assertTrue(ofx.contains("<NAME>Shop 10\r\n") && !ofx.contains("<NAME>Shop 11"), ofx);
    // -120.00 is the sum of all fifteen amounts, 1 + 2 + … + 15 = 120. The ten written rows alone
    // would give -55.00.
    assertTrue(ofx.contains("<BALAMT>-120.00\r\n"), ofx);
    assertTrue(ofx.trim().endsWith("</OFX>"), ofx);
    String log = ProgramRun.read(new File(dir, "bank.log"));
    assertTrue(log.contains("Reading dates in US date format."), log);
    assertTrue(log.contains("10 transactions were processed."), log);
  }

  @Test
  void batchRunOfAFileNotNamedCsvKeepsItsWholeName(@TempDir File dir) throws Exception {
    ProgramRun.write(dir, "bank.txt", "Date,Description,Amount\n01/15/2024,Grocery Store,-50.00\n");
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2ofx.CSV2OFXMain", "bank.txt");
    assertEquals(0, run.exitCode, run.output);
    // Only a .csv suffix is replaced, so bank.txt yields bank.txt.ofx.
    String ofx = ProgramRun.read(new File(dir, "bank.txt.ofx"));
    assertTrue(ofx.contains("<NAME>Grocery Store\r\n") && ofx.trim().endsWith("</OFX>"), ofx);
  }

  @Test
  void classicBatchRunWritesOfxAndLog(@TempDir File dir) throws Exception {
    ProgramRun.write(dir, "bank.csv", "Date,Description,Amount\n"
        + "01/15/2024,Grocery Store,-50.00\n01/20/2024,Employer,1200.00\n01/25/2024,City Market,-100.25\n");
    // The $ names the nested Classic class, which is started as its own main class.
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.csv2ofx.CSV2OFXMain$Classic", "bank.csv");
    assertEquals(0, run.exitCode, run.output);
    String ofx = ProgramRun.read(new File(dir, "bank.ofx"));
    assertTrue(ofx.startsWith("OFXHEADER:100"), ofx);
    assertEquals(3, ofx.split("<STMTTRN>").length - 1, ofx);
    assertTrue(ofx.contains("<DTPOSTED>20240115\r\n\t\t\t\t\t\t<TRNAMT>-50.00"), ofx);
    assertTrue(ofx.contains("<NAME>Employer"), ofx);
    assertTrue(ofx.trim().endsWith("</OFX>"), ofx);
    String log = ProgramRun.read(new File(dir, "bank.log"));
    // The account takes its name from the input file, and the three lines all become transactions.
    assertTrue(log.contains("Finished Account bank: 3 Lines, 3 Transactions"), log);
  }

  @Test
  void aClassicConversionThatFailsSaysSoInTheLog() throws Exception {
    StringBuilder header = new StringBuilder("Date,Payee,Amount"), row = new StringBuilder("01/15/2024,Shop,-5.00");
    // Adds 200 columns, C0 to C199, after Date, Payee and Amount, each holding x in the data row.
    for (int i = 0; i < 200; i++) { header.append(",C").append(i); row.append(",x"); }
    LogTextArea log = new LogTextArea();
    new CsvOfxConverter("CSV2OFX Converter Trial", null, "ofx", log).writeOutput(new InputSource(new ByteArrayInputStream((header + "\n" + row + "\n").getBytes()), 0L),
        new ByteArrayOutputStream(), "wide", false, false, "Bank", "", "", "", new ArrayList(), null, null);
    // The failure may be logged after writeOutput returns, so the log is polled for up to five
    // seconds (100 × 50 ms).
    for (int i = 0; i < 100 && !log.getText().contains("Conversion failed"); i++) Thread.sleep(50);
    // The logged failure names the exception class, here ArrayIndexOutOfBoundsException.
    assertTrue(log.getText().contains("Conversion failed: java.lang.ArrayIndexOutOfBoundsException"), log.getText());
  }

  /** The qb target's Import, after a Convert in the window, uploads the CSV to the import server. */
  @Test
  void importUploadsTheConvertedCsvToTheImportServer(@TempDir File dir) throws Exception {
    File csv = ProgramRun.write(dir, "bank.csv", "Date,Description,Amount\n01/15/2024,Grocery Store,-50.00\n");
    // Port 0 lets the system choose a free port. The server's address is then set as the system
    // property the Import action reads.
    ImportServer server = new ImportServer(0, new File(dir, "server"));
    System.setProperty("cybemex.import.server", server.address());
    MainFrameTest.Store store = new MainFrameTest.Store();
    MainFrame app = new MainFrame(new String[] {"-console"}, "csv2qb Convert", "csv2qb", ProductInfo.VERSION, "csv", "qb",
        true, true, false, "Destination Account Info", store, e -> { });
    try {
      AbstractButton importButton = find(app.getFrame(), AbstractButton.class, "Import");
      // Import stays disabled until a conversion has run.
      assertFalse(importButton.isEnabled());
      OfxConverter converter = new OfxConverter(app.getFrame().getTitle(), app.getFrame(), "qb", "csv2qb Convert", "csv2qb",
          store, app.getResultPanel().logPane);
      // The conversion is posted to the event thread, so this thread can find and close the trial
      // notice dialog it shows.
      SwingUtilities.invokeLater(() -> converter.convertFromDialog(false, app.getFrame(), app, csv, new ArrayList(), false, false));
      // showing returns the displayed JDialog, here the trial notice, which is closed before
      // Import is checked.
      showing(JDialog.class).dispose(); // the trial notice
      assertTrue(importButton.isEnabled());
      // The confirm page then opens in a browser, which this machine may not have.
      SwingUtilities.invokeLater(importButton::doClick);
      File stored = new File(dir, "server/bank.csv");
      // Waits up to ten seconds for the server to store the upload under server/bank.csv, then
      // requires the same bytes as the input.
      for (int i = 0; i < 100 && !stored.exists(); i++) Thread.sleep(100);
      assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(stored.toPath()));
      // An empty invokeAndWait lets pending event-thread work finish before the log is read.
      SwingUtilities.invokeAndWait(() -> { });
      String log = app.getResultPanel().logPane.getText();
      assertTrue(log.contains("Transactions uploaded successfully to " + server.address()), log);
    } finally {
      // Clearing the property, stopping the server and disposing the frame run even when an
      // assertion fails, so later tests start clean.
      System.clearProperty("cybemex.import.server");
      server.stop();
      app.getFrame().dispose();
    }
  }

  @Test
  void quickBooksInstitutionListSkipsARowShortOfItsShiftedColumns() {
    // The test class path's fidir.txt holds a full QuickBooks row and one of twelve columns.
    assertTrue(new FiListDialog("QuickBooks Account Info", new JTextField(), "Bank").ready);
  }
}
