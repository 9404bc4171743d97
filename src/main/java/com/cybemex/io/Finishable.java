/*
 * Declares one callback, finish(), taking no arguments and returning nothing.
 */
package com.cybemex.io;

public interface Finishable {
  void finish();
}
