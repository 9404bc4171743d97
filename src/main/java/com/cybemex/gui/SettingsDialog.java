package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import com.cybemex.files.OptionLabels;
import com.cybemex.files.PreferenceData;
import com.cybemex.util.LicenseChecker;
import com.cybemex.util.SettingsStore;

/**
 * Modal dialog for the window's settings. It edits a copy of the window's values: after OK,
 * edited holds the copy; after Cancel, edited is null and original holds the values shown.
 */
final class SettingsDialog extends JDialog {
  PreferenceData edited;
  PreferenceData original;

  private final PreferenceData work;
  private final JCheckBox readUs = new JCheckBox("Read dates in US format (MM/DD/YY)");
  private final JCheckBox writeUs = new JCheckBox("Write dates in US format (MM/DD/YY)");
  private final JCheckBox decompose = new JCheckBox("Decompose splits into split columns");
  private final JCheckBox switchSign = new JCheckBox("Switch the sign of amounts");
  private final JTextField terminator = new JTextField(3);
  private final JTextField accountName = new JTextField(20);
  private final JCheckBox qifAccountName = new JCheckBox("Write the account name into the QIF file");
  private final JCheckBox asImage = new JCheckBox(OptionLabels.processAsImage);
  private final JCheckBox singleCurrency = new JCheckBox(OptionLabels.singleCurrencyOption);
  private final JTextField firstPage = new JTextField(4);
  private final JTextField lastPage = new JTextField(4);
  private final JTextField fid = new JTextField(10);
  private final JTextField bankId = new JTextField(12);
  private final JTextField accountId = new JTextField(20);
  private final SettingsStore settings;
  private final boolean ofx;

  /**
   * @param settings the stored settings, which the window itself writes after OK
   * @param unused not used
   * @param format the input type: "pdf" adds the account name and the PDF options; QIF output
   *     adds the account name and whether the QIF names the account; OFX, QFX and QBO output add
   *     the account info (FID, bank and account numbers), stored at once on OK
   */
  SettingsDialog(JFrame frame, MainFrame host, SettingsStore settings, Object unused, String format, String title) {
    // The dialog is modal, so showing it blocks the caller until OK or Cancel disposes it.
    super(frame, title + " Settings", true);
    original = host.settings;
    // Edits go to a copy, so Cancel leaves the window's values untouched. original is the very
    // object the host holds.
    work = original.copy();
    boolean pdf = "pdf".equals(format);
    // Every control starts from the values, shown or not, so hidden values are kept as they are.
    readUs.setSelected(work.readUsDates);
    writeUs.setSelected(work.writeUsDates);
    decompose.setSelected(work.decomposeSplits);
    switchSign.setSelected(work.switchSign);
    terminator.setText(work.csvTerminator);
    accountName.setText(work.accountNameOption);
    qifAccountName.setSelected(work.doQifAccountName);
    this.settings = settings;
    // matches needs the whole target, so only lower-case ofx, qfx or qbo count. Without a profile
    // the account fields are neither shown nor stored.
    ofx = host.target.matches("ofx|qfx|qbo") && work.profile != null;
    JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
    fields.setBorder(new EmptyBorder(12, 12, 12, 12));
    fields.add(readUs);
    fields.add(writeUs);
    boolean qif = "qif".equals(host.target);
    // Which controls appear depends on the input and the target. For example, QIF output hides
    // decompose but shows switchSign, the account name and the QIF account name box.
    if (!host.flags.pdfMode && !qif) fields.add(decompose);
    if (qif || host.flags.csvInput) fields.add(switchSign);
    if (host.flags.csvInput) fields.add(labelled("CSV terminator", terminator));
    if (pdf || qif) fields.add(labelled("Account name", accountName));
    if (qif) fields.add(qifAccountName);
    if (ofx) {
      fid.setText(work.profile.getFid());
      bankId.setText(work.profile.getRoutingNumber());
      accountId.setText(work.profile.getAccountId());
      fields.add(labelled("FID", fid));
      fields.add(labelled("Bank ID (routing number)", bankId));
      fields.add(labelled("Account number", accountId));
    }
    if (pdf && work.options != null) {
      asImage.setSelected(work.options.forceOcr);
      fields.add(asImage);
      singleCurrency.setSelected(work.options.singleColumnCurrency);
      fields.add(singleCurrency);
      // Pages are shown from 1; blank means all pages.
      firstPage.setText(work.options.firstPage < 0 ? "" : String.valueOf(work.options.firstPage + 1));
      // A stored page of 0 shows as "1", and a negative stored page shows blank.
      lastPage.setText(work.options.lastPage < 0 ? "" : String.valueOf(work.options.lastPage + 1));
      fields.add(labelled("First page", firstPage));
      fields.add(labelled("Last page", lastPage));
    }
    getContentPane().add(fields, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> accept());
    buttons.add(ok);
    JButton cancel = new JButton("Cancel");
    // Cancel only disposes, so edited stays null.
    cancel.addActionListener(e -> dispose());
    buttons.add(cancel);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Enter in any field presses OK.
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(frame);
  }

  private static JPanel labelled(String label, JTextField field) {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    p.add(new JLabel(label + ": "));
    p.add(field);
    return p;
  }

  private void accept() {
    work.readUsDates = readUs.isSelected();
    work.writeUsDates = writeUs.isSelected();
    // Every control is read back, shown or not. Hidden ones still hold the values loaded in the
    // constructor, so their values survive unchanged.
    work.decomposeSplits = decompose.isSelected();
    work.switchSign = switchSign.isSelected();
    work.csvTerminator = terminator.getText();
    // Both name fields get the same trimmed text.
    work.accountName = work.accountNameOption = accountName.getText().trim();
    work.doQifAccountName = qifAccountName.isSelected();
    // The PDF options are written whenever options exist, even for other inputs. Their hidden
    // boxes hold the loaded values.
    if (work.options != null) {
      work.options.forceOcr = asImage.isSelected();
      work.options.singleColumnCurrency = singleCurrency.isSelected();
      // Pages are typed from 1 and stored from 0, so an entry of 3 is stored as 2.
      work.options.firstPage = LicenseChecker.parseCount(firstPage.getText().trim()) - 1;
      work.options.lastPage = LicenseChecker.parseCount(lastPage.getText().trim()) - 1;
    }
    // The window loads the account info back from the settings after OK.
    if (ofx && settings != null) {
      settings.putString("FID", fid.getText().trim());
      settings.putString("BankID", bankId.getText().trim());
      settings.putString("AccountID", accountId.getText().trim());
    }
    // edited is set last, so it stays null if any earlier step throws.
    edited = work;
    dispose();
  }
}
