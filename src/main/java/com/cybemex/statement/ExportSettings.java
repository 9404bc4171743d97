package com.cybemex.statement;

import com.cybemex.qif.BaseWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * CSV writer for statement rows: one line of quoted fields for each call.
 */
public final class ExportSettings extends BaseWriter {

  /**
   * @param title    window title; a skip word in it switches output off
   * @param out      where the CSV goes
   * @param writeUsDates date order of the rows, already applied by the reader
   * @param baseName default account name
   */
  public ExportSettings(String title, OutputStream out, boolean writeUsDates, String baseName,
      boolean allowDates, boolean hasBalance, boolean allowMemo) {
    // The format name passed up is always "CSV", whatever the flags say.
    super(title, "CSV", allowDates, hasBalance, allowMemo);
    defaultAccount = baseName;
    output = new BufferedOutputStream(out);
  }

  /**
   * Writes the fields as one CSV line, each in double quotes, unless output was stopped. Every
   * call counts as an entry and a transaction, written or not.
   */
  @Override
  public void writeHeaders(String[] fields) {
    if (!disabled && output != null) {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < fields.length; i++) {
        // A null field is written as an empty quoted field, so every line keeps the same column
        // count.
        String field = fields[i] == null ? "" : fields[i];
        // Quotes inside a field are doubled, so a"b is written as "a""b".
        line.append(i > 0 ? "," : "").append('"').append(field.replace("\"", "\"\"")).append('"');
      }
      try {
        output.write(line.append("\n").toString().getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        // A write failure is kept in errorMessage rather than thrown, and the counters below still
        // advance.
        errorMessage = e.toString();
      }
    }
    // Both counters also count calls made while output was off or failed.
    transactionCount++;
    entryCount++;
  }
}
