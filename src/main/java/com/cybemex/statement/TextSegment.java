package com.cybemex.statement;

import com.cybemex.nicomsoft.WordOCR;

import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.TextPosition;

/**
 * A piece of text on one line of a page, with its box. y values are tops, and each page adds
 * SegmentSink.PAGE_GAP.
 */
public class TextSegment implements Comparable<TextSegment> {
  public final SegmentSink sink;
  public String text;
  public int page;
  public float left, right, y, height, weight, pageWidth, pageHeight;
  /** bottom is y + height; y less offsetY and left less offsetX are the place on the page. */
  public float bottom, offsetX, offsetY;
  /** The recognised word this segment comes from, null for PDF text. */
  public WordOCR word;

  public TextSegment(SegmentSink sink, String text, List<TextPosition> positions, int page) {
    this(sink, text, page);
    // positions must not be empty, because get(0) throws on an empty list. The box spans from the
    // first glyph to the end of the last.
    TextPosition first = positions.get(0);
    TextPosition last = positions.get(positions.size() - 1);
    left = first.getXDirAdj();
    right = last.getXDirAdj() + last.getWidthDirAdj();
    // A font size of zero or less falls back to the glyph height.
    height = first.getFontSizeInPt() > 0 ? first.getFontSizeInPt() : first.getHeightDir();
    // The first glyph's y less the height gives the top. The page term keeps later pages below
    // earlier ones; for example, page 2 adds 2 * PAGE_GAP.
    y = first.getYDirAdj() - height + page * SegmentSink.PAGE_GAP;
    pageWidth = first.getPageWidth();
    pageHeight = first.getPageHeight();
    weight = weightOf(first.getFont());
    bottom = y + height;
  }

  protected TextSegment(SegmentSink sink, String text, int page) {
    this.sink = sink;
    this.text = text;
    this.page = page;
    offsetY = page * SegmentSink.PAGE_GAP;
  }

  /** @return true when the segment lies within the column's left and right edges */
  public boolean fitsColumn(Column column) {
    return left >= column.left && right <= column.right;
  }

  /** Reading order: top to bottom, then left to right. */
  public int compareTo(TextSegment other) {
    // Segments with equal y and left compare as 0, so a TreeSet keeps only one of them.
    return y != other.y ? Float.compare(y, other.y) : Float.compare(left, other.left);
  }

  /** Font weight: 400 regular, 700 bold. */
  private static float weightOf(PDFont font) {
    if (font == null) {
      return 400;
    }
    PDFontDescriptor descriptor = font.getFontDescriptor();
    // A descriptor weight of 0 counts as not given, so the font name decides.
    if (descriptor != null && descriptor.getFontWeight() > 0) {
      return descriptor.getFontWeight();
    }
    return font.getName() != null && font.getName().toLowerCase().contains("bold") ? 700 : 400;
  }
}
