package com.cybemex.files;

/**
 * Shared settings and the trial limits.
 */
public final class PreferenceHelper {
  /** A window title up to this length is the unlicensed one. */
  public static final int defaultColumnWidth = 25;
  /** Entries a trial writes. */
  public static final int maxRecentFiles = 10;
  /** Entries a trial writes for CSV input. */
  public static final int retryCount = 10;
}
