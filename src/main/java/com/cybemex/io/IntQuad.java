/*
 * Mutable holder of four public int fields, all set by the constructor and reassignable
 * afterwards.
 */
package com.cybemex.io;

public final class IntQuad {
  public int first;
  public int second;
  public int third;
  public int fourth;

  public IntQuad(final int first, final int second, final int third, final int fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

}
