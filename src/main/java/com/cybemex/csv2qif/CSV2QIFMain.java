/*
 * Starts the CSV-to-QIF converter: the constructor builds the converter window and loads saved
 * options from the preference store. When a first argument other than "-console" is given, it
 * converts that one path or http(s) URL, waits for the result and exits. Otherwise the window
 * stays open and actionPerformed runs each interactive conversion: it asks for a file, can show a
 * preview dialog that changes the template and account settings, re-reads the options from
 * preferences and hands everything to a new CsvConverter. The option fields are shared by both
 * paths; when a store exists, its values replace the field values before every conversion.
 */
package com.cybemex.csv2qif;

import com.cybemex.ui.ThemeColors;
import com.cybemex.ui.LogPanel;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.PreviewDialog;
import com.cybemex.files.ProfileSettings;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.util.ui.WindowFrame;
import com.cybemex.util.SettingsStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.WindowConstants;

public class CSV2QIFMain implements ActionListener {
    /**
     * Serves both as the preference node name and as the prefix of the window title.
     */
    private static String appName = "csv2qif";
    private static String windowTitle;
    /**
     * These four defaults match the fallbacks passed to getBoolean, so they give the same result
     * as a store that lacks the keys.
     */
    private boolean readUsDates = true;
    private boolean writeUsDates = true;
    private boolean switchSign = false;
    private boolean doQifAccountName = true;
    private JFileChooser fileChooser;
    private WindowFrame parentWindow;
    private MainFrame converterWindow;
    private LogPanel messageSink;
    private File selectedFile;
    /**
     * Null means no template; re-read from the "Template" preference before each conversion when a
     * store exists.
     */
    private String template = null;
    /**
     * Only the first character is passed to the converter as the CSV separator; a missing
     * "CSVterminator" key gives ",".
     */
    private char[] csvTerminator = { ',' };
    private SettingsStore preferences;
    /**
     * Created once in the constructor, so every conversion in a session receives the same list.
     */
    private ArrayList files;

    public static void main(String[] argArray) {
        // Runs before the constructor creates any window.
        ThemeColors.apply();

        new CSV2QIFMain(argArray);
    }

