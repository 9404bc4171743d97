package com.cybemex.statement;

/**
 * A numbered, named entry.
 */
public final class Entry {
  /**
   * A plain holder with public fields and no constructor, so index starts at 0 and name at null
   * until a caller sets them.
   */
  public int index;
  public String name;
}
