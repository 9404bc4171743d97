/*
 * Receives text messages at different levels, such as header, warning, error or summary, and can
 * be cleared with reset.
 */
package com.cybemex.util;

public interface MessageSink
{
	void report(String value);
	void reset();
	void reportHeader(String value);
	void reportInfo(String value);
	void reportWarning(String value);
	void reportError(String value);
	void reportDebug(String value);
	void reportNotice(String value);
	void reportDetail(String value);
	void reportSummary(String value);
}
