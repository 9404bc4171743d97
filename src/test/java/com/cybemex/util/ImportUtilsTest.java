/*
 * Runs ImportUtils.uploadForImport against a local ImportServer reached through the
 * cybemex.import.server property, and checks that a failed upload is logged and leaves no stored
 * file.
 */
package com.cybemex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.files.ProfileSettings;
import com.cybemex.importserver.ImportServer;
import com.cybemex.ui.LogTextPane;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload for a QuickBooks Online import, against the import server's stand-in: its error path. */
class ImportUtilsTest {

  @Test
  void aServerErrorIsReportedAndNothingIsStored(@TempDir File dir) throws Exception {
    File csv = ProgramRun.write(dir, "bank.csv", "Date,Payee,Amount\n01/15/2024,Bar,-5.00\n");
    File stored = new File(dir, "server");
    ImportServer server = new ImportServer(0, stored);
    LogTextPane log = new LogTextPane();
    try {
      // The /missing prefix means no context registered on the server matches the request, so it
      // answers 404.
      System.setProperty("cybemex.import.server", server.address() + "/missing");
      ImportUtils.uploadForImport(csv, "def456", new ProfileSettings("QBO"), log);
      assertTrue(log.getText().contains("Server returned error code 404. File upload failed"), log.getText());
      assertFalse(new File(stored, "def456.csv").exists());
    } finally {
      // This runs in finally so that a failed assertion does not leave the property set or the
      // port open for later tests.
      System.clearProperty("cybemex.import.server");
      server.stop();
    }
  }
}
