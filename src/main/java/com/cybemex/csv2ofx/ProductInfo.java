package com.cybemex.csv2ofx;

/**
 * Version of the newer CSV2OFX: "version release-date". The window shows the first part and reads
 * the second (MM/dd/yy) as the release date. No CSV2OFX release of this generation is recorded, so
 * it carries the one of CSV2QIF, which is built on the same converter skeleton.
 */
public final class ProductInfo {
  /**
   * A single space separates the two parts. The second part must stay in MM/dd/yy form.
   */
  public static final String VERSION = "8.2.01 10/18/16";
}
