/*
 * Drives MainFrame in console mode with an in-memory settings store. Tests open the Settings
 * dialog, click its controls by their text and check the stored keys, then run a QIF and a PDF
 * conversion that must follow those settings. The helpers search component trees depth first for
 * buttons and fields by text. Store is also used by CSV2OFXMainTest.
 */
package com.cybemex.gui;

import static com.cybemex.pdf2qif.PdfConverterTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.cybemex.statement.PdfStatementProcessorTest.SINGLE;
import static com.cybemex.statement.PdfStatementProcessorTest.page;
import static com.cybemex.statement.PdfStatementProcessorTest.rows;

import com.cybemex.ProgramRun;
import com.cybemex.files.ConversionOptions;
import com.cybemex.files.OptionsListener;
import com.cybemex.pdf2csv.PdfConverter;
import com.cybemex.statement.TextCollectorTest;
import com.cybemex.qif2csv.FileConverter;
import com.cybemex.ui.LogPanel;
import com.cybemex.util.SettingsStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The newer window's Settings: what the dialog saves is read back and used by the next conversion. */
public class MainFrameTest {

  /** Settings kept in memory. */
  public static final class Store implements SettingsStore {
    /**
     * Public, so tests can read saved keys directly. Each getter casts the stored object, so
     * reading a key stored as another type throws ClassCastException.
     */
    public final Map<String, Object> values = new HashMap<>();
    public float getFloat(String k, float d) { return (Float) values.getOrDefault(k, d); }
    public int getInt(String k, int d) { return (Integer) values.getOrDefault(k, d); }
    public String getString(String k, String d) { return (String) values.getOrDefault(k, d); }
    public boolean getBoolean(String k, boolean d) { return (Boolean) values.getOrDefault(k, d); }
    public boolean flush() { return true; }
    public boolean putBoolean(String k, boolean v) { values.put(k, v); return v; }
    public float putFloat(String k, float v) { values.put(k, v); return v; }
    public int putInt(String k, int v) { values.put(k, v); return v; }
    /**
     * Unlike the other put methods, which return the value stored, this one returns null.
     */
    public String putString(String k, String v) { values.put(k, v); return null; }
    public void remove(String k) { values.remove(k); }
  }

  @Test
  void aLogPanelWithTheDetailBoxKeepsItsButtons() {
    JPanel owner = new JPanel();
    // The LogPanel adds its panel to owner as the first component, and the Convert button is
    // looked for in that panel's NORTH area.
    new LogPanel(owner, 2, "QIF file generated:", true, false, null, null, null);
    Container log = (Container) owner.getComponent(0);
    Component top = ((BorderLayout) log.getLayout()).getLayoutComponent(BorderLayout.NORTH);
    assertNotNull(find((Container) top, AbstractButton.class, "Convert"));
  }

