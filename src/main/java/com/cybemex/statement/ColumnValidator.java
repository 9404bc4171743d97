package com.cybemex.statement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Checks the columns of a first try: page headers and footers repeated over the pages take no
 * part in the columns.
 */
public final class ColumnValidator {
  private final RecordReader reader;

  public ColumnValidator(RecordReader reader) {
    this.reader = reader;
  }

  /**
   * Sets rows of repeated page headers and footers ignored.
   *
   * @return true when one of them held a date or an amount, so the columns must be found again
   */
  public boolean needsRetry(ArrayList rows, TreeSet columns, int pages) {
    boolean retry = false;
    // With one page nothing is changed, and the result is false.
    for (Iterator it = rows.iterator(); it.hasNext() && pages > 1; ) {
      Row row = (Row) it.next();
      // Rows that are already ignored are passed over, so a second call reports nothing and
      // returns false.
      if (!row.ignored && row.block != null && row.block.headerFooter) {
        row.ignored = true;
        // A repeated header or footer of text only leaves the columns as they are.
        retry |= row.hasDate || row.hasAmount;
        reader.decodeText("Page header or footer: " + row);
      }
    }
    return retry;
  }
}
