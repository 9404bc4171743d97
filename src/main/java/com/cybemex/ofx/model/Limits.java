package com.cybemex.ofx.model;

/**
 * Limits of generated OFX ids.
 */
public final class Limits {
  /**
   * Longest FITID base that still gets the "T" prefix. No writer sets a FITID base yet, so every
   * generated FITID starts with "T".
   */
  public static final int FITID_BASE_MAX = 32;
}
