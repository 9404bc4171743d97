package com.cybemex.statement;

/**
 * Receives the text segments of a PDF, page by page. The constants mark cell roles in row layouts
 * (a negative role is optional); PAGE_GAP is the y offset of each page.
 */
public interface SegmentSink {
  /**
   * FORWARD through BALANCE_FLAG are distinct bits. Roles combine with | and are tested with &.
   */
  int FORWARD = 1;
  int BACKWARD = 2;
  int REVERSE_FLAG = 4;
  int AMOUNT_FLAG = 8;
  int BALANCE_FLAG = 16;
  /**
   * Adding page * PAGE_GAP to y keeps the pages apart in one coordinate space.
   */
  int PAGE_GAP = 1000;

  void addSegment(TextSegment segment);

  /** Text was found below the longest page the reader accepts. */
  void markOffPageText();
}
