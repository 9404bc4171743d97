package com.cybemex.gui;

import javax.swing.SwingWorker;

import com.cybemex.converter.Converter;
import com.cybemex.converter.OutputWriter;
import com.cybemex.io.Finishable;
import com.cybemex.io.ProgressListener;
import com.cybemex.io.TextSink;

/**
 * Background worker that runs the converter and reports its progress
 */
public final class ReportWorker extends SwingWorker<Integer[], Void> implements ProgressListener {

	/** Panel with the progress dialogue */
	ProgressPanel progressDialog;

	/** Function to execute on finishing */
	Finishable callback;
	
	/** Writer passed to the converter */
	static OutputWriter writer;
	
	/** Converter being run */
	private Converter converter;
	
	/** Result of the conversion */
	private Integer[] ranges;
	
	/** Target of output */
	TextSink sink;

	/**
	 * Constructor
	 * 
	 * @param converter Converter being run
	 */
	public ReportWorker(final Converter converter) {
		// The static writer, sink and progressDialog must be set before the worker is executed.
		this.converter = converter;}

	/* (non-Javadoc)
	 * @see javax.swing.SwingWorker#done()
	 */
	@Override
	public final void done() {
		// done runs on the event thread after doInBackground returns. The writer is static and
		// shared by every ReportWorker.
		ReportWorker.writer.finish(null);
		try {
			get();
		} catch (Exception e) {
			sink.append("Conversion failed: " + e.getMessage() + "\n");
		}
		// progressDialog must be non-null here, although its dialog may be null.
		if (progressDialog.dialog != null)
			progressDialog.dialog.dispose();
		// The callback runs after the progress dialog is gone, so any warning it shows is not
		// hidden behind it.
		if (callback != null)
			callback.finish();
	}

	/**
	 * Report when various steps of production are completed
	 * @param percentage amount of progress
	 */
	@Override
	public final void reportProgress(int percentage) {
		// SwingWorker.setProgress accepts only values from 0 to 100 and throws
		// IllegalArgumentException otherwise.
		setProgress(percentage);
	}

	/* (non-Javadoc)
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	public final Integer[] doInBackground() {
		// This runs off the event thread, so the converter must not touch Swing components
		// directly.
		this.ranges = converter.getSplitRanges(ReportWorker.writer, this, sink);
		return ranges;
	}
}
