package com.cybemex.tax;

import com.cybemex.statement.Row;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Text of a line to be recognized again: its segments, the area of the page image, and the
 * characters and pattern the result may have.
 */
final class PinPointCandidate {
  Row line;
  TreeSet cells;
  String text;
  Pattern pattern;
  int page;
  Rectangle2D.Float area;
  String letters, regex;

  PinPointCandidate(PinPointRecognizer owner, Row line, Collection cells, String text, Pattern pattern, int page,
      Rectangle2D.Float area, String letters, String regex) {
    this.line = line;
    // The cells are copied, so segments merged in later change only this candidate. The set sorts
    // in TextSegment order, so two segments with equal y and left collapse into one.
    this.cells = new TreeSet(cells);
    this.text = text;
    this.pattern = pattern;
    this.page = page;
    this.area = area;
    this.letters = letters;
    this.regex = regex;
  }

  @Override
  public String toString() {
    return "'" + text + "' on page " + (page + 1) + " at " + area.x + "," + area.y + " " + area.width + "x" + area.height;
  }
}
