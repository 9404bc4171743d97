package com.cybemex.statement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Joins rows that stand on the same printed line but were read apart, such as an amount set a
 * little lower than its text.
 */
public final class RowMerger {
  private final RecordReader reader;

  public RowMerger(RecordReader reader, TextCollector collector) {
    this.reader = reader;
  }

  /**
   * A row joins the row before it when they are on one page, overlap by more than half a line
   * height and have no cells over each other.
   *
   * @return the rows after joining, or null when none were joined
   */
  public ArrayList merge(ArrayList rows) {
    ArrayList merged = new ArrayList();
    Row last = null;
    boolean joined = false;
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      // Each row is compared with the last kept row, so several rows can fold into one.
      if (last != null && sameLine(last, row)) {
        reader.decodeText("Joining " + row + " to " + last);
        for (Iterator cells = row.cells.iterator(); cells.hasNext(); ) {
          last.addCell((Cell) cells.next());
        }
        last.refresh();
        // The joined row also leaves its page block, so it is not read again from there.
        if (row.block != null) {
          row.block.rows.remove(row);
        }
        joined = true;
      } else {
        merged.add(row);
        last = row;
      }
    }
    // null means nothing changed, so a caller can keep the list it passed.
    return joined ? merged : null;
  }

  private static boolean sameLine(Row above, Row row) {
    if (above.pageNumber != row.pageNumber || above.cells.isEmpty() || row.cells.isEmpty()
        || Math.min(above.bottom, row.bottom) - Math.max(above.y, row.y) <= 0.5f * Math.min(above.height, row.height)) {
      return false;
    }
    for (Iterator it = row.cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      for (Iterator aIt = above.cells.iterator(); aIt.hasNext(); ) {
        Cell other = (Cell) aIt.next();
        // Any horizontal overlap between cells blocks the join. Cells that only touch edges do
        // not.
        if (cell.left < other.right && cell.right > other.left) {
          return false;
        }
      }
    }
    return true;
  }
}
