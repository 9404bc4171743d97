/*
 * Builds a log view inside a given container: a bordered panel holding a header field and a
 * scrolling LogTextPane, optionally topped by a MigLayout button panel and optionally followed by
 * a titled detail text area in the container's south. All the work happens in the constructor. It
 * replaces the owner's layout with a BorderLayout and places the log panel in the center for mode
 * 1 or in the north otherwise. The built logPane and detailArea are public fields, and
 * enableImport later turns on the Import button, which starts disabled.
 */
package com.cybemex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import com.cybemex.gui.MainFrame;

public final class LogPanel {
	public LogTextPane logPane;
	/**
	 * Null unless mode is above 1, so callers must check before writing to it.
	 */
	public JTextArea detailArea;
	private JButton importButton;
	
	/** Enables Import, where the panel has it. */
	public final void enableImport(){
		// importButton exists only when buttons were added and an import listener was given;
		// otherwise this does nothing.
		if( importButton != null ) importButton.setEnabled( true );
	}
	
	public LogPanel(Container owner, int mode, String detailTitle, boolean addButtons ){
		this( owner, mode, detailTitle, false, false, null, null, null );
	}
	
	public LogPanel( Container owner, int mode, String detailTitle, boolean addButtons, boolean forFCM,
						ActionListener listener, ActionListener convertListener, ActionListener importListener ){
		// mode of 1 means only the log box
		// mode above 1 also adds the lower detail box titled detailTitle
		// addButtons means add top button panel  
		owner.setLayout(new BorderLayout(0, 0));
		JPanel lPane = new JPanel();
		// The 820 width leaves room for the extra Import column; without an import listener the
		// width is 700.
		lPane.setPreferredSize(new Dimension(importListener==null ? 700 : 820, 550));
		owner.add(lPane, mode==1 ? BorderLayout.CENTER : BorderLayout.NORTH );
		lPane.setLayout(new BorderLayout(0, 0));
		
		// top pane, buttons
		if( addButtons ){
			JPanel iPane = new JPanel( new BorderLayout());
			
			// With flowy, components stack down a column and each wrap starts the next column.
			// Save Log and Clear Log share the first column, and Settings, Convert and Import each
			// take a column spanning two rows. Web Site or Purchase shares a column with License,
			// and Help and About share the last.
			JPanel buttPane = new JPanel( new MigLayout( "fillx, flowy", "fill", "align top" ));			
			// Every button except Convert and Import reports to the same listener, so that
			// listener has to tell the buttons apart itself.
			StyledButton clearLog = new StyledButton( "Save Log", MainFrame.buttonFont );
			buttPane.add( clearLog, "center" );
			clearLog.addActionListener( listener );			
			
			clearLog = new StyledButton( "Clear Log", MainFrame.buttonFont );
			buttPane.add( clearLog, "center, wrap" );
			clearLog.addActionListener( listener );
			
			StyledButton s = new StyledButton( "Settings", MainFrame.titleFont );
			s.addActionListener( listener );
			buttPane.add( s, "span 1 2, wrap" );
			
			StyledButton c = new StyledButton( "Convert", MainFrame.titleFont );
			c.addActionListener( convertListener );
			
			buttPane.add( c, "span 1 2, wrap" );
			if( importListener != null ){
				importButton = new StyledButton( "Import", MainFrame.titleFont );
				importButton.addActionListener( importListener );			
				buttPane.add( importButton, "span 1 2, wrap" );	
				// Import starts disabled until a conversion enables it (enableImport).
				if( importButton != null ) importButton.setEnabled( false );  // starts disabled
		
			}
			
			clearLog = new StyledButton( forFCM ? "Web Site" : "Purchase", MainFrame.buttonFont );
			buttPane.add( clearLog, "center" );
			clearLog.addActionListener( listener );
			
			clearLog = new StyledButton( "License", MainFrame.buttonFont );
			buttPane.add( clearLog, "center, wrap" );
			clearLog.addActionListener( listener );
			StyledButton clearLog2 = new StyledButton( "Help", MainFrame.buttonFont );
			buttPane.add( clearLog2, "center" );
			clearLog2.addActionListener( listener );
			
			StyledButton clearLog3 = new StyledButton( "About", MainFrame.buttonFont );
			buttPane.add( clearLog3, "center" );
			clearLog3.addActionListener( listener );			
			
			buttPane.setBackground(new Color( 0xFFF1F0E2, true ));			
			iPane.setBackground( new Color( Color.WHITE.getRGB() ));	
			iPane.add( buttPane, BorderLayout.CENTER );
			lPane.add(iPane, BorderLayout.NORTH );
		}
		
		// text window		
		JTextField tField = new JTextField();
		tField.setForeground(SystemColor.text);
		tField.setBackground(SystemColor.activeCaption);
		tField.setBorder(new EmptyBorder(6, 20, 6, 6));
		tField.setFont(MainFrame.fieldFont);
		tField.setText( "Results Log:");
		// With mode 1, or with the button panel in NORTH, this header goes into CENTER, where the
		// scroll pane added later replaces it.
		lPane.add( tField, mode==1 || addButtons ? BorderLayout.CENTER : BorderLayout.NORTH );
		tField.setColumns(10);
		logPane = new LogTextPane();
		logPane.setBorder(new EmptyBorder(0, 4, 0, 4));
		logPane.setFont(MainFrame.monoFont);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView( logPane );
		scrollPane.setPreferredSize(new Dimension(700, 500));		
		lPane.add(scrollPane, BorderLayout.CENTER);
		// Adding 0xFF000000 sets the alpha byte, so with hasAlpha true the theme border value is
		// drawn fully opaque.
		lPane.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, new Color( 0xFF000000 + ThemeColors.border, true ) ));
		if( mode > 1 ){	
			// With a detail box below, the log's preferred height drops from 550 to 270, so the
			// two parts share the owner.
			lPane.setPreferredSize(new Dimension(700, 270));		

			JPanel fPane = new JPanel();
			fPane.setPreferredSize(new Dimension(700, 300));
			owner.add(fPane, BorderLayout.SOUTH);
			fPane.setLayout(new BorderLayout(0, 0));
	
			tField = new JTextField();
			tField.setForeground(SystemColor.text);
			tField.setBackground(SystemColor.activeCaption);
			tField.setBorder(new EmptyBorder(6, 20, 6, 6));
			tField.setFont(MainFrame.fieldFont);
			tField.setText( detailTitle );
			fPane.add(tField, BorderLayout.NORTH );
			tField.setColumns(10);
	
			detailArea = new JTextArea();
			detailArea.setBorder(new EmptyBorder(0, 4, 0, 4));
			detailArea.setFont(MainFrame.monoFont);
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(detailArea);
			scrollPane.setPreferredSize(new Dimension(600, 250));
			fPane.add(scrollPane, BorderLayout.CENTER);			
		}
		else {
			detailArea = null;
		}
	}
	
}
