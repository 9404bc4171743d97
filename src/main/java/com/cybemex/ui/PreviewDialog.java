package com.cybemex.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

import com.cybemex.files.ProfileSettings;
import com.cybemex.util.SettingsStore;

/**
 * The CSV preview the converters open before converting: the file's columns with a mapping box
 * under each, and the account type. It gives back the template and the account info.
 */
public final class PreviewDialog extends CsvColumnsDialog {
    private ProfileSettings accountInfo;
    private byte[] bytes;

    /**
     * The product name (upper-cased) decides the mapping choices, as in the classic dialog; the
     * output type ("qif", or a whole label such as "Create ofx") names the confirm button. The
     * callers' other values (read counts, options) are not needed to show the columns.
     */
    public PreviewDialog(String title, String app, String inputPath, JFrame owner, SettingsStore settings,
            InputStream records, String template, ProfileSettings accountInfo, boolean pdfRows, boolean splits,
            String outputType, int found, boolean languages, Integer[] counts) {
        // readAll runs before the superclass constructor, so the whole input is in memory and the
        // stream is closed before the dialog is built.
        this(app, owner, readAll(records), template, accountInfo);
        // The prefix check is case-sensitive: "qif" becomes "Create qif", and "Create ofx" is kept
        // as is.
        okButton.setText(outputType.startsWith("Create ") ? outputType : "Create " + outputType);
    }

    private PreviewDialog(String app, JFrame owner, byte[] bytes, String template, ProfileSettings accountInfo) {
        // accountInfo and app must be non-null; both are dereferenced here.
        super(app.toUpperCase(), owner, new ByteArrayInputStream(bytes), template, accountInfo.getAccountType());
        this.accountInfo = accountInfo;
        // getBytes returns this same array, so changes to it are seen by every holder.
        this.bytes = bytes;
    }

    /** The whole input, read and closed; what cannot be read is left out. */
    private static byte[] readAll(InputStream records) {
        try (InputStream in = records) {
            return in.readAllBytes();
        } catch (IOException e) {
            // A read failure gives an empty array instead of an exception.
            return new byte[0];
        }
    }

    /** All bytes of the input the preview showed, to convert without reading the file again. */
    public final byte[] getBytes() {
        return bytes;
    }

    /** The preview offers no cutoff, so there is none (0.0). */
    public final double getCutoff() {
        return 0.0;
    }

    /**
     * Shows the dialog and waits when it is modal; null when it is cancelled or maps no column.
     */
    public final String getSelection() {
        return showDialog() ? getMapping() : null;
    }

    /** "Type,column,column,...", the account type code first. */
    public final String getTemplate() {
        return getMapping();
    }

    /** The account info given, with the account type chosen here. */
    public final ProfileSettings getAccountInfo() {
        // Overwrites the caller's object on every call.
        accountInfo.setAccountType(getAccountTypeCode());
        return accountInfo;
    }
}
