/*
 * Stand-in for the PDF+ add-on's native OCR engine (sold separately, not available here).
 * It recognises no text: every recognition returns no words and no ruling lines.
 */
package com.cybemex.nicomsoft;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

public class NicomOCR {

  /**
   * @param key    engine licence key
   * @param images page images (PNG paths) to recognise
   */
  public NicomOCR(String key, List<String> images, JProgressBar bar, float scale, int fontMode, boolean lowResolution,
      boolean debug) {
  }

  /** Recognises the page images; the stand-in finds no words. */
  public ArrayList<WordOCR> doOCR(int progressStart, int progressEnd) {
    return new ArrayList<WordOCR>();
  }

  /** Re-reads one area of a page; the stand-in gives no result. */
  public ArrayList<WordOCR> doOCR(int page, Rectangle2D.Float area, String letters, String regex) {
    return null;
  }

  /** Ruling lines per page; the stand-in has none. */
  public ArrayList<ArrayList<Line2D.Float>> getLines() {
    return null;
  }

  public void closeOCR() {
  }
}
