package com.cybemex.qif2csv;

import com.cybemex.qif.app.ConsolePanel;
import com.cybemex.qif.app.ConverterApp;
import com.cybemex.qif.io.ParseLimits;
import com.cybemex.util.Preferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Handles both batch conversion from a command-line argument and interactive conversion from the
 * file chooser.
 */
public final class Qif2CsvApp implements ActionListener {
    
    private boolean readUsDates = true;
    private boolean writeUsDates = true;
    private boolean decomposeSplits = false;
    private Preferences settings;
    private com.cybemex.util.gui.MainFrame frame;
    private ConverterApp app;
    private ConsolePanel toolbar;
    
    public Qif2CsvApp(String args[]) {
        // Settings may be null; every read below falls back to the defaults set on the fields.
        settings = ParseLimits.load("qif2csv");
        app = new ConverterApp(args,"qif2csv Convert", "qif2csv", Version.version, "qif", "csv", 
                                        false, true, true,    null, settings, this);
		toolbar = app.getConsole();
		frame = app.getFrame();
		// Called for its side effect only; the returned chooser is not kept here.
		app.getFileChooser();
        if (settings!=null) {
           readUsDates = settings.getBoolean("readusdates",true);
           writeUsDates = settings.getBoolean("writeusdates",true);
           decomposeSplits = settings.getBoolean("decomposesplits",false);
        }
        // Any first argument other than -console means batch mode: convert one file, report, then
        // exit.
        if ((args.length>0)&&(!args[0].equals("-console"))) {
			File file= null;
			FileConverter converter = new FileConverter(frame.getTitle(),frame,settings,toolbar.reporter);
            if ((args[0]).indexOf("http://")==0) converter.convertUrl(args[0],toolbar.textArea);
            else file = converter.convertPath(args[0], readUsDates,decomposeSplits,writeUsDates,
             false);
			if (args.length>1)
		    toolbar.reporter.reportError("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
			app.finishConversion(file, true);
            // Batch mode exits here, so the GUI never waits for user input.
            System.exit(0);	
        }
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
		FileConverter converter;
		converter = new FileConverter(frame.getTitle(), frame, settings, toolbar.reporter);
		JFileChooser chooser = app.getFileChooser();
		if (chooser.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION)
		converter.convertFile(app, chooser.getSelectedFile(), false);

	}
}
