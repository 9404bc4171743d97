package com.cybemex.ui;

import javax.swing.SwingWorker;

import com.cybemex.qif.Exporter;
import com.cybemex.qif.StatementReader;
import com.cybemex.io.Finishable;
import com.cybemex.io.ProgressListener;
import com.cybemex.text.TextSink;

/**
 * SwingWorker implementation to import (read) data source in background thread.
 *
 */
public final class ConvertWorker extends SwingWorker implements ProgressListener {
	
    /**
     * Fields are set by the caller before execute(). handler is static and therefore shared by
     * every worker.
     */
    ConversionDialog progressDialog;
    Finishable onDone;
    static Exporter handler;
    private StatementReader source;
    private Integer[] results;
    TextSink context;

    public ConvertWorker(StatementReader source) {
        this.source = source;
    }


    /**
     *  This method runs on the EDT
     */

    public final void done() {
    	// Runs even when doInBackground threw, since done is called either way; get reports that
    	// failure in the log. progressDialog must be non-null.
    	try {
    		get();
    	} catch (Exception e) {
    		context.append("Conversion failed: " + e.getMessage() + "\n");
    	}
    	handler.finish((TextSink) null);
    	
    	if (progressDialog.dialog != null)
    		progressDialog.dialog.dispose();
        
        if (onDone != null)
            onDone.finish();
    }


    @Override
    public final void reportProgress(int percentage) {
        // SwingWorker coalesces updates and fires them as "progress" property changes on the EDT;
        // the value must be 0 to 100.
        setProgress(percentage);
    }


    /**
	 *  This method runs on the worker thread
	 */
	public final Object doInBackground() {
		
		// The parse runs off the EDT, so handler, this listener and context must not touch Swing
		// directly.
		results = this.source.parseRecord(handler, this, context);
		return results;
	}

}
