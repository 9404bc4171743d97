package com.cybemex.files;

import com.cybemex.util.SettingsStore;

/**
 * The account profile of a window: whether amount signs are switched.
 */
public final class ProfileSettings {
  private boolean switchSign;

  /**
   * @param target the output type the profile is for
   */
  public ProfileSettings(String target) {
  }

  public boolean isSwitchSign() {
    return switchSign;
  }

  public void setSwitchSign(boolean switchSign) {
    this.switchSign = switchSign;
  }

  public void save(SettingsStore settings) {
    settings.putBoolean("switchsign", switchSign);
  }
}
