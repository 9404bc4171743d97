package com.cybemex.statement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Drops text lines such as "continued on next page" from the rows, and passes over fine print
 * when amounts are moved to the rows above.
 */
public final class RowFilter {

  public RowFilter() {
  }

  /** @return the rows without text lines that match StatementParser.continuedPattern */
  public ArrayList filter(RecordReader reader, ColumnDetector detector, ArrayList rows, float baseline) {
    ArrayList kept = new ArrayList();
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      boolean plain = !row.hasDate && !row.hasAmount;
      // A row is dropped only when it has no date or amount, is not an anchor, and matches the
      // pattern.
      if (plain && !detector.isAnchor(row) && StatementParser.continuedPattern.matcher(row.text).find()) {
        reader.decodeText("Dropped " + row);
        continue;
      }
      // skipped is set anew for every kept row. For example, with baseline 10, plain rows under
      // 8.5 high are skipped.
      row.skipped = plain && row.height < baseline - 1.5f;
      kept.add(row);
    }
    return kept;
  }
}
