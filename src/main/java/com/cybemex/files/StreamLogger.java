/*
 * Writes every message kind to standard output. Header, info, error, notice, detail and summary
 * messages end with a line break; plain, warning and debug text is printed as given, so the caller
 * adds any line end.
 */
package com.cybemex.files;

import com.cybemex.util.MessageSink;

/**
 * Console sink: every message goes to standard output.
 */
public class StreamLogger implements MessageSink {
  public void report(String value) { System.out.print(value); }
  /**
   * Nothing is buffered here, so there is nothing to clear.
   */
  public void reset() { }
  public void reportHeader(String value) { System.out.println(value); }
  public void reportInfo(String value) { System.out.println(value); }
  public void reportWarning(String value) { System.out.print(value); }
  public void reportError(String value) { System.out.println(value); }
  public void reportDebug(String value) { System.out.print(value); }
  public void reportNotice(String value) { System.out.println(value); }
  public void reportDetail(String value) { System.out.println(value); }
  public void reportSummary(String value) { System.out.println(value); }
}
