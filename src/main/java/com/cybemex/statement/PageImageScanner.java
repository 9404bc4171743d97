package com.cybemex.statement;

import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Counts the images and drawn paths of pages, and finds the resolution of a page's image.
 */
public final class PageImageScanner extends PDFGraphicsStreamEngine {
  /** Width and height in inches of the largest image of the last page read by getResolution. */
  public float[] imageSize = new float[2];
  /** Images and paths of all pages read; images of the last page read by getResolution. */
  public int imageCount, pageImageCount, pathCount, unsupportedImageCount;

  private int resolution;
  private final Point2D.Float current = new Point2D.Float();

  public PageImageScanner() {
    // No page is bound at construction. Each page is handed to processPage directly.
    super(null);
  }

  /** @return the resolution in dots per inch of the page's largest image, 0 without a readable image */
  public int getResolution(PDPage page) throws IOException {
    // Only the per-page values reset here. imageCount, pathCount and unsupportedImageCount keep
    // adding across calls.
    resolution = 0;
    pageImageCount = 0;
    imageSize[0] = imageSize[1] = 0;
    processPage(page);
    return resolution;
  }

  @Override
  public void drawImage(PDImage image) throws IOException {
    imageCount++;
    pageImageCount++;
    // JBIG2 and JPEG 2000 images need image readers that are not installed
    if (image instanceof PDImageXObject && ("jb2".equals(((PDImageXObject) image).getSuffix())
        || "jpx".equals(((PDImageXObject) image).getSuffix()))) {
      // Skipped images are counted but set no size or resolution, so a page with only such images
      // reports 0.
      unsupportedImageCount++;
      return;
    }
    Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
    // The matrix scaling gives the drawn size in points, and dividing by 72 gives inches. An image
    // 2550 pixels wide drawn 612 points (8.5 in) wide gives 300 DPI.
    float width = Math.abs(ctm.getScalingFactorX()) / 72f;
    float height = Math.abs(ctm.getScalingFactorY()) / 72f;
    // Only a strictly larger drawn area replaces the recorded image, so a tie keeps the first
    // image.
    if (width * height > imageSize[0] * imageSize[1]) {
      imageSize[0] = width;
      imageSize[1] = height;
      resolution = width > 0 ? Math.round(image.getWidth() / width) : 0;
    }
  }

  @Override
  public void strokePath() {
    pathCount++;
  }

  @Override
  public void fillPath(int windingRule) {
    pathCount++;
  }

  @Override
  public void fillAndStrokePath(int windingRule) {
    pathCount++;
  }

  @Override
  public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
    // The current point is tracked only for getCurrentPoint. Paths are counted when painted, not
    // when built.
    current.setLocation(p0);
  }

  @Override
  public void moveTo(float x, float y) {
    current.setLocation(x, y);
  }

  @Override
  public void lineTo(float x, float y) {
    current.setLocation(x, y);
  }

  @Override
  public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    current.setLocation(x3, y3);
  }

  @Override
  public Point2D getCurrentPoint() {
    return current;
  }

  @Override
  public void clip(int windingRule) {
  }

  @Override
  public void closePath() {
  }

  @Override
  public void endPath() {
  }

  @Override
  public void shadingFill(COSName shadingName) {
  }
}
