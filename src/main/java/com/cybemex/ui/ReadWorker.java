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

	/**
	 * Runs once per worker; SwingWorker instances cannot be executed twice.
	 */
	private RecordReader reader;

	public ReadWorker(RecordReader reader) {
		this.reader = reader;
	}

	/**
	 * Runs off the event thread. The entries follow the reader's summary: the count of rows
	 * written, then as 1 or 0 whether a header row was found, the signs are unsure, the columns
	 * match the configured headers and the totals reconcile, then the credit and debit totals
	 * (whole units) and counts, and the balance and total lines found.
	 */
	@Override
	public final Integer[] doInBackground() {
		Summary summary = reader.createTransaction(writer, new ProgressCallback() {
			public void setIndeterminate(boolean indeterminate) {
			}
			public void setProgress(int percent) {
				// SwingWorker.setProgress throws outside 0..100, so out-of-range values are
				// clamped. For example, 120 becomes 100 and -5 becomes 0.
				ReadWorker.this.setProgress(Math.min(100, Math.max(0, percent)));
			}
			public void setStatus(String status) {
			}
		});
		// With no details, two zeros keep indices 0 and 1 valid.
		int[] details = summary.details == null ? new int[2] : summary.details;
		// Callers read this array by position; its order of 11 entries is the contract.
		return new Integer[] { summary.count, summary.header ? 1 : 0, summary.signsUnsure ? 1 : 0,
				summary.columnsMatch ? 1 : 0, summary.complete ? 1 : 0, (int) summary.credits, (int) summary.debits,
				summary.creditCount, summary.debitCount, details[0], details[1] };
	}

	/**
	 * Runs on the event thread: closes the writer, removes the progress window, then runs the
	 * finishing step, which may show the trial notice.
	 */
	@Override
	public final void done() {
		// The writer is finished before the latch opens, so an off-thread awaitResult only returns
		// after the output is closed.
		writer.finish(null);
		if (progressPanel.dialog != null)
			progressPanel.dialog.dispose();
		// Counted down before the finishing step, which may block on a modal notice.
		closed.countDown();
		if (data != null)
			data.finish();
	}
}
