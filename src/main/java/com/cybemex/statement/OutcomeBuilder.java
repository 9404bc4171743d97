package com.cybemex.statement;

import com.cybemex.util.MessageSink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Reconciles the credits and debits written with the statement's own balance and total lines, and
 * logs the result.
 */
public final class OutcomeBuilder {
  /**
   * Whole-word matching, so "renewal" does not count as "new".
   */
  private static Pattern closingWords = Pattern.compile("\\b(closing|ending|new|carried)\\b");
  private static Pattern averageWords = Pattern.compile("\\b(average|aver)\\b");
  private static Pattern creditLine = words(StatementParser.creditWords);
  private static Pattern debitLine = words(StatementParser.debitWords);

  public OutcomeBuilder() {
  }

  private static Pattern words(String[] words) {
    // Each word also matches with an "s" or "es" ending. A word w matches w, ws and wes, but not
    // longer words that start with w.
    return Pattern.compile("\\b(" + String.join("|", words) + ")(s|es)?\\b");
  }

  /**
   * Finds the opening and closing balances (StatementParser.balanceLinePattern) and the stated
   * totals (total lines that name credits or debits or stand in such a section, and ending totals
   * read from the credit and debit columns). The written totals reconcile when the opening balance
   * plus credits less debits (less credits plus debits on a card) gives the closing balance, or,
   * without both balances, when they equal the stated totals.
   *
   * @param sides  the credit and debit columns, either may be null
   * @param counts the credits and debits written
   * @param totals their totals, both positive
   * @return status 1 reconciled, -1 reconciled with the sides swapped, 0 not reconciled; details
   * are the balance lines and the total lines found
   */
  public Outcome build(MessageSink messages, ArrayList rows, SectionTracker tracker, ArrayList checks, Column[] sides,
      int[] counts, double[] totals, String accountType, boolean manualSigns, RecordReader reader) {
    Double opening = null;
    Double closing = null;
    Double statedCredits = null;
    Double statedDebits = null;
    int balanceLines = 0;
    int totalLines = 0;
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Row row = (Row) it.next();
      String text = row.description;
      Cell last = null;
      for (Iterator cIt = row.cells.iterator(); cIt.hasNext(); ) {
        Cell cell = (Cell) cIt.next();
        // last ends as the last amount cell in the row's cell order. A row with no amount cell is
        // skipped below.
        last = cell.isAmount ? cell : last;
      }
      // A row matching the available-credit pattern is skipped even if it also reads as a balance
      // or total line.
      if (last == null || StatementParser.availableCreditPattern.matcher(text).find()) {
        continue;
      }
      // Average balances are not opening or closing balances, so they are left out.
      if (StatementParser.balanceLinePattern.matcher(text).find() && !averageWords.matcher(text).find()) {
        balanceLines++;
        // The first balance line without a closing word becomes the opening. Every later balance
        // line overwrites closing, so the last one wins.
        if (closingWords.matcher(text).find() || opening != null) {
          closing = last.amount;
        } else {
          opening = last.amount;
        }
        reader.decodeText("Balance line " + row);
      } else if (StatementParser.endTotalsPattern.matcher(text).find()) {
        for (Iterator cIt = row.cells.iterator(); cIt.hasNext(); ) {
          Cell cell = (Cell) cIt.next();
          // Ending totals are taken only when the credit and debit columns are two different
          // columns and the cell falls in one of them. A later matching row overwrites an earlier
          // value.
          if (cell.isAmount && sides[0] != sides[1] && sides[0] != null && sides[0].accepts(cell, 1)) {
            statedCredits = Math.abs(cell.amount);
          } else if (cell.isAmount && sides[0] != sides[1] && sides[1] != null && sides[1].accepts(cell, 1)) {
            statedDebits = Math.abs(cell.amount);
          }
        }
        // The line counts even when none of its cells fell in a column.
        totalLines++;
      } else if (StatementParser.totalOnlyPattern.matcher(text).find() && !StatementParser.subtotalPattern.matcher(text).find()) {
        String label = tracker.labelFor("", row);
        // Credit words are tested first, so a line naming both sides counts as credits. The
        // section label decides only when the text names neither side.
        if (creditLine.matcher(text).find() || label.equals("credits")) {
          statedCredits = Math.abs(last.amount);
          totalLines++;
        } else if (debitLine.matcher(text).find() || label.equals("debits")) {
          statedDebits = Math.abs(last.amount);
          totalLines++;
        }
      }
    }

    messages.reportInfo("Credits: " + counts[0] + " for " + StatementParser.currencyFormat.format(totals[0])
        + ", debits: " + counts[1] + " for " + StatementParser.currencyFormat.format(totals[1]) + ".");
    int status = 0;
    // Comparisons are in whole cents, so 10.10 becomes 1010 and tiny floating-point differences
    // cannot break a match.
    long credits = Math.round(totals[0] * 100);
    long debits = Math.round(totals[1] * 100);
    // When both balances are known they decide, and any stated totals are ignored.
    if (opening != null && closing != null) {
      long change = Math.round(closing * 100) - Math.round(opening * 100);
      // On a card account debits raise the balance. Example: opening 100.00, closing 150.00,
      // credits 20.00, debits 70.00 give a change of 5000. The card net is 7000 - 2000 = 5000, so
      // the status is 1. The same numbers on a non-card account give a net of -5000, so the status
      // is -1.
      long net = "CCard".equalsIgnoreCase(accountType) ? debits - credits : credits - debits;
      // A zero change with a zero net gives 1, because the direct match is tested first.
      status = change == net ? 1 : change == -net ? -1 : 0;
      messages.reportInfo("Opening balance " + StatementParser.currencyFormat.format(opening) + ", closing balance "
          + StatementParser.currencyFormat.format(closing) + (status == 0
          ? ": the totals differ by " + StatementParser.currencyFormat.format(Math.abs(change - net) / 100.0) + "." : "."));
    } else if (statedCredits != null || statedDebits != null) {
      // A missing stated total counts as matching, so one stated side is enough. When both
      // directions match, the direct match wins.
      boolean same = (statedCredits == null || Math.round(statedCredits * 100) == credits)
          && (statedDebits == null || Math.round(statedDebits * 100) == debits);
      boolean swapped = (statedCredits == null || Math.round(statedCredits * 100) == debits)
          && (statedDebits == null || Math.round(statedDebits * 100) == credits);
      status = same ? 1 : swapped ? -1 : 0;
    }
    if (status == 1) {
      messages.reportInfo("The totals reconcile with the statement.");
    } else if (status == -1) {
      messages.reportNotice("The totals reconcile with the statement only with credits and debits swapped.");
    } else if (balanceLines + totalLines > 0) {
      messages.reportNotice("The totals do not reconcile with the statement.");
    } else {
      messages.reportNotice("No balance or total lines found to reconcile the totals with.");
    }
    return new Outcome(status, new int[]{balanceLines, totalLines});
  }
}
