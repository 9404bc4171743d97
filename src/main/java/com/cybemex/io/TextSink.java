/*
 * Text output target that takes appended strings, a caret position, and reports its line count.
 */
package com.cybemex.io;

public interface TextSink {
  public void append(String s);

  public void setCaretPosition(int end);

  public int getLineCount();
}
