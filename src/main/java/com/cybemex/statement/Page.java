package com.cybemex.statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A block of rows on one page: lines of the same width that follow each other, or a part split
 * off to the right. start and end are the x edges of its text, top and bottom its y edges.
 */
public final class Page implements Comparable<Page> {
  public int pageNumber;
  public ArrayList<Row> rows = new ArrayList<Row>();
  public float start, end, left, top, bottom;
  /** text is the lower-case text of all rows, leadingText that of the first. */
  public String text = "", leadingText = "";
  /** Recognized line number of the first row, -1 for PDF text. */
  public int firstLine = -1;
  /** hasData: a row has an amount; pinned: a row has a date or amount. */
  public boolean hasData, pinned, headerFooter;

  public Page(TextCollector collector, int number) {
    pageNumber = number;
  }

  /** Files the row here, taking it out of the block it was in. */
  public void addRow(Row row) {
    // Adding a row that is already here does nothing, so a row is never listed twice.
    if (row.block == this) {
      return;
    }
    if (row.block != null) {
      row.block.rows.remove(row);
    }
    // The block takes the page number of its first row.
    if (rows.isEmpty()) {
      pageNumber = row.pageNumber;
    }
    rows.add(row);
    // addRow neither sorts nor calls finish. assign does both after it.
    row.block = this;
  }

  /** The row has changed: keeps the rows in order. */
  public void updateRow(Row row) {
    // The whole list is re-sorted with Row's own order, whatever the row passed.
    Collections.sort(rows);
  }

  /** Derives edges and texts from the rows. */
  public void finish() {
    // An empty block keeps its old edges and texts.
    if (rows.isEmpty()) {
      return;
    }
    Row first = (Row) rows.get(0);
    left = first.left;
    firstLine = first.sourceRow;
    leadingText = first.text;
    // Start and top begin at Float.MAX_VALUE and end and bottom at 0, so the first row sets all
    // four.
    start = top = Float.MAX_VALUE;
    end = bottom = 0;
    hasData = pinned = false;
    StringBuilder all = new StringBuilder();
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      start = Math.min(start, row.start);
      end = Math.max(end, row.end);
      top = Math.min(top, row.y);
      bottom = Math.max(bottom, row.bottom);
      hasData |= row.hasAmount;
      pinned |= row.hasAmount || row.hasDate;
      all.append(all.length() > 0 ? " " : "").append(row.text);
    }
    text = all.toString();
  }

  /** Moves the block and its rows down by dy, a multiple of SegmentSink.PAGE_GAP. */
  public void shift(int dy) {
    // Page numbers move by whole pages through integer division, so a dy of 2 × PAGE_GAP moves two
    // pages. The cells still move by the full dy.
    pageNumber += dy / SegmentSink.PAGE_GAP;
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      row.pageNumber += dy / SegmentSink.PAGE_GAP;
      for (Iterator cells = row.cells.iterator(); cells.hasNext(); ) {
        Cell cell = (Cell) cells.next();
        cell.top += dy;
        cell.baseX += dy;
      }
      row.refresh();
    }
    finish();
  }

  /** Moves a row of a table on this page into this block. */
  public void assign(Row row) {
    if (row.block != this) {
      addRow(row);
      Collections.sort(rows);
      finish();
    }
  }

  /** Moves the rows of this page that lie between the block's top and bottom into it. */
  public void assignRows(ArrayList rows) {
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      // Only rows on the same page that lie wholly inside the block's current top and bottom are
      // taken. Those edges come from the last finish.
      if (row.pageNumber == pageNumber && row.y >= top && row.bottom <= bottom) {
        assign(row);
      }
    }
  }

  public int compareTo(Page other) {
    // Blocks sort by page, then top, then left.
    if (pageNumber != other.pageNumber) {
      return pageNumber - other.pageNumber;
    }
    return top != other.top ? Float.compare(top, other.top) : Float.compare(left, other.left);
  }

  @Override
  public String toString() {
    // Page numbers print starting at 1. Taking top and bottom modulo PAGE_GAP gives positions
    // within the page.
    return "Block on page " + (pageNumber + 1) + " at " + TextCollector.oneDecimal.format(top % SegmentSink.PAGE_GAP) + "-"
        + TextCollector.oneDecimal.format(bottom % SegmentSink.PAGE_GAP) + ", " + rows.size() + " rows";
  }
}
