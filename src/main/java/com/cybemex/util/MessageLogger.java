/*
 * Declares the operations for passing text messages to the user, in two groups, log calls and show
 * calls, plus one that clears the log.
 */
package com.cybemex.util;

/**
 * Receives messages for the user.
 */
public interface MessageLogger {
	void logInfo(String message);
	void clearLog();
	void logWarning(String message);
	void logError(String message);

	void logDebug(String message);

	void logLine(String message);

	void logStatus(String msg);

	void showMessage(String message);
	void showError(String message);
	void showWarning(String message);
	void showInfo(String message);
}
