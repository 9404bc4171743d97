/*
 * Builds the log view inside a caller's container. For major version 1 it adds one "Results Log:"
 * panel holding resultArea. For any other version it places that panel at North with a shorter
 * preferred height. Versions above 1 also add a second panel at South with the caller's header and
 * logArea. Callers write into the two public text areas.
 */
package com.cybemex.converter;

import com.cybemex.gui.LogTextArea;
import com.cybemex.gui.MainWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class LogPanel
{
  /**
   * Always created; shows conversion results in a scrollable view.
   */
  public LogTextArea resultArea;
  /**
   * Exists only when majorVersion is above 1 and is null otherwise, so callers must check it
   * before use.
   */
  public JTextArea logArea;
  
  public LogPanel(Container cont, int majorVersion, String header)
  {
     cont.setLayout(new BorderLayout(0, 0));
     
     JPanel logContainer = new JPanel();
     logContainer.setPreferredSize(new Dimension(700, 550));
     // Version 1 lets the results panel fill the center; any other value, including 0, pins it to
     // the top.
     cont.add(logContainer, majorVersion == 1 ? "Center" : "North");
     logContainer.setLayout(new BorderLayout(0, 0));
     
     JTextField label1 = new JTextField();
     label1.setForeground(SystemColor.text);
     label1.setBackground(SystemColor.activeCaption);
     label1.setBorder(new EmptyBorder(6, 20, 6, 6));
     label1.setFont(new Font("Tahoma", 0, 12));
     label1.setText("Results Log:");
     logContainer.add(label1, majorVersion == 1 ? "Center" : "North");
     label1.setColumns(10);
     
     resultArea = new LogTextArea();
     resultArea.setBorder(new EmptyBorder(0, 4, 0, 4));
     // Uses a plain monospaced font one point smaller than MainWindow's menu font.
     resultArea.setFont(new Font("Lucida Console", 0, MainWindow.menuFont.getSize() - 1));
     
     JScrollPane scrollPane1 = new JScrollPane();
     scrollPane1.setViewportView(resultArea);
     scrollPane1.setPreferredSize(new Dimension(700, 500));
     logContainer.add(scrollPane1, "Center");
     JPanel logContainer2;
     if (majorVersion > 1) {
       // Shrinks the results panel from 550 to 270 pixels high to make room for the second panel
       // below it.
       logContainer.setPreferredSize(new Dimension(700, 270));
       
       logContainer2 = new JPanel();
       logContainer2.setPreferredSize(new Dimension(700, 300));
       cont.add(logContainer2, "South");
       logContainer2.setLayout(new BorderLayout(0, 0));
       
       JTextField label2 = new JTextField();
       label2.setForeground(SystemColor.text);
       label2.setBackground(SystemColor.activeCaption);
       label2.setBorder(new EmptyBorder(6, 20, 6, 6));
       label2.setFont(new Font("Tahoma", 0, 12));
       label2.setText(header);
       logContainer2.add(label2, "North");
       label2.setColumns(10);
       
       logArea = new JTextArea();
       logArea.setBorder(new EmptyBorder(0, 4, 0, 4));
       logArea.setFont(new Font("Lucida Console", 0, MainWindow.menuFont.getSize() - 1));
       
       JScrollPane scrollPane2 = new JScrollPane();
       scrollPane2.setViewportView(logArea);
       scrollPane2.setPreferredSize(new Dimension(600, 250));
       logContainer2.add(scrollPane2, "Center");
     } else {
       // For versions 1 and below no second panel is built.
       logArea = null;
     }
   }
}
