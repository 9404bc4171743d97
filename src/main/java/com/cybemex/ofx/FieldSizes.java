package com.cybemex.ofx;

/**
 * Lengths OFX elements are cut to.
 */
public final class FieldSizes {
  /** A TICKER is cut to 5 characters, as the classic OFX writer does. */
  public static final int TICKER_LENGTH = 5;
}
