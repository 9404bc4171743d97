package com.cybemex.statement;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A column of the statement's table: its edges, its rows and what its cells hold. gap is the
 * width of one character.
 */
public final class Column implements Comparable<Column> {
  private static int created;

  public ArrayList rows = new ArrayList();
  public float left, right, gap;
  public boolean marked, hasDate, hasAmount, isBalance;
  /** Amounts with a trailing sign, with a sign at left, or with any sign. */
  public boolean trailing, signedLeft, signed;
  /** Cells that name a transfer type. */
  public int hits;
  /** The column has two rows or more. */
  public boolean popular;
  /** The whole lower-case text of a value of a date or amount column, null for text. */
  public Pattern pattern;

  private static final Pattern datePattern = Pattern.compile("^(\\d{1,2}[/.-]\\d{1,2}([/.-]\\d{2,4})?"
      + "|[a-z]{3,9}\\.? ?\\d{1,2}(,? ?\\d{2,4})?|\\d{1,2}[ -]?[a-z]{3,9}\\.?([ ,-]+\\d{2,4})?)$");
  private static final Pattern amountPattern = Pattern.compile("^" + RecordReader.amountPattern + " ?(cr|db|dr|-|\\+)?$");

  private final int serial = created++;
  private int cells, dateCells, amountCells;

  /** Starts a column with one cell of a row. */
  public Column(Row row, Cell cell) {
    rows.add(row);
    left = cell.left;
    right = cell.right;
    // The average character width: a cell 60 wide with 10 characters gives 6. Empty text falls
    // back to half the height.
    gap = cell.text.length() > 0 ? (cell.right - cell.left) / cell.text.length() : cell.height / 2;
    hasDate = cell.isDate;
    hasAmount = cell.isAmount;
    isBalance = cell.isBalance;
    // An amount like "12.50-", with the sign after the last digit.
    trailing = cell.isAmount && cell.text.matches(".*\\d[-+]$");
    // A sign or an opening parenthesis before the first digit, as in "-12.50" or "(12.50)".
    signedLeft = cell.isAmount && cell.text.matches("^[^\\d]*[-+(].*");
    signed = cell.isAmount && cell.amount < 0;
    count(cell);
  }

  /** Adds a cell of the row: the column widens to cover it. */
  public void add(Row row, Cell cell) {
    if (!rows.contains(row)) {
      rows.add(row);
    }
    left = Math.min(left, cell.left);
    right = Math.max(right, cell.right);
    trailing |= cell.isAmount && cell.text.matches(".*\\d[-+]$");
    signedLeft |= cell.isAmount && cell.text.matches("^[^\\d]*[-+(].*");
    signed |= cell.isAmount && cell.amount < 0;
    count(cell);
  }

  private void count(Cell cell) {
    cells++;
    dateCells += cell.isDate ? 1 : 0;
    amountCells += cell.isAmount ? 1 : 0;
    hits += StatementParser.transferPattern.matcher(cell.raw).find() ? 1 : 0;
    // Updated on every count, so it is correct as soon as a second row joins.
    popular = rows.size() >= 2;
  }

  /**
   * Sets the kind from most of its cells: dates, amounts or text (marked when it has two rows or
   * more), and the pattern of its values.
   */
  public void classify() {
    // A strict majority is needed: 3 date cells out of 6 is not enough. Dates take precedence over
    // amounts.
    hasDate = dateCells * 2 > cells;
    hasAmount = !hasDate && amountCells * 2 > cells;
    marked = !hasDate && !hasAmount && popular;
    pattern = hasDate ? datePattern : hasAmount ? amountPattern : null;
  }

  public int count() {
    return rows.size();
  }

  public float width() {
    return right - left;
  }

  /**
   * @param mode -1 any overlap, 0 within the edges, 1 within one gap more, or an amount ending
   *             within two gaps of the right edge
   */
  public boolean accepts(Cell cell, int mode) {
    if (mode < 0) {
      return cell.right >= left && cell.left <= right;
    }
    // Mode 0 still allows half a unit on either side.
    float slack = mode > 0 ? gap : 0.5f;
    // Amounts line up at the right, so in mode 1 an amount whose right edge is within two gaps
    // still fits, however far it reaches to the left.
    return cell.left >= left - slack && cell.right <= right + slack
        || mode > 0 && hasAmount && cell.isAmount && Math.abs(cell.right - right) <= 2 * gap;
  }

  /** Strict fits within the column, loose overlaps it. */
  public boolean accepts(Cell cell, boolean strict) {
    return accepts(cell, strict ? 1 : -1);
  }

  /**
   * @return how close a date or amount cell is to a column of its kind (higher is closer), 0 for
   * other cells
   */
  public float proximity(Cell cell, boolean date, boolean amount) {
    if (date && hasDate) {
      // 1 / (1 + distance): a distance of 0 gives 1, a distance of 3 gives 0.25.
      return 1f / (1f + Math.abs(cell.left - left));
    }
    if (amount && hasAmount) {
      return 1f / (1f + Math.abs(cell.right - right));
    }
    return 0f;
  }

  /** @return the width that the cell shares with the column */
  public float overlap(Cell cell) {
    // Cells that do not touch the column give 0, never a negative width.
    return Math.max(0f, Math.min(right, cell.right) - Math.max(left, cell.left));
  }

  /** Takes over the other column's rows, edges and kinds. */
  public void absorb(Column other) {
    for (Object row : other.rows) {
      if (!rows.contains(row)) {
        rows.add(row);
      }
    }
    left = Math.min(left, other.left);
    right = Math.max(right, other.right);
    gap = Math.min(gap, other.gap);
    marked |= other.marked;
    hasDate |= other.hasDate;
    hasAmount |= other.hasAmount;
    isBalance |= other.isBalance;
    trailing |= other.trailing;
    signedLeft |= other.signedLeft;
    signed |= other.signed;
    // The cell counts stay this column's own; only the flags and hits are combined.
    hits += other.hits;
  }

  /** @return "date", "amount" or "text", the kind of values in the column */
  public String key() {
    // A balance column keys as "amount" even when most of its cells are not amounts.
    return hasDate ? "date" : hasAmount || isBalance ? "amount" : "text";
  }

  public int compareTo(Column other) {
    if (left != other.left) {
      return Float.compare(left, other.left);
    }
    // Left edge, then right edge, then creation order, so distinct columns never compare equal and
    // are never merged in a TreeSet.
    return right != other.right ? Float.compare(right, other.right) : serial - other.serial;
  }

  @Override
  public String toString() {
    return "Column " + TextCollector.oneDecimal.format(left) + "-" + TextCollector.oneDecimal.format(right) + " "
        + key() + (marked ? " marked" : "") + (isBalance ? " balance" : "") + ", " + count() + " rows";
  }
}