  /**
   * Opens Settings, then clicks the named buttons of the dialog in turn, or types into the field
   * of a "label=text" entry; returns the buttons' states first.
   */
  static String settings(MainFrame app, String... clicks) throws Exception {
    // Settings is opened on the event thread, so this thread can go on to look for the dialog.
    SwingUtilities.invokeLater(() -> app.actionPerformed(new ActionEvent(app, 0, "Settings")));
    Window dialog = null;
    // Polls for up to ten seconds for a showing SettingsDialog. If none appears, dialog stays null
    // and the searches below fail.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) if (w instanceof SettingsDialog && w.isShowing()) dialog = w;
    }
    StringBuilder states = new StringBuilder();
    Window d = dialog;
    SwingUtilities.invokeAndWait(() -> {
      for (String c : clicks) {
        int eq = c.indexOf('=');
        // For "label=text" entries, the part before '=' plus ": " must match a JLabel's text. For
        // example, "First page=2" types 2 into the field labelled "First page: ".
        if (eq > 0) field(d, c.substring(0, eq) + ": ").setText(c.substring(eq + 1));
        else button(d, c, states).doClick();
      }
    });
    // The second empty invokeAndWait lets events queued by the clicks run before the states are
    // returned.
    SwingUtilities.invokeAndWait(() -> { });
    return states.toString();
  }

  static JTextField field(Container c, String label) {
    for (Component k : c.getComponents()) {
      // Returns the second component of the container holding the label, so the label and its
      // field must share one container, with the field at index 1.
      if (k instanceof JLabel && ((JLabel) k).getText().equals(label)) return (JTextField) c.getComponent(1);
      if (k instanceof Container) {
        JTextField f = field((Container) k, label);
        if (f != null) return f;
      }
    }
    return null;
  }

  static AbstractButton button(Container c, String text, StringBuilder states) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && ((AbstractButton) k).getText().equals(text)) {
        // Records the found button's selected state before it is clicked, as "text=true;" or
        // "text=false;".
        states.append(text).append('=').append(((AbstractButton) k).isSelected()).append(';');
        return (AbstractButton) k;
      }
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text, states);
        if (b != null) return b;
      }
    }
    return null;
  }

  @Test
  void settingsAreSavedReadBackAndUsedByTheNextConversion(@TempDir File dir) throws Exception {
    Store store = new Store();
    MainFrame app = new MainFrame(new String[] {"-console"}, "qif2csv Convert", "qif2csv", "8.1.02 08/24/16",
        "qif", "csv", false, true, true, null, store, e -> { });
    try {
      String read = "Read dates in US format (MM/DD/YY)";
      String splits = "Decompose splits into split columns";
      // Clicking the two check boxes turns US reading off and split decomposition on. OK saves
      // them, and writeusdates stays true.
      settings(app, read, splits, "OK");
      assertEquals(false, store.values.get("readusdates"));
      assertEquals(true, store.values.get("writeusdates"));
      assertEquals(true, store.values.get("decomposesplits"));
      // Reopened, the dialog shows what was saved; Cancel changes nothing.
      assertEquals(read + "=false;" + splits + "=true;Cancel=false;", settings(app, read, splits, "Cancel"));
      assertEquals(false, store.values.get("readusdates"));

      File qif = ProgramRun.write(dir, "eu.qif",
          "!Type:Bank\nD05/03/2024\nT-100.00\nPMarket\nSFood\n$-60.00\nSHome\n$-40.00\n^\n");
      FileConverter converter = new FileConverter(app.getFrame().getTitle(), null, store, app.getResultPanel().logPane);
      converter.convertFile(app, qif, false);
      // awaitResult waits for the background conversion before the CSV is read.
      converter.awaitResult();
      String csv = ProgramRun.read(new File(dir, "eu.csv"));
      // 05/03/2024 read day first is March 5, written US-style as 3/5/2024. The split memos stay
      // empty.
      assertTrue(csv.contains("3/5/2024,,Market,,-100.00,,,,Food,,-60.00,Home,,-40.00"), csv);
      String log = app.getResultPanel().logPane.getText();
      assertTrue(log.contains("WARNING - Reading dates in European date format and writing dates in US date format."), log);
      // The frame remembers the file that was just converted.
      assertEquals(qif, app.getFile());
    } finally {
      app.getFrame().dispose();
    }
  }

  @Test
  void pdfSettingsReachTheStatementEngine(@TempDir File dir) throws Exception {
    Store store = new Store();
    MainFrame app = new MainFrame(new String[] {"-console"}, "pdf2csv Convert", "pdf2csv", "10.0.05 03/08/17",
        "pdf", "csv", false, true, true, null, store, e -> { });
    try {
      app.attachOptions(new ConversionOptions(), new OptionsListener());
      // The first page is entered as 2 but stored as 1.
      settings(app, "Read dates in US format (MM/DD/YY)", "First page=2", "Last page=2", "OK");
      assertEquals(1, store.values.get("firstpage"));

      File pdf = new File(dir, "eu.pdf");
      // Two pages: the first holds an opening balance and a 03/01/2024 row, the second holds two
      // January rows.
      Files.write(pdf.toPath(), TextCollectorTest.pdf(page(SINGLE, rows(
              new String[] {"Opening balance", "", "1,000.00"},
              new String[] {"Date", "Description", "Amount"},
              new String[] {"03/01/2024", "Grocery Store", "-45.10"})),
          page(SINGLE, rows(
              new String[] {"Date", "Description", "Amount"},
              new String[] {"22/01/2024", "Pharmacy", "-12.40"},
              new String[] {"26/01/2024", "Interest Paid", "0.85"}))));
      new PdfConverter(app.getFrame().getTitle(), null, store, app.getResultPanel().logPane).convertFile(app, pdf, false);
      File csv = new File(dir, "eu.csv");
      String expected = "\"Date\",\"Payee\",\"Amount\",\"Memo\"\n"
          + "\"1/22/2024\",\"Pharmacy\",\"-12.40\",\"\"\n\"1/26/2024\",\"Interest Paid\",\"0.85\",\"\"\n";
      // The conversion runs in the background, so this polls for up to ten seconds. Only page 2's
      // rows are expected, with 22/01 and 26/01 read day first.
      for (int i = 0; i < 100 && !(csv.exists() && ProgramRun.read(csv).equals(expected)); i++) Thread.sleep(100);
      assertEquals(expected, ProgramRun.read(csv));
      String log = app.getResultPanel().logPane.getText();
      assertTrue(log.contains("WARNING - Reading dates in European date format and writing dates in US date format."), log);
      // The log repeats the chosen page range.
      assertTrue(log.contains("Processing PDF statment page 2 through page 2."), log);
    } finally {
      app.getFrame().dispose();
    }
  }
}
