package com.cybemex.csv2ofx;

import com.cybemex.converter.Prefs;

/**
 * Detecting the shutdown will trigger the runtime to invoke the hook. Saves
 * preferences.
 */

final class ShutdownHook implements Runnable
{
	/**
	 * Holds the app so values current at exit, not at registration, are saved.
	 */
	private CSV2OFXMain	app;

	ShutdownHook(CSV2OFXMain app)
	{
		this.app = app;
	}

	@Override
	public final void run()
	{
		// Runs on the shutdown thread at JVM exit, including after System.exit in the command-line
		// path.
		Prefs.saveSettings(app.prefs, app.frame.currentBounds(),
			app.logFile, app.inputFile);
	}
}
