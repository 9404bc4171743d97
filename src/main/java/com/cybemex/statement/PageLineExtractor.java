/*
 * Collects a page's horizontal and vertical rules, as TextLine objects, from its drawing operators
 * while extract runs the page. Path operators buffer segments and rectangles until the path is
 * painted. strokePath turns each segment, and each rectangle's four edges, into candidates.
 * fillPath keeps only thin rectangles, as their centre line. Painting or endPath clears the
 * buffers, and add keeps only near-axis pieces.
 */
package com.cybemex.statement;

import com.cybemex.files.TextLine;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;

/**
 * Finds the ruling lines of a page: stroked straight lines and filled thin rectangles, across or
 * down the page. y runs from the top of the page.
 */
public final class PageLineExtractor extends PDFGraphicsStreamEngine {
  /** TextLine for each rule. */
  public ArrayList lines = new ArrayList();

  private final float pageHeight;
  private final Point2D.Float current = new Point2D.Float();
  private final ArrayList<float[]> segments = new ArrayList<float[]>();
  private final ArrayList<float[]> rectangles = new ArrayList<float[]>();

  public PageLineExtractor(PDPage page, int pageIndex) {
    super(page);
    // add uses this media box height to flip PDF's bottom-up y into y measured from the top.
    pageHeight = page.getMediaBox().getHeight();
  }

  public void extract() throws IOException {
    processPage(getPage());
  }

  @Override
  public void moveTo(float x, float y) {
    current.setLocation(x, y);
  }

  @Override
  public void lineTo(float x, float y) {
    // A segment starts at the current point, so moveTo must have set it; the end point becomes the
    // next start.
    segments.add(new float[]{current.x, current.y, x, y});
    current.setLocation(x, y);
  }

  @Override
  public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    current.setLocation(x3, y3);
  }

  @Override
  public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
    // p0 and p2 are opposite corners, so min and max give the edges whichever way the rectangle
    // was drawn.
    float left = (float) Math.min(p0.getX(), p2.getX());
    float right = (float) Math.max(p0.getX(), p2.getX());
    float bottom = (float) Math.min(p0.getY(), p2.getY());
    float top = (float) Math.max(p0.getY(), p2.getY());
    rectangles.add(new float[]{left, bottom, right, top});
    current.setLocation(p0);
  }

  @Override
  public void strokePath() {
    for (float[] s : segments) {
      add(s[0], s[1], s[2], s[3]);
    }
    for (float[] r : rectangles) {
      add(r[0], r[1], r[2], r[1]);
      add(r[0], r[3], r[2], r[3]);
      add(r[0], r[1], r[0], r[3]);
      add(r[2], r[1], r[2], r[3]);
    }
    endPath();
  }

  @Override
  public void fillPath(int windingRule) {
    for (float[] r : rectangles) {
      // A fill 0.5 points high, from y 100 to 100.5, becomes one rule at y 100.25. A fill at least
      // 2 points in both directions adds nothing.
      if (r[3] - r[1] < 2f) {
        add(r[0], (r[1] + r[3]) / 2, r[2], (r[1] + r[3]) / 2);
      } else if (r[2] - r[0] < 2f) {
        add((r[0] + r[2]) / 2, r[1], (r[0] + r[2]) / 2, r[3]);
      }
    }
    endPath();
  }

  @Override
  public void fillAndStrokePath(int windingRule) {
    strokePath();
  }

  /** Keeps lines across or down the page, longer than 2 points. */
  private void add(float x1, float y1, float x2, float y2) {
    // Within 1 point of an axis and over 2 points long; diagonals and dots are dropped.
    boolean across = Math.abs(y1 - y2) < 1f && Math.abs(x1 - x2) > 2f;
    boolean down = Math.abs(x1 - x2) < 1f && Math.abs(y1 - y2) > 2f;
    if (across || down) {
      // With page height 792, a rule at PDF y 700 gets top and bottom 92.
      lines.add(new TextLine(Math.min(x1, x2), pageHeight - Math.max(y1, y2), Math.max(x1, x2), pageHeight - Math.min(y1, y2), true));
    }
  }

  @Override
  public Point2D getCurrentPoint() {
    return current;
  }

  @Override
  public void endPath() {
    segments.clear();
    rectangles.clear();
  }

  @Override
  public void clip(int windingRule) {
  }

  @Override
  public void closePath() {
  }

  @Override
  public void drawImage(PDImage image) {
  }

  @Override
  public void shadingFill(COSName shadingName) {
  }
}
