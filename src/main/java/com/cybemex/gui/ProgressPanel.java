/*
 * Starts a background conversion and, when a parent is given, shows it in a small frame with a
 * progress bar. The constructor hands the worker this panel, the finishing step, the log and the
 * writer, registers for the worker's property changes and only then calls execute, so every field
 * is set before the worker runs. Without a parent, no window is built and only the worker runs.
 * preview blocks the caller until the worker is done.
 */
package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import com.cybemex.converter.OutputWriter;
import com.cybemex.io.Finishable;
import com.cybemex.io.TextSink;

public final class ProgressPanel
    extends JPanel
    implements PropertyChangeListener {

  /**
   * This stays null when no parent is given, and propertyChange checks it, so progress events are
   * then ignored.
   */
  private JProgressBar progressBar = null;
  private ReportWorker worker;
  /**
   * This is built whenever a parent is given, but it is only shown when the parent has a nonzero
   * size.
   */
  public JFrame dialog = null;

  public ProgressPanel(
      final Container parent,
      final ReportWorker worker,
      final OutputWriter writer,
      final TextSink log,
      final Finishable finish) {

    super(new BorderLayout());
    this.worker = worker;

    // Set up the progress bar.
    if (parent != null) {
      progressBar = new JProgressBar(0, 100);
      progressBar.setValue(0);
      progressBar.setStringPainted(true);
      final JPanel panel = new JPanel();
      panel.add(progressBar);
      this.add(panel, BorderLayout.PAGE_START);
      this.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

      dialog = new JFrame("Reading file");
      dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      setOpaque(true);
      dialog.setContentPane(this);
      final Dimension d = dialog.getPreferredSize();
      final Dimension parentSize = parent.getSize();
      final Point parentLocation = parent.getLocation();
      if (parentSize.width > 0 && parentSize.height > 0) {
        // The frame is centred on the parent. For example, a parent 600 wide at x 100 and a frame
        // 200 wide give x = (600 - 200) / 2 + 100 = 300.
        dialog.setLocation(
            (parentSize.width - d.width) / 2 + parentLocation.x,
            (parentSize.height - d.height) / 2 + parentLocation.y);
        if (parent instanceof JFrame) {
          dialog.setIconImage(((JFrame)parent).getIconImage());
        }
        // Indeterminate until the worker reports its first progress value; set before the window
        // shows, so no paint sees the bar half switched when this runs off the event thread.
        progressBar.setIndeterminate(true);
        dialog.pack();
        dialog.setVisible(true);
      }
    }

    worker.addPropertyChangeListener(this);

    worker.progressDialog = this;
    worker.callback = finish;
    worker.sink = log;
    // This is a static field, so it holds the writer of the most recently built panel for every
    // worker.
    ReportWorker.writer = writer;
    worker.execute(); // main conversion code
  }

  /**
   * Waits until the worker has run the conversion.
   */
  public final void preview() {
    try {
      worker.get();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt){
    if ("progress" == evt.getPropertyName() &&  progressBar != null) {
        final int progress = (Integer)evt.getNewValue();
        // The first progress event ends the indeterminate state that was set before the window was
        // shown.
        progressBar.setIndeterminate(false);
        progressBar.setValue(progress);
    }
  }
}
