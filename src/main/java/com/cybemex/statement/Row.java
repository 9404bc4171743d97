package com.cybemex.statement;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * One printed line of a page: its cells in x order and what they hold. y is the top of the line
 * (each page adds SegmentSink.PAGE_GAP), height the font size and width the font weight.
 */
public final class Row implements Comparable<Row> {
  private static int created;

  public TreeSet cells = new TreeSet();
  public float y, bottom, height, left, right, width, spacing;
  /** start and end are the left and right edges of the text. */
  public float start, end;
  public int pageNumber, pageDepth;
  public Page block;
  /** text is the lower-case line; key keeps only letters and digits, normalized only letters. */
  public String text = "", normalized = "", key = "", description = "";
  public boolean hasDate, hasAmount, textOnly, flagged, skipped, ignored, isSummary, used, sectionBreak;
  /** Amount runs (groups ending in amounts), dates and amounts on the line. */
  public int run, dates, amounts;
  public Cell header;
  /** Recognized line number, -1 for PDF text. */
  public int sourceRow = -1;
  /** Rows of recognized lines take only words of their line; closed rows take nothing more. */
  public boolean locked, closed;
  /** trusted: every cell is; freeText: no date and no amount; hasItems: a cell is a form item number. */
  public boolean trusted, freeText, hasItems;

  private final TextCollector collector;
  /**
   * Each row takes the next number from a counter shared by all rows. compareTo uses it as the
   * last tie-break, so two rows with the same page, y and left still never compare equal and a
   * TreeSet keeps both.
   */
  private final int serial = created++;

  public Row(TextCollector collector) {
    this.collector = collector;
  }

  /**
   * @return true when the segment continues this line: same page, and the same recognized line or
   * the same baseline
   */
  public boolean accepts(TextSegment segment) {
    // A closed row accepts nothing. An open row with no cells accepts any segment, from any page.
    if (closed || cells.isEmpty()) {
      return !closed;
    }
    if (segment.page != pageNumber) {
      return false;
    }
    // Once a row is locked, only a recognized word with the same line number continues it. A
    // recognized word never joins by baseline.
    if (locked || segment.word != null) {
      return segment.word != null && segment.word.linenum == sourceRow;
    }
    // The baseline is taken from the last cell. The tolerance is 30% of the taller of row and
    // segment, for example 0.3 * max(10, 8) = 3.
    float baseline = ((Cell) cells.last()).baseX;
    return Math.abs(segment.y + segment.height - baseline) <= Math.max(height, segment.height) * 0.3f;
  }

  /** @return true when the segment overlaps the line vertically */
  public boolean isAligned(TextSegment segment) {
    return segment.page == pageNumber && segment.y < bottom && segment.y + segment.height > y;
  }

  /**
   * Adds the segment to the cell it continues, or as a new cell. Amounts and dates stay cells of
   * their own.
   *
   * @return a segment pushed out of the row, null when none
   */
  public TextSegment add(TextSegment segment) {
    Cell cell = new Cell(collector, segment);
    Cell last = cells.isEmpty() ? null : (Cell) cells.last();
    // A segment joins the last cell when it starts no more than half a unit left of that cell's
    // right edge, and the gap is at most half the taller height times pageScale. For example,
    // heights 10 and 8 at scale 1 allow a gap of 5. An amount never joins a cell that already
    // holds a word character.
    boolean join = last != null && segment.left >= last.right - 0.5f
        && segment.left - last.right <= Math.max(height, segment.height) * 0.5f * collector.pageScale
        && !(cell.isAmount && last.text.matches(".*\\w.*"));
    // Merging is tried on a copy first. The join stands only if the result keeps the same amount
    // and date flags, so an amount or date is not turned into plain text.
    if (join && (last.isAmount || last.isDate)) {
      Cell joined = new Cell(last);
      joined.merge(cell, null);
      join = joined.isAmount == last.isAmount && joined.isDate == last.isDate;
    }
    if (join) {
      // The cell leaves the set before merging and goes back after, so the set re-sorts it if
      // merging changes its ordering.
      cells.remove(last);
      last.merge(cell, null);
      cells.add(last);
    } else {
      cells.add(cell);
    }
    if (segment.word != null) {
      locked = true;
      sourceRow = segment.word.linenum;
    }
    pageNumber = segment.page;
    refresh();
    // This code never pushes a segment out.
    return null;
  }

  /** Completes the line after its last segment. */
  public void finish() {
    refresh();
  }

