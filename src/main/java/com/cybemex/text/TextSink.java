/*
 * Receives appended text and lets callers read the line count and control the caret and
 * auto-scrolling.
 */
package com.cybemex.text;

/**
 * Destination for text output.
 */
public interface TextSink
{
	void append(String str);

	int getLineCount();

	void setCaretPosition(int p);

	void setAutoScroll(boolean b);

	boolean isAutoScroll();

}
