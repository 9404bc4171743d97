package com.cybemex.statement;

import java.util.regex.Pattern;

/**
 * A column type and the pattern its header matches.
 */
public final class HeaderRule {
  public final String type;
  public final Pattern pattern;

  public HeaderRule(String type, Pattern pattern) {
    this.type = type;
    this.pattern = pattern;
  }

  /** Waits the given milliseconds; an interruption ends the wait early. */
  public static void pause(int ms) {
    // The interrupt is caught and not restored. After an early return the thread's interrupted
    // flag is clear, so callers cannot see that it was interrupted.
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }
}