    /**
     * Sets up the converter window. When a file name or URL is given on the
     * command line, converts it and exits.
     *
     * @param argArray
     */
    @SuppressWarnings("unchecked")
    private CSV2QIFMain(String[] argArray) {
        // May be null; each preference read and write in this class is guarded by a null check,
        // which leaves the field defaults in force.
        preferences = PreferenceHelper.nodeFor(appName);

        windowTitle = appName + " Convert";
        // The window receives this object, which implements ActionListener.
        converterWindow = new MainFrame(argArray, appName + " Convert", appName,
                Version.version, "csv", "qif",
                true, true, true, "Quicken Name", preferences, this);
        messageSink = converterWindow.getResultPanel();
        parentWindow = converterWindow.getFrame();
        fileChooser = converterWindow.getFileChooser();

        if (preferences != null) {
            readUsDates = preferences.getBoolean("readusdates", true);
            writeUsDates = preferences.getBoolean("writeusdates", true);
            doQifAccountName = preferences.getBoolean("doQIFaccountname", true);
            switchSign = preferences.getBoolean("switchsign", false);

            // Loads the account panel so that command-line conversions use the saved account name
            // and type.
            converterWindow.getAccountInfo().load(preferences);
            template = preferences.getString("Template", null);
            csvTerminator = preferences.getString("CSVterminator", ",").toCharArray();
        }
        files = new ArrayList();
        // Example: a single argument "data.csv" converts that file to "data.qif" in the same
        // folder and exits, while no argument or "-console" leaves the window for interactive use.
        if (argArray.length > 0 && !argArray[0].equals("-console")) {
            File file = null;
            CsvConverter converter = new CsvConverter(parentWindow.getTitle(), parentWindow,
                    preferences, messageSink.logPane);
            // A URL's QIF goes to the window's detail area instead of a file, so file stays null
            // in this branch.
            if (argArray[0].matches("https?://.*")) {
                String url = argArray[0];
                converterWindow.getAccountInfo();
                converter.convertUrl(url, files, messageSink.detailArea);
            } else {
                ProfileSettings settingsPanel = converterWindow.getAccountInfo();
                // convertPath passes overwrite permission, so an existing .qif is replaced without
                // asking in this mode.
                file = converter.convertPath(argArray[0], csvTerminator[0], readUsDates, writeUsDates,
                        doQifAccountName, switchSign, settingsPanel.getAccountName(), settingsPanel.getAccountType(), files, template);
            }
            // Extra arguments only produce a warning; just the first is converted.
            if (argArray.length > 1) {
                messageSink.logPane.logInfo("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
            }
            // The program exits after one command-line conversion, once its file is written, so the
            // window is never used interactively in this mode.
            converter.awaitResult();
            // Receives the output file, or null for a URL, a missing input or a failed open.
            converterWindow.saveLog(file, true);
            System.exit(0);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        int chosen;
        // Any other dialog result ends the action without converting.
        if ((chosen = fileChooser.showOpenDialog(parentWindow)) == JFileChooser.APPROVE_OPTION || chosen == 2) {
            selectedFile = fileChooser.getSelectedFile();

            selectedFile.getParentFile();
            boolean wasPreviewed = false;

            ProfileSettings settingsPanel = converterWindow.getAccountInfo();
            // The stream opened here is handed to the preview dialog.
            if (actionEvent.getActionCommand().startsWith("Preview") || chosen == 2) {
                FileInputStream stream;
                try {
                    stream = new FileInputStream(selectedFile);
                }
                catch (FileNotFoundException ex) {
                    // An input that cannot be opened ends the action without a log message.
                    return;
                }

                // Re-read so the dialog starts from the last stored template rather than the
                // field's earlier value.
                if (preferences != null) template = preferences.getString("Template", null);
                PreviewDialog previewWindow = new PreviewDialog(windowTitle, appName,
                        selectedFile.getPath(), parentWindow,
                        preferences, stream,
                        template, settingsPanel,
                        false, true, "qif", 0, false, null);
                // Closing the dialog releases it.
                previewWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                previewWindow.setModal(true);
                // A null selection ends the action; nothing is saved or converted.
                if (previewWindow.getSelection() == null) {
                    return;
                }
                template = previewWindow.getTemplate();
                // Stored so that the re-read of "Template" below returns the previewed template
                // instead of the old one.
                if (preferences != null) preferences.putString("Template", template);
                settingsPanel = previewWindow.getAccountInfo();
                if (preferences != null) settingsPanel.save(preferences);
                // Makes the converter withhold the settings store from the parser.
                wasPreviewed = true;
            }
            // Options are re-read on every action, so the conversion uses what is stored at that
            // moment.
            if (preferences != null) {
                converterWindow.getAccountInfo().save(preferences);
                readUsDates = preferences.getBoolean("readusdates", true);
                writeUsDates = preferences.getBoolean("writeusdates", true);
                doQifAccountName = preferences.getBoolean("doQIFaccountname", true);
                switchSign = preferences.getBoolean("switchsign", false);
                template = preferences.getString("Template", null);
                csvTerminator = preferences.getString("CSVterminator", ",").toCharArray();
            }
            // A new converter per action; overwrite false makes OutputWriter ask before replacing
            // an existing .qif.
            CsvConverter converter = new CsvConverter(parentWindow.getTitle(), parentWindow,
                    preferences, messageSink.logPane);
            converter.convertFile(selectedFile, false, csvTerminator[0], readUsDates, writeUsDates,
                    doQifAccountName, switchSign, settingsPanel.getAccountName(), settingsPanel.getAccountType(), files, template, wasPreviewed);
            converterWindow.setFile(selectedFile);
        }
    }


}
