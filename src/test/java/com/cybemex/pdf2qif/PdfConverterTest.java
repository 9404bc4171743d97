/*
 * Checks what PDF2QIF's read pass passes to its handler and how the Preview mapping shapes the
 * QIF. The first test runs PdfStatementProcessor through ReadWorker and ProgressPanel. It compares
 * the returned summary with what ReadTaskHandler handed on, and checks that the input stream is
 * closed and the CSV rows were written. The second builds a MainFrame and runs PdfConverter on the
 * Swing event thread. It waits for the PreviewDialog, maps the memo column to Category, clicks
 * "Create qif", and then checks the stored template and the QIF. The public helpers showing() and
 * find() poll for windows and search component trees.
 */
package com.cybemex.pdf2qif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;
import com.cybemex.files.ConversionOptions;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.OptionsListener;
import com.cybemex.gui.MainFrame;
import com.cybemex.gui.MainFrameTest;
import com.cybemex.qif.ui.ReadTaskHandler;
import com.cybemex.statement.ExportSettings;
import com.cybemex.statement.PdfStatementProcessor;
import com.cybemex.statement.PdfStatementProcessorTest;
import com.cybemex.ui.LogTextPane;
import com.cybemex.ui.PreviewDialog;
import com.cybemex.ui.ProgressPanel;
import com.cybemex.ui.ReadWorker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The join of PDF2QIF's two passes: what the read pass hands on, and the mapping Preview adds. */
public class PdfConverterTest {

  /** The engine test's statement: two pages, six transactions, balances that reconcile. */
  static File statement(File dir) throws Exception {
    // The PDF is placed in the temp folder so that the QIF written later sits beside it.
    File pdf = new File(dir, "statement.pdf");
    Files.write(pdf.toPath(), PdfStatementProcessorTest.singleStatement());
    return pdf;
  }

  @Test
  void theReadPassHandsOnTheStatementSummaryInIndexOrderAndClosesItsInput(@TempDir File dir) throws Exception {
    LoggedFileSource job = new LoggedFileSource(statement(dir), new LogTextPane());
    ByteArrayOutputStream rows = new ByteArrayOutputStream();
    String title = "pdf2qif Convert Trial";
    ReadWorker worker = new ReadWorker(new PdfStatementProcessor(job, title, new ConversionOptions(), true, null, ""));
    // A one-element array lets the handler's lambda store the array it receives.
    Integer[][] handedOn = new Integer[1][];
    Integer[] results = new ProgressPanel(null, worker, new ExportSettings(title, rows, true, "PDF", false, false, false),
        null, new ReadTaskHandler(worker, title, job, null, r -> handedOn[0] = r, null)).awaitResult();
    // An empty task is queued and waited for, so that anything already posted to the event thread,
    // such as the hand-on callback, has run before the asserts.
    SwingUtilities.invokeAndWait(() -> { });

    // rows written (the header row too), header found, signs unsure, columns match, reconciled,
    // credits, debits, their counts, balance lines, total lines
    assertArrayEquals(new Integer[] {7, 1, 0, 0, 1, 1250, 261, 2, 4, 2, 0}, results);
    assertArrayEquals(results, handedOn[0]);
    // A null stream shows that the read pass closed its input.
    assertNull(job.stream);
    assertTrue(rows.toString().startsWith("\"Date\",\"Payee\",\"Amount\",\"Memo\"\n\"1/3/2024\",\"Grocery Store\""), rows.toString());
  }

  @Test
  void theMappingChosenInPreviewIsTheTemplateTheQifIsWrittenWith(@TempDir File dir) throws Exception {
    MainFrameTest.Store store = new MainFrameTest.Store();
    MainFrame app = new MainFrame(new String[] {"-console"}, "pdf2qif Convert", "pdf2qif", BuildInfo.version, "pdf", "qif",
        true, true, true, "Quicken Name", store, e -> { });
    app.attachOptions(new ConversionOptions(), new OptionsListener());
    File pdf = statement(dir);
    PdfConverter converter = new PdfConverter(app.getFrame().getTitle(), app.getFrame(), "pdf2qif Convert", "pdf2qif",
        store, app.getResultPanel().logPane);
    try {
      // convertFile is posted to the event thread, which leaves this thread free to poll for the
      // preview dialog.
      SwingUtilities.invokeLater(() -> converter.convertFile(true, app.getFrame(), app, pdf));
      JDialog preview = (JDialog) showing(PreviewDialog.class);
      JTable table = find(preview.getContentPane(), JTable.class, null);
      // The memo column (the fourth) becomes the category.
      SwingUtilities.invokeAndWait(() -> ((JComboBox) table.getValueAt(table.getRowCount() - 1, 3)).setSelectedItem("Category"));
      SwingUtilities.invokeAndWait(() -> find(preview.getContentPane(), AbstractButton.class, "Create qif").doClick());
      showing(JDialog.class).dispose(); // the trial notice
      assertFalse(app.getResultPanel().logPane.setMuted(false), "the write pass left the log muted");
    } finally {
      app.getFrame().dispose();
    }

    // The stored template lists the account type and then each column's role in order, with the
    // memo now named Category.
    assertEquals("Bank,Date,Payee,Amount,Category", store.values.get("Template"));
    String qif = ProgramRun.read(new File(dir, "statement.qif"));
    assertTrue(qif.startsWith("!Account\nNstatement\nTBank\n^\n!Type:Bank\nD1/3/2024\nT-45.10\nN \nPGrocery Store\n^\n"
        + "D1/5/2024\nT1250.00\nN \nPPayroll Deposit\nLACME Corp ref 5521\n^\n"), qif);
    // With the memo mapped to a category it is written as an L line, and no M line is left.
    assertFalse(qif.contains("\nM"), qif);
    assertEquals(6, qif.split("\nD").length - 1, qif);
    assertEquals(app.getFile(), pdf);
  }

  /**
   * Polls up to 200 times, 50 ms apart (about ten seconds), and returns the first showing window
   * of the type. If none appears, it throws.
   */
  public static Window showing(Class<?> type) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return w;
      Thread.sleep(50);
    }
    throw new IllegalStateException("no " + type.getSimpleName() + " shown");
  }

  /**
   * Searches depth-first and returns the first match. A non-null text casts the match to
   * AbstractButton, so text is only usable when looking for buttons.
   */
  public static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }
}
