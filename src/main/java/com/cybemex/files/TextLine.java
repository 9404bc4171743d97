package com.cybemex.files;

/**
 * A ruling line on a page, from the PDF drawing (vector) or from text recognition.
 */
public final class TextLine {
  public final float x1, y1, x2, y2;
  public final boolean vector;

  public TextLine(float x1, float y1, float x2, float y2, boolean vector) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.vector = vector;
  }

  @Override
  public String toString() {
    // For example, the line from (1, 2) to (3, 4) prints as "Line (1.0,2.0)-(3.0,4.0)". The vector
    // flag is not shown.
    return "Line (" + x1 + "," + y1 + ")-(" + x2 + "," + y2 + ")";
  }
}
