package com.cybemex.ui;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

import com.cybemex.files.ProgressCallback;
import com.cybemex.files.Summary;
import com.cybemex.io.Finishable;
import com.cybemex.qif.BaseWriter;
import com.cybemex.statement.RecordReader;

/**
 * Background worker that runs a reader into the writer and reports its progress.
 */
public final class ReadWorker extends SwingWorker<Integer[], Void> {

	/** Panel with the progress window */
	public ProgressPanel progressPanel;

	/** Run on finishing */
	public Finishable data;

	/** Writer the reader writes into; set by the progress panel before the worker runs */
	static BaseWriter writer;

	/** Counted down once done() has closed the writer */
	final CountDownLatch closed = new CountDownLatch(1);

	private RecordReader reader;

	public ReadWorker(RecordReader reader) {
		this.reader = reader;
	}

	/**
	 * Runs off the event thread; the reader's count of rows written is the first entry.
	 */
	@Override
	public final Integer[] doInBackground() {
		Summary summary = reader.createTransaction(writer, new ProgressCallback() {
			public void setIndeterminate(boolean indeterminate) {
			}
			public void setProgress(int percent) {
				ReadWorker.this.setProgress(Math.min(100, Math.max(0, percent)));
			}
			public void setStatus(String status) {
			}
		});
		return new Integer[] { summary.count };
	}

	/**
	 * Runs on the event thread: closes the writer, removes the progress window, then runs the
	 * finishing step, which may show the trial notice.
	 */
	@Override
	public final void done() {
		writer.finish(null);
		if (progressPanel.dialog != null)
			progressPanel.dialog.dispose();
		closed.countDown();
		if (data != null)
			data.finish();
	}
}
