package com.cybemex.files;

import com.cybemex.converter.Prefs;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.PreferencesSettings;

/**
 * Opens a program's settings, and holds the trial limit the readers apply.
 */
public final class PreferenceHelper {

  /** Trial limit: a trial run stops writing once more entries than this are written. */
  public static final int maxRecentFiles = 10;

  /**
   * The settings of node "com.cybemex." + key, or null when preferences may not be used.
   */
  public static SettingsStore nodeFor(String key) {
    try {
      return new PreferencesSettings(Prefs.nodeFor(key));
    } catch (SecurityException e) {
      return null;
    }
  }
}
