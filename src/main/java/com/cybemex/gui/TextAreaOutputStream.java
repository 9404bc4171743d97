package com.cybemex.gui;

import java.io.OutputStream;

import javax.swing.JTextArea;

/**
 * Output stream that appends its data to a text area
 */
public final class TextAreaOutputStream extends OutputStream {

	// *********************************************************************************************************
	// Private Members
	// *********************************************************************************************************

	/**
	 * Output text
	 */
	private final JTextArea textArea;
	
	/**
	 * String builder to accumulate output
	 */
	private StringBuilder buffer;

	// *********************************************************************************************************
	// Constructor(s)
	// *********************************************************************************************************

	/**
	  * Creates a new instance of TextAreaOutputStream which writes to the
	  * specified instance of javax.swing.JTextArea control.
	  *
	  * @param textArea A reference to the javax.swing.JTextArea control to which the output must be redirected to.
	  */
	 public TextAreaOutputStream(JTextArea textArea) {
		 super();
		 this.textArea = textArea;
	 }

	// *********************************************************************************************************
	// Overriden Methods
	// *********************************************************************************************************

	/**
	  * Does nothing; the text area stays usable.
	  */
	 @Override
	public final void close() {
	}

	/**
	  * Appends the buffered text to the text area, moves the caret to the end
	  * and discards the buffer.
	  */
	 @Override
	public final void flush() {
		 // Text reaches the area only on flush. Earlier writes just collect in the buffer.
		 textArea.append(getBuffer().toString());
		 // A newline is added on any Java version string starting "1.1".
		 if (System.getProperty("java.version").startsWith("1.1"))
			 textArea.append("\n");
		 // Moving the caret to the end keeps the latest output scrolled into view.
		 textArea.setCaretPosition(textArea.getDocument().getLength());
		 // The buffer is dropped, and getBuffer creates a fresh one on the next write.
		 buffer=null;
	 }

	// *********************************************************************************************************
	// Private Methods
	// *********************************************************************************************************

	/**
	  * This method returns the temporary buffer where the data is being
	  * stored.
	  */
	 private StringBuilder getBuffer() {
		 // The buffer is created lazily, so it is null between a flush and the next write.
		 if(buffer==null)
			 buffer = new StringBuilder();
			 return buffer;
	 }

	// *********************************************************************************************************
	// Overriden OutputStream Methods
	// *********************************************************************************************************

	/**
	  * Appends the given value to the buffer as a character.
	  *
	  * @param b The byte to write to this stream.
	  */
	 @Override
	public final void write(int b){
		 // Each byte becomes one char, so a multi-byte UTF-8 character shows as several
		 // characters. For example, é written as 0xC3 0xA9 appears as "Ã©".
		 this.getBuffer().append((char)b);
	 }
}
