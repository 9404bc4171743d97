package com.cybemex.statement;

import com.cybemex.util.MessageSink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The titled sections of a statement (credits, debits, checks, fees ...) and what is known of its
 * sides: separate credits and debits, combined transactions, checks.
 */
public final class SectionTracker {
  public boolean credits, debits, hasChecks, hasCredits;
  public ArrayList sections = new ArrayList();

  private final RecordReader reader;
  private final ArrayList margins = new ArrayList();

  public SectionTracker(MessageSink messages, RecordReader reader, ColumnDetector detector, float pageHeight, float pageWidth) {
    this.reader = reader;
  }

  public void add(Section section) {
    sections.add(section);
  }

  public int count() {
    return sections.size();
  }

  public Section last() {
    // Needs at least one section. An empty list throws IndexOutOfBoundsException.
    return (Section) sections.get(sections.size() - 1);
  }

  public Iterator iterator() {
    return sections.iterator();
  }

  /** Puts the sections in row order and drops a repeated title of the same kind. */
  public void finish() {
    // Sorting first puts repeated titles side by side. The backward walk keeps removals from
    // shifting entries still to be checked.
    sections.sort((a, b) -> ((Section) a).row.compareTo(((Section) b).row));
    for (int i = sections.size() - 1; i > 0; i--) {
      Section section = (Section) sections.get(i);
      Section before = (Section) sections.get(i - 1);
      // Only the same row object with the same label counts as a repeat.
      if (section.row == before.row && section.label.equals(before.label)) {
        sections.remove(i);
      }
    }
  }

  public void log(String title) {
    reader.decodeText(title);
    for (Iterator it = sections.iterator(); it.hasNext(); ) {
      reader.decodeText("  " + it.next());
    }
  }

  /** A row whose first cell is a section title in the left margin. */
  public void markMargin(Row row) {
    margins.add(row);
  }

  boolean isMargin(Row row) {
    return margins.contains(row);
  }

  /**
   * @return the label of the section the row is in: the last one whose title is at or above it, or
   * dflt when the row is above every title
   */
  public String labelFor(String dflt, Row row) {
    Section found = null;
    for (Iterator it = sections.iterator(); it.hasNext(); ) {
      Section section = (Section) it.next();
      // When several titles qualify, the one latest in row order wins. Among equal rows, the later
      // one in the list wins.
      if (section.row.compareTo(row) <= 0 && (found == null || section.row.compareTo(found.row) >= 0)) {
        found = section;
      }
    }
    return found == null ? dflt : found.label;
  }

  /** Check entries were read from rows up to the last one given. */
  public void addChecks(ArrayList checks, Row last) {
    // hasChecks is only ever set, never cleared.
    hasChecks |= checks.size() > 0;
    for (Iterator it = checks.iterator(); it.hasNext(); ) {
      CheckEntry check = (CheckEntry) it.next();
      reader.decodeText("Check " + (check.number == null ? "" : check.number.text) + " "
          + (check.date == null ? "" : check.date.text) + " " + check.amount.text);
    }
  }

  /**
   * Takes out of the table rows those of daily balance lists and those already read as deposit
   * entries.
   */
  public void applyAmounts(ArrayList rows, ArrayList deposits) {
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      boolean deposit = false;
      for (Iterator dIt = deposits.iterator(); dIt.hasNext(); ) {
        // TreeSet.contains goes by the cells' ordering, not by identity.
        deposit |= row.cells.contains(((DepositEntry) dIt.next()).amount);
      }
      // The empty default means rows above every title are never removed as balance rows.
      if (deposit || "balance".equals(labelFor("", row))) {
        // Rows are removed from the caller's list in place.
        it.remove();
      }
    }
  }

  /** The table's header row: its cells are labels. */
  public void applyHeader(Row header) {
    for (Iterator it = header.cells.iterator(); it.hasNext(); ) {
      ((Cell) it.next()).isLabel = true;
    }
  }

  /**
   * Marks credit rows that list several dates with their amounts as summaries, and, with a leading
   * payee, the dated rows that follow a payee line as section breaks.
   */
  public void applyAssign(ArrayList rows, TreeSet columns, ArrayList dates, ArrayList amounts, Cell bounds, boolean leadingPayee) {
    Row previous = null;
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      // isSummary is set only for credit rows with two or more dates and amounts. Other rows keep
      // their value.
      if (row.dates >= 2 && row.amounts >= 2 && "credits".equals(labelFor("", row))) {
        row.isSummary = ColumnDetector.cellsFor(row, StatementParser.dateColumnTypes)[3] != null;
      }
      // previous advances on every row, including across pages. That is why the page is compared
      // here.
      if (leadingPayee && row.hasDate && row.hasAmount && previous != null && previous.pageNumber == row.pageNumber
          && previous.textOnly && !previous.hasDate && !previous.hasAmount) {
        row.sectionBreak = true;
      }
      previous = row;
    }
  }

  /**
   * @return the column header row of the table that starts with the row first: the nearest text
   * row above it on its page, with no dated row between, that has two cells or more, each over a
   * column (up to the anchor); null when there is none
   */
  public static Row headerFor(Row first, ArrayList rows, TreeSet columns, Column anchor) {
    // When first is not in rows, indexOf gives -1, the loop does not run, and null is returned.
    int start = rows.indexOf(first);
    // At most five rows above are examined. A page change or a dated row ends the search.
    for (int i = start - 1; i >= 0 && i >= start - 5; i--) {
      Row row = (Row) rows.get(i);
      if (row.pageNumber != first.pageNumber || row.hasDate) {
        return null;
      }
      // Amount rows and one-cell rows are passed over without ending the search.
      if (row.hasAmount || row.cells.size() < 2) {
        continue;
      }
      boolean fits = true;
      for (Iterator it = row.cells.iterator(); it.hasNext() && fits; ) {
        Cell cell = (Cell) it.next();
        fits = false;
        for (Iterator cIt = columns.iterator(); cIt.hasNext() && !fits; ) {
          Column column = (Column) cIt.next();
          // Columns ordered after the anchor are not considered.
          fits = (anchor == null || column.compareTo(anchor) <= 0) && column.accepts(cell, -1);
        }
      }
      if (fits) {
        return row;
      }
    }
    return null;
  }
}
