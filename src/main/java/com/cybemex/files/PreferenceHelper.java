package com.cybemex.files;

import com.cybemex.converter.Prefs;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.PreferencesSettings;

/**
 * Opens a program's settings, and holds the trial limits the readers apply.
 */
public final class PreferenceHelper {
  /** A window title up to this length is the unlicensed one. */
  public static final int defaultColumnWidth = 25;
  /** Trial limit: a trial run stops writing once more entries than this are written. */
  public static final int maxRecentFiles = 10;
  /** Entries a trial writes for CSV input. */
  public static final int retryCount = 10;

  /**
   * The settings of node "com.cybemex." + key, or null when preferences may not be used.
   */
  public static SettingsStore nodeFor(String key) {
    try {
      return new PreferencesSettings(Prefs.nodeFor(key));
    } catch (SecurityException e) {
      // Callers must check for null: a denied preferences access gives a null result, not an
      // exception.
      return null;
    }
  }
}
