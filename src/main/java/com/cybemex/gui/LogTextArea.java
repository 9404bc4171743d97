package com.cybemex.gui;

import com.cybemex.io.TextSink;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public final class LogTextArea 		extends JTextArea implements TextSink, com.cybemex.text.TextSink
{
    private boolean m_modified = false; //true if savable file modified

    public final void append (String line)
    {
    	super.append(line);
    }
    
    /**
     * Returns the document length in characters, not the number of lines. finish() relies on this
     * when it uses the value as the caret position to scroll to the end.
     */
    public final int getLineCount ()
    {
    	return getDocument().getLength();
    }
     
    public final void setCaretPosition (int pos)
    {
    	super.setCaretPosition(pos);
    }

    /**
     * Off stops appended text from moving the caret, so the view stays where it is.
     */
    public final void setAutoScroll (boolean on)
    {
    	((DefaultCaret) getCaret()).setUpdatePolicy(on ? DefaultCaret.UPDATE_WHEN_ON_EDT : DefaultCaret.NEVER_UPDATE);
    }

    public final boolean isAutoScroll ()
    {
    	return ((DefaultCaret) getCaret()).getUpdatePolicy() != DefaultCaret.NEVER_UPDATE;
    }
}
