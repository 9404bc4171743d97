/*
 * Turns an OCR word into a text segment, placing its box on the page-stacked y axis that PDF
 * segments use.
 */
package com.cybemex.statement;

import com.cybemex.nicomsoft.WordOCR;

/**
 * A segment made from a recognised word.
 */
public final class WordSegment extends TextSegment {

  public WordSegment(TextCollector collector, WordOCR word) {
    super(collector, word.str, word.pagenum);
    this.word = word;
    left = word.left;
    right = word.right;
    // When the word has no font size, its box height is used instead, e.g. top 10 and bottom 22
    // give 12.
    height = word.fontsize > 0 ? word.fontsize : word.bottom - word.top;
    y = word.top + page * SegmentSink.PAGE_GAP;
    weight = 400;
    bottom = y + height;
  }
}
