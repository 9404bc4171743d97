package com.cybemex.qif.ui;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.io.Finishable;
import com.cybemex.qif.core.ReadCallback;
import com.cybemex.ui.ReadWorker;
import com.cybemex.util.SettingsStore;

import java.awt.Container;
import java.util.concurrent.ExecutionException;

/**
 * Finishing step of a read pass: closes the input and hands the worker's results to the callback.
 */
public final class ReadTaskHandler implements Finishable {
	private ReadWorker worker;
	private LoggedFileSource job;
	private ReadCallback callback;

	/**
	 * The title, window and settings are given by the caller but not needed to finish.
	 */
	public ReadTaskHandler(ReadWorker worker, String title, LoggedFileSource job, Container parent,
			ReadCallback callback, SettingsStore settings) {
		this.worker = worker;
		this.job = job;
		this.callback = callback;
	}

	/**
	 * Runs once the worker is done, so get() does not wait; a failed read gives null results.
	 */
	@Override
	public final void finish() {
		Integer[] results = null;
		try {
			results = worker.get();
		} catch (InterruptedException | ExecutionException e) {
			// The exception is printed and not rethrown, so closing and the callback still run.
			e.printStackTrace();
		}
		// The input is closed before the callback runs, on success and on failure alike.
		job.close();
		callback.readFinished(results);
	}
}
