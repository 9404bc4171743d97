/*
 * Opens the converter window. It then either converts one command-line argument and exits, or
 * waits for the user to pick files. Options are read from the qif2csv settings node at startup.
 * Each chooser action builds a fresh FileConverter, which rereads the settings itself.
 */
package com.cybemex.qif2csv;

import com.cybemex.files.PreferenceHelper;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.LogPanel;
import com.cybemex.util.SettingsStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

public final class Qif2CsvApp implements ActionListener {
    
    /**
     * Defaults used when no settings node is available; only the command-line path conversion uses
     * these fields.
     */
    private boolean readUsDates = true;
    private boolean writeUsDates = true;
    private boolean decomposeSplits = false;
    private SettingsStore settings;
    private com.cybemex.util.ui.WindowFrame frame;
    private MainFrame app;
    private LogPanel resultPanel;
    
    public Qif2CsvApp(String args[]) {
        settings = PreferenceHelper.nodeFor("qif2csv");
        app = new MainFrame(args,"qif2csv Convert", "qif2csv", Version.version, "qif", "csv", 
                                        false, true, true,    null, settings, this);
		resultPanel = app.getResultPanel();
		frame = app.getFrame();
		app.getFileChooser();
        if (settings!=null) {
           readUsDates = settings.getBoolean("readusdates",true);
           writeUsDates = settings.getBoolean("writeusdates",true);
           decomposeSplits = settings.getBoolean("decomposesplits",false);
        }
        if ((args.length>0)&&(!args[0].equals("-console"))) {
			File file= null;
			FileConverter converter = new FileConverter(frame.getTitle(),frame,settings,resultPanel.logPane);
            if ((args[0]).indexOf("http://")==0) converter.convertUrl(args[0],resultPanel.detailArea);
            else file = converter.convertPath(args[0], readUsDates,decomposeSplits,writeUsDates,
             false);
			// The log is saved and the program ends only once the output is written.
			converter.awaitResult();
			// The extra-argument warning is logged before saveLog, so it appears in the saved log.
			if (args.length>1)
		    resultPanel.logPane.reportError("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
			app.saveLog(file, true);
            System.exit(0);	
        }
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
		FileConverter converter;
		converter = new FileConverter(frame.getTitle(), frame, settings, resultPanel.logPane);
		JFileChooser chooser = app.getFileChooser();
		if (chooser.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION)
		converter.convertFile(app, chooser.getSelectedFile(), false);

	}
}
