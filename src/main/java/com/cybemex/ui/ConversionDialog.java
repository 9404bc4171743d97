/*
 * Shows a progress frame for a conversion and starts its worker. With a parent, the constructor
 * builds an indeterminate progress bar inside a "Reading file" frame centred on the parent. It
 * then registers as the worker's listener and hands the worker this panel, the completion step,
 * the log and the exporter, before calling execute. Progress events then switch the bar to
 * determinate and show the worker's percentage.
 */
package com.cybemex.ui;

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

import com.cybemex.io.Finishable;
import com.cybemex.qif.Exporter;
import com.cybemex.text.TextSink;

/**
 * Progress panel the convert worker reports to. It hands the worker its exporter, log and
 * completion, shows a "Reading file" frame over a sized parent, and starts the worker.
 */
public final class ConversionDialog extends JPanel implements PropertyChangeListener {

    private JProgressBar progressBar = null;
    public JFrame dialog = null;

    public ConversionDialog(Container parent, ConvertWorker worker, Exporter handler, TextSink log,
            Finishable onDone) {
        super(new BorderLayout());

        if (parent != null) {
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            JPanel panel = new JPanel();
            panel.add(progressBar);
            add(panel, BorderLayout.PAGE_START);
            setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

            dialog = new JFrame("Reading file");
            dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setOpaque(true);
            dialog.setContentPane(this);
            // The preferred size is read before pack, so it is the size the centring works from.
            Dimension d = dialog.getPreferredSize();
            Dimension parentSize = parent.getSize();
            Point parentLocation = parent.getLocation();
            // A parent that has not been laid out yet has zero size, so the frame is built but
            // never packed or shown.
            if (parentSize.width > 0 && parentSize.height > 0) {
                // Centres on the parent, e.g. a parent of 800x600 at (100,50) and a frame of
                // 300x100 give (350,300).
                dialog.setLocation((parentSize.width - d.width) / 2 + parentLocation.x,
                        (parentSize.height - d.height) / 2 + parentLocation.y);
                progressBar.setIndeterminate(true);
                dialog.pack();
                dialog.setVisible(true);
            }
        }

        // Everything is set before execute so the worker sees it all once it starts running.
        worker.addPropertyChangeListener(this);
        worker.progressDialog = this;
        worker.onDone = onDone;
        worker.context = log;
        // The exporter goes into a static field, so it is shared by every worker and replaced by
        // the next dialog.
        ConvertWorker.handler = handler;
        worker.execute();
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Without a parent there is no bar, so progress events are ignored.
        if ("progress".equals(evt.getPropertyName()) && progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setValue((Integer) evt.getNewValue());
        }
    }
}
