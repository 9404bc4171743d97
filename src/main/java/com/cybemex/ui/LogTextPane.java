/*
 * Implements a message log on a Swing styled text pane: every logging, show and report method ends
 * in appendText, which appends its string at the end of the document with one of four shared
 * styles. A muted flag set through setMuted silences some entries, such as logInfo, logLine,
 * logStatus, showError and the report methods built on them. showMessage, showWarning, showInfo
 * and logError still write while muted. setLineLimit caps how many more logInfo calls reach the
 * log. The report methods forward to the log methods, and some first give the text a trailing
 * newline through line.
 */
package com.cybemex.ui;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.cybemex.util.MessageLogger;
import com.cybemex.util.MessageSink;
import com.cybemex.util.Reporter;

// styled text pane that serves as a message log
public final class LogTextPane extends JTextPane implements MessageLogger, MessageSink, Reporter {

	/**
	 * The four attribute sets are static and shared by every pane; each constructor sets them
	 * again to the same values.
	 */
	private static SimpleAttributeSet plainStyle = new SimpleAttributeSet();
	private static SimpleAttributeSet infoStyle = new SimpleAttributeSet();
	
	private static SimpleAttributeSet warningStyle = new SimpleAttributeSet();
	private static SimpleAttributeSet errorStyle = new SimpleAttributeSet();

	private boolean muted;
	/**
	 * A negative value means no limit; the constructor starts it at -1.
	 */
	private int linesLeft;
	private StyledDocument document;
	

	public LogTextPane(){
		super();
		muted = false;
		linesLeft = -1;
		StyleConstants.setFontFamily( plainStyle, "Lucida Console" );
		StyleConstants.setFontSize( plainStyle, 13 );
		
		StyleConstants.setFontFamily( infoStyle, "Dialog" );
		StyleConstants.setFontSize( infoStyle, 14 );
		// color ("normal")
		StyleConstants.setForeground( infoStyle, Color.BLUE );
		
		StyleConstants.setFontFamily( warningStyle, "Dialog" );
		StyleConstants.setFontSize( warningStyle, 14 );
		// color; orange
		StyleConstants.setForeground( warningStyle, new Color( 0xFF6600 ));

		StyleConstants.setFontFamily( errorStyle, "Dialog" );
		StyleConstants.setFontSize( errorStyle, 14 );
		StyleConstants.setBold( errorStyle, true );
		// color, stands out
		StyleConstants.setForeground( errorStyle, Color.RED );
		
		// appendText inserts into this document, which is fetched once here.
		document = super.getStyledDocument();

	}
	
	@Override
	public final void logInfo( String info ){
		
		if( !muted ){
			// a non-negative count limits how many more lines are shown
			if( linesLeft >= 0 ){
				// Once the count reaches 0, further logInfo text is dropped and the count stays at
				// 0. For example, setLineLimit(2) lets two calls through and discards the rest
				// until the limit is set again.
				if( linesLeft == 0 ) return;
				linesLeft--;
			}
			appendText( info, plainStyle );
		}
		
	}
	
	@Override
	public final void logLine( String s ){
				
		if( !muted ){
			appendText( s, infoStyle );
		}
		
	}
	
	@Override
	public final void logStatus( String status ){

		if( !muted ) appendText( status+"\n", infoStyle );

	}
	
	@Override
	public final void showMessage( String s ){

		// Unlike logStatus, this ignores the muted flag.
		appendText( s+"\n", infoStyle );
	}

	@Override
	public final void showError( String error ){
		
		if( !muted ) appendText( error+"\n", warningStyle );
	}
	
	@Override
	public final void showWarning( String warning ){
		
		appendText( warning+"\n", warningStyle );
	}
	
	@Override
	public final void showInfo( String info ){
				
		appendText( info+"\n", errorStyle );
	}
	
	private void appendText( String s, AttributeSet style ){
		 
		try {
			// Inserting at the current length appends to the end; a BadLocationException is only
			// printed and the text is lost.
			document.insertString( document.getLength(), s, style );
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		
	}
		
	@Override
	public final void logWarning( String warning ){
		// Going through logInfo makes warnings subject to mute and the line limit.
		logInfo( warning+"\n" );
	}
	
	@Override
	public final void logError( String err ){
		// Writes directly, so errors ignore both mute and the line limit.
		appendText( err, plainStyle );
	}
	
	@Override
	public final void logDebug( String err ){
		logError( err+"\n" );
	}
	
	@Override
	public final void setCaretPosition( int position ){
		super.setCaretPosition( position );
	}

	// moves the caret to the end of the text
	@Override
	public final void clearLog(){
		setCaretPosition( getDocument().getLength() );
	}
	
	// at most n more logInfo lines are shown
	public final void setLineLimit( int n ){ linesLeft = n; }

	/**
	 * Returns the previous state so a caller can restore it, as in boolean was = setMuted(true)
	 * followed later by setMuted(was).
	 */
	public final boolean setMuted( boolean b ){
		boolean ret = muted;
		muted = b;
		return ret;
	}

	// The same log under the MessageSink, Reporter and TextSink names. Lines that callers may
	// leave open get their newline here.
	private static String line( String s ){
		// For example "done" becomes "done\n", "done\n" is kept, and null becomes "null\n" through
		// string concatenation.
		return s != null && s.endsWith( "\n" ) ? s : s + "\n";
	}

	@Override
	public final void append( String s ){ logInfo( s ); }
	@Override
	public final int getLineCount(){ return getDocument().getLength(); }
	@Override
	public final void report( String s ){ logInfo( s ); }
	@Override
	public final void reset(){ clearLog(); }
	@Override
	public final void reportHeader( String s ){ logDebug( s ); }
	@Override
	public final void reportInfo( String s ){ if( s != null ) logStatus( s ); } // null only flushes
	@Override
	public final void reportWarning( String s ){ logLine( line( s )); }
	@Override
	public final void reportError( String s ){ if( !muted ) appendText( line( s ), warningStyle ); }
	@Override
	public final void reportDebug( String s ){ showMessage( s ); }
	@Override
	public final void reportNotice( String s ){ showWarning( s ); }
	@Override
	public final void reportDetail( String s ){ logInfo( line( s )); }
	@Override
	public final void reportSummary( String s ){ appendText( line( s ), errorStyle ); }
	@Override
	public final void reportProgress( String s ){ if( !muted ) appendText( line( s ), infoStyle ); }
	@Override
	public final void reportHint( String s ){ logInfo( s ); }
	@Override
	public final void reportMessage( String s ){ logInfo( s ); }
	@Override
	public final void reportNote( String s ){ logInfo( s ); }
	/**
	 * Empties the text but leaves the line limit and muted flag as they were.
	 */
	@Override
	public final void clear(){ setText( "" ); }

}
