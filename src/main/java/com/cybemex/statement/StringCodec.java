package com.cybemex.statement;

/**
 * The one decoder for the strings the code keeps hidden: it decodes nothing and hands back its
 * argument, so every caller runs on the stored text as it is.
 */
public final class StringCodec {

  /**
   * A null argument comes back as null, and the same reference is returned.
   */
  public static String decode(String s) {
    return s;
  }
}