  /** Derives bounds, texts, flags and counts from the cells. */
  public void refresh() {
    // An empty row keeps its previous bounds, texts and flags.
    if (cells.isEmpty()) {
      return;
    }
    y = Float.MAX_VALUE;
    bottom = height = width = 0;
    left = Float.MAX_VALUE;
    right = 0;
    hasDate = hasAmount = textOnly = flagged = hasItems = false;
    trusted = true;
    run = dates = amounts = 0;
    int chars = 0;
    float inked = 0;
    StringBuilder line = new StringBuilder(), words = new StringBuilder();
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      y = Math.min(y, cell.top);
      bottom = Math.max(bottom, cell.top + cell.height);
      height = Math.max(height, cell.height);
      width = Math.max(width, cell.width);
      left = Math.min(left, cell.left);
      right = Math.max(right, cell.right);
      chars += cell.text.length();
      inked += cell.right - cell.left;
      line.append(line.length() > 0 ? " " : "").append(cell.raw);
      if (cell.isDate) {
        hasDate = true;
        dates++;
      } else if (cell.isAmount) {
        hasAmount = true;
        amounts++;
        // run counts groups of consecutive amount cells. For example, amount, amount, text, amount
        // gives run 2 and amounts 3.
        Cell next = (Cell) cells.higher(cell);
        if (next == null || !next.isAmount) {
          run++;
        }
      } else {
        if (cell.isText) {
          textOnly = true;
        }
        words.append(words.length() > 0 ? " " : "").append(cell.raw);
      }
      // A cell of 3 to 9 digits followed by '*' flags the row.
      flagged |= cell.text.matches("\\d{3,9}\\*");
      trusted &= cell.trusted;
      hasItems |= cell.itemNumber;
    }
    start = left;
    end = right;
    freeText = !hasDate && !hasAmount;
    // spacing is the inked width per character. For example, cells 40 and 20 wide holding 12
    // characters give 60 / 12 = 5.
    spacing = chars > 0 ? inked / chars : 0;
    text = line.toString();
    key = text.replaceAll("[^a-z0-9]+", " ").trim();
    normalized = text.replaceAll("[^a-z()&/ ]", "").replaceAll("\\s+", " ").trim();
    // description is built only from cells that are neither dates nor amounts.
    description = words.toString().replaceAll("[^a-z0-9#&/ ]", "").replaceAll("\\s+", " ").trim();
  }

  public Cell firstCell() {
    return cells.isEmpty() ? null : (Cell) cells.first();
  }

  /** @return the first text cell, or the first cell when there is none */
  public Cell leadCell() {
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      if (cell.isText) {
        return cell;
      }
    }
    return firstCell();
  }

  /** @return the cell with the longest text */
  public Cell mainCell() {
    Cell main = null;
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      if (main == null || cell.text.length() > main.text.length()) {
        main = cell;
      }
    }
    return main;
  }

  /** @return a cell covering the cells that start at the top of the row */
  public Cell topSpan() {
    Cell span = null;
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      // A cell counts as top when its top lies within half the row height of the row's y.
      if (cell.top - y < height * 0.5f) {
        if (span == null) {
          span = new Cell(cell);
        } else {
          span.merge(cell, " ");
        }
      }
    }
    return span;
  }

  /** @return a cell covering the leading cells, up to the first gap wider than two spacings */
  public Cell span() {
    Cell span = null;
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      if (span == null) {
        span = new Cell(cell);
      } else if (cell.left - span.right <= 2 * spacing) {
        span.merge(cell, " ");
      } else {
        break;
      }
    }
    return span;
  }

  /**
   * Moves the cells that start at or right of fromX into a new row, shifted by dx and dy.
   */
  public Row shifted(float fromX, float dx, float dy) {
    Row moved = new Row(collector);
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      if (cell.left >= fromX) {
        // The cells leave this row, and both rows are refreshed below.
        it.remove();
        cell.left += dx;
        cell.right += dx;
        cell.top += dy;
        cell.baseX += dy;
        moved.cells.add(cell);
      }
    }
    // The page moves by whole PAGE_GAP steps, and the cast truncates. For example, dy 2000 gives
    // +2 and dy 1500 gives +1.
    moved.pageNumber = pageNumber + (int) (dy / SegmentSink.PAGE_GAP);
    moved.sourceRow = sourceRow;
    moved.refresh();
    refresh();
    return moved;
  }

  public void addCell(Cell cell) {
    cells.add(cell);
  }

  public int compareTo(Row other) {
    if (pageNumber != other.pageNumber) {
      return pageNumber - other.pageNumber;
    }
    if (y != other.y) {
      return Float.compare(y, other.y);
    }
    return left != other.left ? Float.compare(left, other.left) : serial - other.serial;
  }

  @Override
  public String toString() {
    // y modulo PAGE_GAP gives the position on the page. The page is shown one-based.
    StringBuilder line = new StringBuilder("p" + (pageNumber + 1) + " " + TextCollector.oneDecimal.format(y % SegmentSink.PAGE_GAP) + ":");
    for (Iterator it = cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      line.append(" [").append(cell.text).append(cell.isDate ? " D" : cell.isAmount ? " $" : "").append("]");
    }
    return line.toString();
  }
}
