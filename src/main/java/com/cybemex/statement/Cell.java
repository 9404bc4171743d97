package com.cybemex.statement;

import com.cybemex.util.SimpleDate;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text segments that stand together on a row: a date, an amount or a phrase. top and baseX are y
 * values, height is the font size and width the font weight.
 */
public final class Cell implements Comparable<Cell> {
  private static int created;
  /**
   * A dot or comma followed by exactly two digits and no third. refresh keeps the last such match,
   * so "1,234.56" gives mark ".", cents "56" and whole "1234".
   */
  private static Pattern decimals = Pattern.compile("([.,])(\\d{2})(?!\\d)");
  /**
   * Negative when a minus or an opening parenthesis comes before the first digit, when the text
   * ends in a minus or a closing parenthesis, or when it ends in DR, DB or OD in any case.
   */
  private static Pattern negative = Pattern.compile("(^[^\\d]*[-(])|([-)]$)|(D[RB]|OD)$", Pattern.CASE_INSENSITIVE);

  public String text, raw;
  public float left, right, top, height, width, offset, baseX;
  /** Index of the output column, -1 for none. */
  public int column = -1;
  public double amount;
  public SimpleDate date;
  public boolean isAmount, isDate, isText, isLabel, isStrong, isBalance, dateLike;
  /** bottom is top + height; offsets as in TextSegment. */
  public float bottom, offsetX, offsetY;
  /** trusted: no recognized word of quality 60 or less; a whole number; a form item number (7, 8a); a word of 3 letters. */
  public boolean trusted, number, itemNumber, descriptive;
  public ArrayList segments = new ArrayList();

  private final TextCollector collector;
  /**
   * Breaks ties in compareTo so that two cells at the same place stay apart in a sorted set.
   */
  private final int serial = created++;
  private boolean amountLike;
  private String mark = ".", whole = "0", cents = "00";

  public Cell(TextCollector collector, TextSegment segment) {
    this.collector = collector;
    text = segment.text.trim();
    left = segment.left;
    right = segment.right;
    top = segment.y;
    height = segment.height;
    baseX = segment.y + segment.height;
    width = segment.weight;
    segments.add(segment);
    classify();
  }

  /** A copy that can be extended without changing this cell. */
  Cell(Cell cell) {
    collector = cell.collector;
    text = cell.text;
    left = cell.left;
    right = cell.right;
    top = cell.top;
    height = cell.height;
    baseX = cell.baseX;
    width = cell.width;
    // The list is new, so merging into the copy leaves this cell's list as it was; the segments
    // themselves are shared.
    segments.addAll(cell.segments);
    classify();
  }

  /**
   * Appends another cell's text and box.
   *
   * @param separator text between the two, or null for a space only where the cells do not touch
   */
  public void merge(Cell other, String separator) {
    if (separator == null) {
      // A space only when the gap is more than a fifth of the height. With height 10, a gap of 2.5
      // gives a space and a gap of 1 gives none.
      separator = other.left - right > height * 0.2f ? " " : "";
    }
    text = text + separator + other.text;
    left = Math.min(left, other.left);
    right = Math.max(right, other.right);
    top = Math.min(top, other.top);
    height = Math.max(height, other.height);
    width = Math.max(width, other.width);
    segments.addAll(other.segments);
    classify();
  }

  /** Sets the cell's role from its text: a date, an amount or text. */
  void classify() {
    refresh();
    isDate = dateLike;
    // A date takes precedence: text that reads as both a date and an amount is a date only.
    isAmount = !isDate && amountLike;
    isText = !isDate && !isAmount && text.matches(".*[A-Za-z].*");
  }

  /**
   * Reads the date, the amount and the styles again from the text; the roles stay as they are.
   */
  public void refresh() {
    raw = text.toLowerCase();
    DateMatch match = collector.dateMatcher.match(text, collector.monthFirst);
    date = match == null ? null : match.date;
    dateLike = date != null;
    amountLike = TextCollector.signedPrefixPattern.matcher(text).find();
    if (amountLike) {
      Matcher m = decimals.matcher(text);
      // "1.234,56" matches ",56", and the digits before it give whole "1234", so the amount is
      // 1234.56. "(12.50)" gives -12.5.
      while (m.find()) {
        mark = m.group(1);
        cents = m.group(2);
        // Every non-digit before the last decimal match is dropped, so group separators of either
        // kind go.
        whole = text.substring(0, m.start()).replaceAll("\\D", "");
      }
      // ".75" leaves no digits before the mark; "0" keeps the number readable as 0.75.
      whole = whole.length() == 0 ? "0" : whole;
      amount = Double.parseDouble(whole + "." + cents) * (negative.matcher(text).find() ? -1 : 1);
    } else {
      amount = 0;
    }
    isStrong = width >= 700;
    isLabel = text.endsWith(":");
    bottom = top + height;
    // The offsets come from the first segment only, even after a merge.
    offsetX = ((TextSegment) segments.get(0)).offsetX;
    offsetY = ((TextSegment) segments.get(0)).offsetY;
    trusted = true;
    for (Object segment : segments) {
      // One segment with a recognized word of quality 60 or less makes the whole cell untrusted.
      // Segments without a word count as trusted.
      trusted &= ((TextSegment) segment).word == null || ((TextSegment) segment).word.quality > 60;
    }
    number = text.matches("\\d+");
    itemNumber = text.matches("\\d{1,2}[a-z]?");
    descriptive = text.matches(".*[A-Za-z]{3}.*");
  }

  /** @return the text to write: dates in the write order, amounts without grouping and with a leading minus */
  public String text() {
    if (date != null) {
      return date.formatDate(collector.writeUsDates);
    }
    return amountLike ? (amount < 0 ? "-" : "") + whole + mark + cents : text;
  }

  /** @return the amount written as a debit */
  public String textNegative() {
    // Every minus is removed and one is put in front, so "12.50" and "-12.50" both give "-12.50".
    return "-" + text().replace("-", "");
  }

  /** @return the text to write in a column with the given key */
  public String textFor(String key, Column column) {
    // The column's key can force the date or amount form on a cell whose own role is text.
    if (date != null && (isDate || "date".equals(key))) {
      return text();
    }
    if (amountLike && (isAmount || isBalance || "amount".equals(key))) {
      return valueFor(column);
    }
    return text;
  }

  /** @return the cell's value in the column; amount holds the number for amounts */
  public String valueFor(Column column) {
    // && binds tighter than ||, so an amount-like cell always returns text(), in any column.
    if (column.hasDate && date != null || amountLike) {
      return text();
    }
    return text;
  }

  /** @return true when the cell lies within the column */
  public boolean accepts(Column column) {
    return left >= column.left - column.gap && right <= column.right + column.gap;
  }

  public int compareTo(Cell other) {
    if (left != other.left) {
      return Float.compare(left, other.left);
    }
    return top != other.top ? Float.compare(top, other.top) : serial - other.serial;
  }

  @Override
  public String toString() {
    return text;
  }
}
