package com.cybemex.statement;

import com.cybemex.files.ConversionOptions;
import com.cybemex.util.MessageSink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Finds the columns of a statement's table from the x ranges of the cells: dates line up at their
 * left edge, amounts at their right edge, text at its left edge.
 */
public final class ColumnDetector {
  private final RecordReader reader;
  private int tableRows;
  private Cell bounds;

  public ColumnDetector(MessageSink messages, RecordReader reader, ConversionOptions options, boolean creditCard) {
    this.reader = reader;
  }

  /**
   * Builds the columns of the rows; rows that are ignored, in fine print, or (after the first pass)
   * in a daily balance list take no part.
   *
   * @param pass 0 all rows, 1 rows after the section titles are known, 2 the table rows
   */
  public TreeSet findColumns(TextCollector sink, SectionTracker tracker, ArrayList rows, boolean leadingPayee,
      float baseline, float pageWidth, int pass) {
    ArrayList found = new ArrayList();
    Row first = null;
    tableRows = 0;
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      // Fine print is a row under 70% of the baseline: with a baseline of 10, rows under 7 are
      // skipped.
      if (row.ignored || row.height < baseline * 0.7f || pass > 0 && "balance".equals(tracker.labelFor("", row))) {
        continue;
      }
      if (row.hasDate && row.hasAmount) {
        tableRows++;
        // The first table row is the first row, in list order, with both a date and an amount.
        first = first == null ? row : first;
      }
      for (Iterator cells = row.cells.iterator(); cells.hasNext(); ) {
        Cell cell = (Cell) cells.next();
        // A text cell that starts a margin row is not given a column.
        if (cell.isText && cell == row.firstCell() && tracker.isMargin(row)) {
          continue;
        }
        Column column = null;
        // First fit: a cell joins the first column it fits, in creation order, not the closest
        // one.
        for (Iterator cIt = found.iterator(); cIt.hasNext() && column == null; ) {
          Column candidate = (Column) cIt.next();
          column = fits(candidate, cell) ? candidate : null;
        }
        if (column == null) {
          found.add(new Column(row, cell));
        } else {
          column.add(row, cell);
        }
      }
    }
    // Kinds are set only after every cell is counted. Until then a column has the kind of its
    // first cell.
    for (Iterator it = found.iterator(); it.hasNext(); ) {
      ((Column) it.next()).classify();
    }
    // With no row holding both a date and an amount, the first dated row is used, and here the
    // skipped rows count too.
    for (Iterator it = rows.iterator(); it.hasNext() && first == null; ) {
      Row row = (Row) it.next();
      first = row.hasDate ? row : null;
    }
    if (first != null && first.firstCell() != null) {
      // The copy keeps the row's own first cell unchanged while its box is widened to the whole
      // row.
      bounds = new Cell(first.firstCell());
      bounds.left = first.left;
      bounds.right = first.right;
      bounds.top = first.y;
    }
    reader.decodeText("Pass " + pass + ": " + found.size() + " columns, " + tableRows + " rows with a date and an amount");
    return new TreeSet(found);
  }

  /** Same kind, and dates and text at the column's left edge, amounts at its right edge. */
  private static boolean fits(Column column, Cell cell) {
    // The kinds must be the same: a date never joins an amount or text column, and the other way
    // round.
    if (cell.isDate != column.hasDate || cell.isAmount != column.hasAmount) {
      return false;
    }
    float slack = 2 * column.gap;
    // The slack is two character widths: with a gap of 6, edges up to 12 apart still line up.
    return cell.isAmount ? Math.abs(cell.right - column.right) <= slack : Math.abs(cell.left - column.left) <= slack;
  }

  /** @return the rows with a date and an amount seen by the last findColumns */
  public int columnCount() {
    return tableRows;
  }

  /** @return a cell covering the first table row of the last findColumns */
  public Cell bounds() {
    return bounds;
  }

  /** @return true for rows that close a table: balance, total and subtotal lines without a date */
  public boolean isAnchor(Row row) {
    String text = row.description;
    return !row.hasDate && (StatementParser.balanceLinePattern.matcher(text).find()
        || StatementParser.endTotalsPattern.matcher(text).find()
        || StatementParser.totalOnlyPattern.matcher(text).find()
        || StatementParser.subtotalPattern.matcher(text).find());
  }

  /**
   * Types the columns, one kind per call.
   *
   * @param typeFlags FORWARD: columns left of the left edge are dropped and the date columns join;
   *                  BACKWARD: overlapping text columns are joined; AMOUNT_FLAG: the currency columns
   *                  join; BALANCE_FLAG: the last of them is a balance column when its amounts run
   *                  with the others
   */
  public TreeSet assignType(TreeSet columns, int typeFlags, ArrayList dates, ArrayList amounts, Column[] leftEdge) {
    TreeSet typed = new TreeSet();
    for (Iterator it = columns.iterator(); it.hasNext(); ) {
      Column column = (Column) it.next();
      // With FORWARD, leftEdge must hold at least one column. Columns that end left of its left
      // edge are dropped.
      if ((typeFlags & SegmentSink.FORWARD) == 0 || column.right >= leftEdge[0].left) {
        typed.add(column);
      }
    }
    if ((typeFlags & SegmentSink.FORWARD) != 0) {
      // Adding a date column that is already present leaves the set as it was, since the same
      // column compares equal to itself.
      typed.addAll(dates);
    }
    if ((typeFlags & SegmentSink.BACKWARD) != 0) {
      Column last = null;
      // Iterates over a copy because the set changes inside the loop. last is removed and added
      // again around absorb because absorb moves the edges that order the set.
      for (Iterator it = new ArrayList(typed).iterator(); it.hasNext(); ) {
        Column column = (Column) it.next();
        if (column.hasDate || column.hasAmount) {
          // A date or amount column ends a run of text columns, so text is never joined across it.
          last = null;
        } else if (last != null && column.left <= last.right) {
          typed.remove(last);
          last.absorb(column);
          typed.remove(column);
          typed.add(last);
        } else {
          last = column;
        }
      }
    }
    if ((typeFlags & SegmentSink.AMOUNT_FLAG) != 0) {
      typed.addAll(amounts);
    }
    if ((typeFlags & SegmentSink.BALANCE_FLAG) != 0 && amounts.size() >= 2) {
      markBalance(amounts);
    }
    return typed;
  }

  /** The last currency column holds balances when each follows the one before by the row's amount. */
  private void markBalance(ArrayList amounts) {
    // Only the right-most currency column is tested. Rows are walked in the order of the sorted
    // row set.
    Column balance = (Column) amounts.get(amounts.size() - 1);
    TreeSet balanceRows = new TreeSet(balance.rows);
    int runs = 0;
    int steps = 0;
    Double before = null;
    for (Iterator it = balanceRows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      Cell value = cellIn(row, balance);
      if (value == null) {
        continue;
      }
      if (before != null) {
        for (Iterator cIt = amounts.iterator(); cIt.hasNext(); ) {
          Column column = (Column) cIt.next();
          Cell amount = column == balance ? null : cellIn(row, column);
          if (amount != null) {
            steps++;
            // Only magnitudes are compared, so the sign of the column does not matter. A balance
            // going from 100.00 to 75.00 next to an amount of 25.00 counts as a run.
            double change = value.amount - before;
            runs += Math.abs(Math.abs(change) - Math.abs(amount.amount)) < 0.005 ? 1 : 0;
            // Only the first other currency column with a cell in the row is compared.
            break;
          }
        }
      }
      before = value.amount;
    }
    // Half the steps is enough: 3 runs out of 6 steps marks the column.
    if (steps > 0 && runs * 2 >= steps) {
      balance.isBalance = true;
      reader.decodeText("Balance column " + balance);
    }
  }

  private static Cell cellIn(Row row, Column column) {
    for (Iterator it = row.cells.iterator(); it.hasNext(); ) {
      Cell cell = (Cell) it.next();
      // Looks at amount cells only and uses the loose fit, so an amount ending within two gaps of
      // the right edge counts. The first such cell in row order is returned.
      if (cell.isAmount && column.accepts(cell, 1)) {
        return cell;
      }
    }
    return null;
  }

  /**
   * @param rows table rows: a date column needs a quarter of them, and two when another has two
   * @return the date columns, left to right
   */
  public static ArrayList dateColumns(TreeSet columns, int rows, float pageWidth, boolean strict) {
    int most = 0;
    for (Iterator it = columns.iterator(); it.hasNext(); ) {
      Column column = (Column) it.next();
      most = column.hasDate ? Math.max(most, column.count()) : most;
    }
    // For 20 table rows a column needs 5 rows. For 3 rows it needs 1, or 2 when strict and some
    // date column has 2 rows or more.
    int least = Math.max(strict && most >= 2 ? 2 : 1, rows / 4);
    ArrayList dates = new ArrayList();
    for (Iterator it = columns.iterator(); it.hasNext(); ) {
      Column column = (Column) it.next();
      if (column.hasDate && column.count() >= least) {
        dates.add(column);
      }
    }
    return dates;
  }

  /**
   * @param header the table's header row, or null: a column under a balance label is a balance
   *               column
   * @return the amount columns that hold amounts of dated rows, left to right
   */
  public static ArrayList currencyColumns(TreeSet columns, ArrayList rows, ArrayList dates, String accountType,
      Row header, boolean strict) {
    ArrayList amounts = new ArrayList();
    for (Iterator it = columns.iterator(); it.hasNext(); ) {
      Column column = (Column) it.next();
      // With no date columns, every amount column counts as dated.
      boolean dated = dates.isEmpty();
      for (Iterator rIt = column.rows.iterator(); rIt.hasNext() && !dated; ) {
        dated = ((Row) rIt.next()).hasDate;
      }
      if (!column.hasAmount || !dated) {
        continue;
      }
      amounts.add(column);
      for (Iterator cIt = header == null ? null : header.cells.iterator(); cIt != null && cIt.hasNext(); ) {
        Cell label = (Cell) cIt.next();
        for (String word : StatementParser.balanceWords) {
          // A header cell overlapping the column whose lower-case text holds a balance word marks
          // it as a balance column.
          column.isBalance |= column.accepts(label, -1) && label.raw.contains(word);
        }
      }
    }
    return amounts;
  }

  /**
   * Reads the row's cells in a layout of roles: FORWARD a date, BACKWARD (or AMOUNT_FLAG,
   * BALANCE_FLAG) an amount, REVERSE_FLAG a number such as a check number, 0 none. A negative role
   * may be missing. Text before the first match is passed over; a missing role ends the layout.
   *
   * @return the cell for each role, null where none
   */
  public static Cell[] cellsFor(Row row, int[] layout) {
    Cell[] parts = new Cell[layout.length];
    ArrayList cells = new ArrayList(row.cells);
    int next = 0;
    boolean started = false;
    for (int j = 0; j < layout.length; j++) {
      int role = Math.abs(layout[j]);
      if (role == 0) {
        continue;
      }
      // Leading text cells are passed over only before the first match. After that, a text cell
      // where a role is expected fails that role.
      while (!started && next < cells.size() && ((Cell) cells.get(next)).isText) {
        next++;
      }
      // An optional role that fails does not use up the cell, so the same cell is tried for the
      // next role. The layout {FORWARD, -REVERSE_FLAG, BACKWARD} on a date and then an amount
      // gives [date, null, amount].
      Cell cell = next < cells.size() ? (Cell) cells.get(next) : null;
      if (cell != null && fitsRole(cell, role)) {
        parts[j] = cell;
        next++;
        started = true;
      } else if (layout[j] > 0) {
        break;
      }
    }
    return parts;
  }

  private static boolean fitsRole(Cell cell, int role) {
    if ((role & SegmentSink.FORWARD) != 0 && cell.isDate) {
      return true;
    }
    if ((role & (SegmentSink.BACKWARD | SegmentSink.AMOUNT_FLAG | SegmentSink.BALANCE_FLAG)) != 0 && cell.isAmount) {
      return true;
    }
    // One to nine digits with an optional trailing asterisk, as in "1234*".
    return (role & SegmentSink.REVERSE_FLAG) != 0 && !cell.isDate && !cell.isAmount && cell.text.matches("\\d{1,9}\\*?");
  }

  /** @return the rows that have cells in a date column and in a currency column, in row order */
  public static ArrayList combine(ArrayList dates, ArrayList amounts) {
    // The set holds a row only once, even when it lies in several date or currency columns.
    TreeSet rows = new TreeSet();
    for (Iterator it = dates.iterator(); it.hasNext(); ) {
      for (Iterator rIt = ((Column) it.next()).rows.iterator(); rIt.hasNext(); ) {
        Row row = (Row) rIt.next();
        for (Iterator aIt = amounts.iterator(); aIt.hasNext(); ) {
          if (((Column) aIt.next()).rows.contains(row)) {
            rows.add(row);
          }
        }
      }
    }
    return new ArrayList(rows);
  }

  public static TreeSet withoutColumn(TreeSet columns, Column column) {
    // A copy: the given set is left unchanged.
    TreeSet rest = new TreeSet(columns);
    rest.remove(column);
    return rest;
  }
}
