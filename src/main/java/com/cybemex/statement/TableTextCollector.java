package com.cybemex.statement;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.ParseFlags;
import com.cybemex.util.MessageSink;

import java.util.ArrayList;

/**
 * Collects the text of a table or form into rows and blocks, as the statement collector does,
 * for reading line by line.
 */
public final class TableTextCollector implements SegmentSink {
  private final TextCollector collector;

  public TableTextCollector(RecordReader reader, ConversionOptions options, ArrayList pageLines, ParseFlags flags,
      MessageSink messages) {
    // A scale of 1 leaves row heights unscaled when earlier rows are tested for an item that
    // arrives late.
    collector = new TextCollector(options.readUsDates, options.readUsDates, reader, 1f, options, pageLines, flags, messages);
  }

  public void addSegment(TextSegment segment) {
    collector.addSegment(segment);
  }

  public void markOffPageText() {
    collector.markOffPageText();
  }

  /** @return the number of rows */
  public int finish() {
    return collector.finish();
  }

  /** @return the rows in page order */
  public ArrayList getLines() {
    return collector.rows();
  }

  /** @return a Page for each page, with its rows in order */
  public ArrayList getPages() {
    ArrayList pages = new ArrayList();
    Page page = null;
    for (Object item : getLines()) {
      Row row = (Row) item;
      // A new Page starts whenever the page number changes, so rows must arrive in page order.
      if (page == null || page.pageNumber != row.pageNumber) {
        page = new Page(collector, row.pageNumber);
        pages.add(page);
      }
      page.rows.add(row);
    }
    return pages;
  }

  /**
   * @return the cell count cells after the given one on its row, going on to the rows below; null
   * when there is none
   */
  public Cell findWordAfter(Cell cell, Row row, int count) {
    ArrayList rows = getLines();
    // A row that is not in the list gives index -1 and returns null. Count 1 gives the next cell,
    // and a count of 0 or less never reaches zero.
    for (int i = rows.indexOf(row); i >= 0 && i < rows.size(); i++) {
      Row current = (Row) rows.get(i);
      for (Object next : current == row ? current.cells.tailSet(cell, false) : current.cells) {
        if (--count == 0) {
          return (Cell) next;
        }
      }
    }
    return null;
  }
}
