/*
 * Checks ExportSettings, which writes each array passed to writeHeaders as one quoted CSV line,
 * and how it keeps counting after disable is called. A small StreamLogger subclass gathers the
 * messages that finish reports so their text can be searched.
 */
package com.cybemex.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.files.StreamLogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The CSV writer of statement rows: quoting, counting, and the stop the trial sets. */
class ExportSettingsTest {

  /**
   * Appends warnings, debug and summary messages alike to one buffer, so the assertions do not
   * depend on which kind finish uses.
   */
  static final class Log extends StreamLogger {
    final StringBuilder text = new StringBuilder();
    @Override public void reportWarning(String value) { text.append(value); }
    @Override public void reportDebug(String value) { text.append(value); }
    @Override public void reportSummary(String value) { text.append(value); }
  }

  @Test
  void eachCallWritesOneLineOfQuotedFields() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExportSettings writer = new ExportSettings("PDF2CSV Trial", out, true, "statement", false, false, false);
    writer.writeHeaders(new String[] {"Date", "Payee", "Amount"});
    // Each field is wrapped in quotes, an embedded quote is doubled, a comma stays inside the
    // quotes, and null becomes an empty quoted field.
    writer.writeHeaders(new String[] {"1/5/2024", "Joe's \"Diner\", Main St", null});
    writer.finish(null);

    assertEquals("\"Date\",\"Payee\",\"Amount\"\n\"1/5/2024\",\"Joe's \"\"Diner\"\", Main St\",\"\"\n",
        out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void afterTheStopNothingMoreIsWrittenButEntriesAreStillCounted() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExportSettings writer = new ExportSettings("PDF2CSV Trial", out, true, "statement", false, false, false);
    for (int i = 0; i < 12; i++) {
      writer.writeHeaders(new String[] {"row" + i});
      // Disabling after row9, the tenth row, leaves rows 10 and 11 counted but unwritten: ten
      // lines ending in row9 and a summary naming 12 entries.
      if (i == 9) {
        writer.disable();
      }
    }
    Log log = new Log();
    writer.finish(log);

    String csv = out.toString(StandardCharsets.UTF_8);
    // split drops the trailing empty string, so the final newline adds no element to the count.
    assertEquals(10, csv.split("\n").length);
    assertTrue(csv.endsWith("\"row9\"\n"));
    assertTrue(log.text.toString().contains("12 entries"), log.text.toString());
  }
}
