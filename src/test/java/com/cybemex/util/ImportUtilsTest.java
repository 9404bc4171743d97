package com.cybemex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.files.ProfileSettings;
import com.cybemex.importserver.ImportServer;
import com.cybemex.ui.LogTextPane;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload for a QuickBooks Online import, against the import server's stand-in. */
class ImportUtilsTest {

  @Test
  void uploadSendsTheCsvAndReportsServerErrors(@TempDir File dir) throws Exception {
    File csv = ProgramRun.write(dir, "bank.csv", "Date,Payee,Amount\n01/15/2024,\"Caf\u00e9, Bar\",-5.00\n");
    File stored = new File(dir, "server");
    ImportServer server = new ImportServer(0, stored);
    LogTextPane log = new LogTextPane();
    ProfileSettings account = new ProfileSettings("QBO");
    account.setAccountType("Bank");
    try {
      System.setProperty("cybemex.import.server", server.address());
      try {
        ImportUtils.uploadForImport(csv, "abc123", account, log);
      } catch (UnsupportedOperationException noBrowser) {
        // The confirm page opens in a browser, which this machine may not have.
      }
      assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(new File(stored, "abc123.csv").toPath()));
      assertTrue(log.getText().contains("Transactions uploaded successfully to " + server.address()), log.getText());
      // A server that answers with an error status gets its code reported, and nothing is stored.
      System.setProperty("cybemex.import.server", server.address() + "/missing");
      ImportUtils.uploadForImport(csv, "def456", account, log);
      assertTrue(log.getText().contains("Server returned error code 404. File upload failed"), log.getText());
      assertFalse(new File(stored, "def456.csv").exists());
    } finally {
      System.clearProperty("cybemex.import.server");
      server.stop();
    }
  }
}
