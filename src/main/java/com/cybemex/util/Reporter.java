/*
 * Message sink with one method per kind of message; CsvWriter reports progress and file-creation
 * errors through it.
 */
package com.cybemex.util;

public interface Reporter extends com.cybemex.io.TextSink {
    void reportHint(String msg);
    void reportMessage(String msg);
    void reportNote(String msg);
    void reportDetail(String msg);
    void reportProgress(String msg);
    void clear();
    void reportError(String msg);
    void reportWarning(String msg);
    void reportInfo(String msg);
    void reportSummary(String msg);
}
