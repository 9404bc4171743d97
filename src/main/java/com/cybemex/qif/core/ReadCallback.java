package com.cybemex.qif.core;

/**
 * Continues a conversion once its read pass has finished.
 */
public interface ReadCallback {

	/**
	 * @param results the read pass's counts, as ReadWorker gives them; null when the read failed
	 */
	void readFinished(Integer[] results);
}
