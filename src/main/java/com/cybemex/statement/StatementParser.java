/*
 * Converts positioned text rows from a PDF statement into transaction records. extractTransactions
 * must run first: it finds date and currency columns in three detection passes (0, 1 and 2) and
 * labels rows with credit, debit, check, fee and balance sections. It also collects check, deposit
 * and fee entries from tables beside the main one, and builds the final column set and merged
 * rows. extractColumns then reads that shared state (columns, dateColumns, currencyColumns,
 * mergedRows, headerRow, tracker and the entry lists) to name output fields, settle signs and
 * write rows through the BaseWriter. The constructor recompiles static credit and debit patterns,
 * so they always follow the most recently built parser's account type.
 */
package com.cybemex.statement;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.OptionLabels;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.files.ProgressCallback;
import com.cybemex.files.Summary;
import com.cybemex.qif.BaseWriter;
import com.cybemex.util.MessageSink;
import com.cybemex.util.SimpleDate;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extract transaction rows from PDF files.
 */

public class StatementParser {

  /**
   * Formats layout positions in trace text with one decimal place, for example 123.456 becomes
   * "123.5".
   */
  static DecimalFormat oneDecimalFormat = new DecimalFormat("##0.0");
  private static DecimalFormat twoDecimalFormat = new DecimalFormat("##0.00");
  private static DecimalFormat threeDecimalFormat = new DecimalFormat("##0.000");
  /**
   * Uses the default locale's currency at first; extractTransactions switches its currency when
   * the writer settings give a three-letter code, and the change is shared by every parser because
   * the field is static.
   */
  static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

  private float pageWidth; // width of PDF page
  private float pageHeight;
  /**
   * Holds sink.baseline(), the usual text height. Rows are traced as "=", "<" or ">" against it,
   * and section titles and trailing amounts are judged by how far their height is from it.
   */
  private float baseline;
  /**
   * Largest allowed distance between a cell's height and the baseline when a trailing amount is
   * moved up; loose mode raises it to 1.3. It also widens the small-font test for section titles.
   */
  private float tolerance = 0.95f;

  protected SegmentSink sink;
  /**
   * Progress range given to extractTransactions, kept so extractColumns can report 90% of the same
   * range.
   */
  private int progressStart;
  private int progressEnd;
  /**
   * Index in columns of the first marked column, or -1 when no column is marked; with a leading
   * payee it selects the field that gets the text of the row above.
   */
  private int firstMarkedIndex;
  /**
   * Despite the name, set to the widest final column; text below a transaction is added to the
   * memo only when this column accepts it.
   */
  private Column rightmostColumn;
  private boolean shortDate;
  private boolean manualSigns;
  private boolean creditCard;
  private boolean loose;
  /**
   * Set when a "total" line follows a single-amount entry under manual signs; flushSectionBreak
   * writes a "Section Break" line before the next output and clears it.
   */
  private boolean sectionBreak;
  /**
   * True when the tracker saw both credit and debit sections; extractColumns clears it again when
   * either section holds both positive and negative amounts.
   */
  private boolean separateSections;
  /**
   * Set when a wide payee column sits left of a date column in the right half of the page, with
   * amount columns on both sides of that date column.
   */
  private boolean leadingPayee;
  /**
   * Set when any row text matches pncUrl; the finish of extractColumns then suggests the
   * single-currency option.
   */
  private boolean pncNote;

  ConversionOptions options;
  /**
   * stripLeadingWords reads exactly ten entries, so the array given to the constructor must hold
   * at least ten non-null patterns.
   */
  private Pattern[] stripPatterns = new Pattern[10];
  private String separator;
  /**
   * Expected output header names; index 0 is skipped, and the result is flagged ok only when the
   * written field count equals its length minus one.
   */
  private String[] headerNames = new String[0];
  private Row headerRow;
  protected RecordReader reader;
  private BaseWriter writer;
  private ProgressCallback progress;

  protected MessageSink messages;
  protected ArrayList dateColumns;
  protected ArrayList currencyColumns;
  protected ArrayList columns;
  protected ArrayList rows;
  protected ArrayList mergedRows;
  /**
   * Check number/date/amount entries found on check-table rows; they are matched to main rows by
   * amount text, and any left unmatched are written as separate checks.
   */
  ArrayList checkEntries = new ArrayList<>();
  private ArrayList feeEntries = new ArrayList<>();
  private ArrayList depositEntries = new ArrayList<>();
  protected SectionTracker tracker;

  /**
   * Starts at the far extremes so the first accepted date replaces both bounds; addRowIfDated
   * widens the range for the final date-range message.
   */
  private SimpleDate earliestDate = new SimpleDate(12, 31, 2099);
  private SimpleDate latestDate = new SimpleDate(1, 1, 1950);

  private ColumnDetector detector;

  static String[] creditWords = {"credit", "deposit", "receipt", "addition", "payment", "added", "in", "into"};
  static String[] debitWords = {"debit", "withdrawal", "charge", "purchase", "subtract", "out", "from"};
  static String[] balanceWords = {"balance", "daily"};

  /**
   * The group opened by "\\b(" is left open; the constructor appends account-type alternatives and
   * the closing ")\\b", so this text never compiles by itself.
   */
  private static String creditPatternSource =
      "\\b(credits|deposits|receipts|additions|payments credits|funds added|money\\s*in|money into your account|to your account|paid\\s*in|deposits credits|credit transactions|amount added";
  private static String debitPatternSource =
      "\\b(debits|withdrawals|charges|new charges|purchases|subtractions|money\\s*out|money out of your account|from your account|deductions|check cardpaid\\s*out|checks[/ ]debits|debit\\s*card\\s*transactions|debit transactions|bill pay|amount subtracted";

  /**
   * These four patterns are compiled per instance but stored statically, so the last constructed
   * parser decides whether "payments" counts as a credit or a debit.
   */
  static Pattern creditPattern;
  static Pattern debitPattern;
  static Pattern creditTypePattern;
  static Pattern debitTypePattern;
  private static Pattern creditHeaderPattern;
  private static Pattern debitHeaderPattern;

  private static Pattern checkWords = Pattern.compile("\\b(checks?|checks\\s?written|check\\s?#|numbered checks|checks cleared)\\b");
  static Pattern activityPattern = Pattern.compile("\\b(transactions?|activity|history)\\b");
  static Pattern balancePattern = Pattern.compile("\\b(balance|balances)(\\b|\\()");
  private static Pattern positionsWords = Pattern.compile("\\b(positions)\\b");
  /**
   * Rows matching any of these words are never taken as section titles or margin titles.
   */
  static Pattern totalPattern = Pattern.compile("\\b(total|subtotal|mail|mailed|due date|minium|previous|at least|deferred|please|outstanding|instructions|accounts|sequence|sequential|how do you|brought forward|if you would|like information|credit ca?rd|make checks payable to|image|page|account name|accout number|interest rates|statements|\\* gap|check card number|rewards|rate|no payments|apply today|notice of|loans)\\b");
  static Pattern continuedPattern = Pattern.compile("\\b(continued|minium|deferred|please|instructions|sequence|sequential|how to|cr|how do you|brought forward|if you would|like information|make checks payable to|image|page|account name|accout number|interest rates|statements|\\* gap)\\b");
  static Pattern transferPattern = Pattern.compile("\\b(debit|credit|transfer|charge|xfer|purchases|atm|db|cr)\\b");
  private static Pattern feeWords = Pattern.compile("\\b(fees|charges|service)\\b");
  /**
   * Matches a parenthesized group holding at least one space, such as "(see below)"; a two-cell
   * row containing one is treated as a possible short header.
   */
  private static Pattern parenthesized = Pattern.compile("\\(\\w* [\\w\\s]*\\)");
  /**
   * Finds a number label such as " no. " or " # " in a transaction's text; it lets a check match
   * be rejected when the check's own pattern does not also match.
   */
  private static Pattern numberLabel = Pattern.compile("\\s(number|no|numb|num|\\#)\\.?\\:?\\s");
  private static Pattern accountTypeWords = Pattern.compile("\\b(checking|savings|regular)\\b");
  static Pattern subtotalPattern = Pattern.compile("\\b(subtotal|balance)\\b");
  static Pattern totalOnlyPattern = Pattern.compile("\\btotal\\b");

  /**
   * Anchored at the start, so it recognizes header labels that begin with a check or number word,
   * such as "check no" or "serial no".
   */
  private static Pattern checkNumber = Pattern.compile("^(check\\s?#|check no|check|number|serial no|check num.{0,3})\\.?");
  /**
   * The look-behind rejects "reverse check" and the look-ahead rejects "check deposit", so only
   * the bare word counts toward a check match.
   */
  private static Pattern checkWord = Pattern.compile("\\b(?<!reverse\\s)(check|cheque|draft)(?!\\sdeposit)\\b");
  static Pattern datePattern = Pattern.compile("^date.*");
  private static Pattern amountHeader = Pattern.compile("^amount");
  private static Pattern idHeader = Pattern.compile("\\b(transaction\\snumber|reference|no|id)\\b");

  // Common section titles and header lines
  static Pattern depositPattern = Pattern.compile("^deposit$");
  private static Pattern savingsHeader = Pattern.compile("^(savings|savings\\s+account|savings\\s+summary)$");
  private static Pattern positionsHeader = Pattern.compile("^(acount positions|portfolio positions)$");
  /**
   * Alternation binds loosest: the first branch is anchored only at the start, the second only at
   * the end, where an optional " for " suffix of 5 to 25 characters is allowed.
   */
  public static Pattern activityHeaderPattern = Pattern.compile("^(daily\\s+transaction\\s+activity)|(transaction\\s+activity|account\\s+transactions|additions.*subtractions|credits.*debits|activity)( for .{5,25})?$");
  private static Pattern balanceHeader = Pattern.compile("^(daily\\s+ledger\\s+balances|daily\\s+balance\\s+summary|account\\s+balance\\s+summary|daily\\s+balances?|statement\\s+summary|balance by date|daily balance information|items paid)$");
  private static Pattern checkHeader = Pattern.compile("^(checks .. serial number\\s?\\w*|checks|check\\s+register|check\\s+transactions|checks written|\\w* of checks written|checks paid|check information|numbered checks|summary by check number|your checks sequenced|checks paid in check number order|checks cleared|checks checks|checks? summary)$");
  /**
   * Left open like creditPatternSource; the constructor closes it with ")\\w?$", which allows one
   * extra word character after the type word at the end of the line.
   */
  private static String creditTypePatternSource =
      "^\\d*\\s?(deposits|deposits\\s*credits|deposits\\s+credits\\s+interest|credits|additions|deposits additions|payments\\s*credits|returned checks|deposit activity|credit transactions|payments\\s*credits\\s*adjustments";
  private static String debitTypePatternSource =
      "^\\d*\\s?(withdrawals\\s*debits|charges\\s*debits|debits|withdrawals|withdrawals\\s*transfers\\s*fees|service\\s*charges|checks withdrawals|deductions|withdrawals\\s*fees|withdrawals\\s*fees|subtractions|purchases\\s*charges|purchases|purchases\\s+debits|withdrawals\\s+debits\\s+service\\s+charges|withdrawals\\s*fees\\s*charges|withdrawal activity|debit transactions|check card transactions|check card purchases|debit card withdrawals";
  private static Pattern feeHeader = Pattern.compile("^(fees|service\\s*fees|service\\s*charges|bank\\s*charges|service\\s*charge\\s*detail)$");
  private static Pattern brokerageHeader = Pattern.compile("^(.*\\bbrokerage\\b.*)$");
  private static Pattern unpaidHeader = Pattern.compile("^(items returned unpaid)$");

  // Word separators and word trimming patterns
  static String splitPattern = "(,|-|&|\\/|\\*|\\sand\\b|:)";
  static String trimChars = "[\\'\\,\\.\\:\\-\u0095\u00b7]";
  static String headerNoise = "\\b(teller|other|electronic|your|miscellaneous|misc|regular|standard|eft|atm|ach|at a glance|counter|descriptive|image|substitute|mobile|account)\\s";
  static String accountNoise = "\\b(interest checking|advantage|relationship|campusedge|business|market rate|checking|high\\s*yield|myaccess|visa check card|mbr)\\s";

  static Pattern balanceLinePattern = Pattern.compile("^(new\\s*balance|balance\\s*forward|balance\\s*brought\\s*forward.*|balance\\s*carried\\s*forward.*|starting\\s*balance|.{0,10}opening\\s?balance|brought\\s*forward.*|carried\\s*forward.*|beginning\\s*balance|ending\\s*balance|.{0,10}closing balance.*|ending totals|previous\\s+balance|bal brought forward|monthly\\s+average\\s+balance|monthly aver|balance \\w{2,4} statement|balance on [^a-z]*)$");
  public static Pattern endTotalsPattern = Pattern.compile("^(ending\\s*totals?|closing\\s*totals?|transactions this cycle|statement\\s*period|net\\s*amount\\s*of.*|transaction\\s*turnover|totals at end of.*)$");
  static Pattern availableCreditPattern = Pattern.compile("\\b(payment due|available credit for cash)\\b");
  /**
   * Searched for in every row's text during the first scan of extractTransactions; a hit only sets
   * pncNote.
   */
  private static Pattern pncUrl = Pattern.compile("pnc[\\. ]com\\/");
  private static Pattern capitalized = Pattern.compile("^([A-Z][a-z]+)$");
  private static Pattern upperWord = Pattern.compile("^[A-Z]+$");

  /**
   * Six slots alternating FORWARD and BACKWARD; for summary rows, slots 2i and 2i+1 are read as a
   * date and amount pair, giving up to three pairs per row.
   */
  static int[] dateColumnTypes = {SegmentSink.FORWARD, SegmentSink.BACKWARD, SegmentSink.FORWARD, SegmentSink.BACKWARD, SegmentSink.FORWARD, SegmentSink.BACKWARD};

  /**
   * Check-table layouts: A to D repeat one three-slot pattern four times, each with the
   * -REVERSE_FLAG, FORWARD and BACKWARD slots in a different order; E repeats REVERSE_FLAG,
   * BACKWARD and an empty slot.
   */
  private static int[] layoutA;
  private static int[] layoutB;
  private static int[] layoutC;
  private static int[] layoutD;
  private static int[] layoutE;

  /**
   * Computed once when the class loads, so a long-running process measures "future" from its load
   * date.
   */
  private static SimpleDate futureLimit;

  static {
    layoutA = new int[]{-SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD};
    layoutB = new int[]{-SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD};
    layoutC = new int[]{SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD, SegmentSink.FORWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.BACKWARD};
    layoutD = new int[]{SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG, SegmentSink.FORWARD, SegmentSink.BACKWARD, -SegmentSink.REVERSE_FLAG};
    // Slots 2, 5, 8 and 11 stay zero, so layout E describes two-part entries; the check scan
    // builds those entries with a null middle part.
    int[] tempE = new int[12];
    tempE[0] = SegmentSink.REVERSE_FLAG;
    tempE[1] = SegmentSink.BACKWARD;
    tempE[3] = SegmentSink.REVERSE_FLAG;
    tempE[4] = SegmentSink.BACKWARD;
    tempE[6] = SegmentSink.REVERSE_FLAG;
    tempE[7] = SegmentSink.BACKWARD;
    tempE[9] = SegmentSink.REVERSE_FLAG;
    tempE[10] = SegmentSink.BACKWARD;
    layoutE = tempE;

    // Dates after this limit are still accepted, but addRowIfDated reports each one.
    futureLimit = new SimpleDate().plusThirtyDays(30);
  }

  /**
   * Create PDF file reader
   *
   * @param reader        Manage text:object mapping and reading.
   * @param progress      Callback
   * @param messages      MessageWindow text display
   * @param options       Conversion options
   * @param stripPatterns Regex patterns to remove payee 'words'
   * @param headerNames   Column labels
   * @param separator     Field separator
   * @param shortDate     Date output format flag
   * @param manualSigns   Switch signs option
   * @param quickScan     Loose row height matching
   */
  public StatementParser(RecordReader reader, ProgressCallback progress, MessageSink messages, ConversionOptions options,
                         Pattern[] stripPatterns, String[] headerNames, String separator,
                         boolean shortDate, boolean manualSigns, boolean quickScan) {
    this.reader = reader;
    this.progress = progress;
    this.messages = messages;
    this.options = options;
    this.stripPatterns = stripPatterns;
    this.separator = separator;
    this.headerNames = headerNames;
    this.shortDate = shortDate;
    this.manualSigns = manualSigns;
    // Any other account type, including null-free values like "Invst", is treated as a bank
    // account.
    this.creditCard = "CCard".equalsIgnoreCase(options.accountType);
    this.loose = quickScan;

    // The detector is built once per parser and reused for every column pass, so any state it
    // keeps carries from pass to pass.
    detector = new ColumnDetector(messages, reader, options, creditCard);

    // For credit cards "payments" joins the credit alternatives; otherwise it joins the debit
    // ones, so a word appears in exactly one of the two patterns.
    creditPattern = Pattern.compile(creditPatternSource + (creditCard ? "|payments" : "") + ")\\b");
    debitPattern = Pattern.compile(debitPatternSource + (creditCard ? "" : "|payments") + ")\\b");
    creditTypePattern = Pattern.compile(creditTypePatternSource + (creditCard ? "|payments" : "") + ")\\w?$");
    debitTypePattern = Pattern.compile(debitTypePatternSource + (creditCard ? "" : "|payments") + ")\\w?$");

    // replaceAll turns each "s|" into "s?|", so plurals become optional, e.g. "debits|" becomes
    // "debits?|"; "|in" or "|out" is added and the pattern is anchored only at the end.
    creditHeaderPattern = Pattern.compile(creditPatternSource.replaceAll("s\\|", "s\\?\\|") + (creditCard ? "|payments?" : "") + "|in)$");
    debitHeaderPattern = Pattern.compile(debitPatternSource.replaceAll("s\\|", "s\\?\\|") + (creditCard ? "" : "|payments?") + "|out)$");
  }

  /**
   * Extract transactions from pdf file.
   *
   * @param writer      Output writer
   * @param totalLength Length of input document
   * @param sink        Text
   * @param start       Progress at start
   * @param end         Progress at end
   * @return Transactions in statement
   */
  public final Summary extractTransactions(BaseWriter writer, long totalLength, TextCollector sink, int start, int end) {

    // These fields are shared with extractColumns, which depends on this method having run first.
    this.writer = writer;
    this.sink = sink;
    rows = sink.rows();
    progressEnd = end;
    progressStart = start;

    // A code of any other length is ignored; an unrecognized three-letter code makes
    // Currency.getInstance throw IllegalArgumentException.
    if (writer.settings != null && writer.settings.getCurrency().length() == 3) {
      currencyFormat.setCurrency(Currency.getInstance(writer.settings.getCurrency()));
    }
    // Must precede the page size and baseline reads below, which take their values from the
    // prepared sink.
    sink.prepare(options.textMode);

    pageWidth = sink.getPageWidth();
    pageHeight = sink.getPageHeight();
    // Half the page width; a credits-section row ending left of it can become a deposit entry.
    float midpoint = pageWidth / 2.0F;
    baseline = sink.baseline();

    int dateLines = 0;
    int amountLines = 0;
    int moneyLines = 0;
    tracker = new SectionTracker(messages, reader, detector, pageHeight, pageWidth);

    if (loose) {
      tolerance = 1.3f;
    }
    // Each row is written to the trace with a height marker and counted: rows with an amount, rows
    // with a date, and rows with both.
    for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
      Row row = (Row) iterator.next();
      reader.encodeText((row.height == baseline ? "=" : row.height < baseline ? "<" : ">") + row.toString());
      if (row.hasAmount) {
        amountLines++;
      }
      if (row.hasDate) {
        dateLines++;
      }
      if (row.hasAmount && row.hasDate) {
        moneyLines++;
      }
      if (pncUrl.matcher(row.text).find()) {
        pncNote = true;
      }
    }

    // Split possible date into 2 cells
    if (moneyLines == 0 && amountLines > 2) {
      for (Iterator rowIter = rows.iterator(); rowIter.hasNext(); ) {
        Row row = (Row) rowIter.next();
        if (row.hasAmount && row.textOnly && !row.hasDate && row.cells.size() >= 4) {
          Cell firstCell = (Cell) row.cells.first();
          Cell secondCell = (Cell) row.cells.higher(firstCell);
          // Example with US dates: cells "03" and "15" pass the month and day tests and merge into
          // "03 15", so the refreshed row may now read as dated; non-US order expects the day
          // first.
          if (options.readUsDates && firstCell.text.matches("([0][1-9]|[1][0-2])") && secondCell.text.matches("(([0-2]\\d{1})|([3][0,1]{1}))")
              || !options.readUsDates && firstCell.text.matches("(([0-2]\\d{1})|([3][0,1]{1}))") && secondCell.text.matches("([0][1-9]|[1][0-2])")) {
            firstCell.merge(secondCell, " ");
            row.refresh();
          }
        }
      }
    }

    // Nothing dated and no amounts means no table can exist, so the report ends here with the
    // generic message.
    if (dateLines <= 0 && amountLines <= 0) {
      return noTransactions(null);
    }
    messages.reportHeader("Found " + dateLines + " lines with a date, " + amountLines + " lines with a currency value, " + moneyLines + " lines with both.");
    if (progress != null) {
      // Progress is a fraction of the given range, e.g. start 20 and end 60 give 20 + 40 × 0.1 =
      // 24.
      progress.setProgress((int) ((end - start) * 0.1 + start));
    }
    reader.decodeText("\nTotal length " + totalLength + ", Bytes got " + sink.bytesRead + "\n");

    ArrayList pages = sink.pages;
    int lineCount = rows.size();
    // Combine rows that are in context the same visual line
    RowMerger merger = new RowMerger(reader, sink);
    // A null result means nothing was merged; otherwise pages are rebuilt for the merged row list.
    ArrayList transformed = merger.merge(rows);
    if (transformed != null) {
      rows = transformed;
      pages = sink.pagesFor(rows);
    }

    // Pass 0 works on the raw rows with no section marks, only to find provisional date and
    // currency columns.
    TreeSet columnSet = detector.findColumns(sink, tracker, rows, leadingPayee, baseline, pageWidth, 0);
    reader.decodeText("\n====> Columns found on zero pass");
    for (Iterator iterator = columnSet.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      if (column.count() > 0) {
        reader.encodeText(column.toString());
      }
    }
    ColumnValidator validator = new ColumnValidator(reader);
    // On a retry, detection runs again with the same arguments and its result replaces the first
    // set.
    if (validator.needsRetry(rows, columnSet, pages.size())) {
      columnSet = detector.findColumns(sink, tracker, rows, leadingPayee, baseline, pageWidth, 0);
      for (Iterator iterator = columnSet.iterator(); iterator.hasNext(); ) {
        Column column = (Column) iterator.next();
        if (column.count() > 0) {
          reader.encodeText(column.toString());
        }
      }
    }

    // The zero count and false flag give the pass-0 selection, which the later passes redo with
    // stricter settings.
    dateColumns = ColumnDetector.dateColumns(columnSet, 0, pageWidth, false);
    currencyColumns = ColumnDetector.currencyColumns(columnSet, rows, dateColumns, options.accountType, null, false);

    reader.decodeText("\nZero pass dates: " + dateColumns.size());
    for (Iterator iterator = dateColumns.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      reader.encodeText(column.toString());
    }
    reader.decodeText("Zero pass currency: " + currencyColumns.size());
    for (Iterator iterator = currencyColumns.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      reader.encodeText(column.toString());
    }

    // Both column kinds are needed to filter rows, split side-by-side tables and move trailing
    // amounts; otherwise those steps are skipped with a notice.
    if (dateColumns.size() != 0 && currencyColumns.size() != 0) {
      RowFilter filter = new RowFilter();
      rows = filter.filter(reader, detector, rows, baseline);

      // Date column far right: check for a leading payee column
      if (((Column) dateColumns.get(0)).left > pageWidth * .50) {
        // Picks the marked column with the most rows that starts left of both the first date and
        // first currency column; amount columns are counted as seen before or after the date
        // column.
        Column payeeColumn = null;
        Column dateColumn = null;
        int[] amountCount = new int[2];
        int[] amountHits = new int[2];
        for (Iterator cIter = columnSet.iterator(); cIter.hasNext(); ) {
          Column column = (Column) cIter.next();
          if (column.marked && column.rows.size() > 1 && column.left < ((Column) dateColumns.get(0)).left
              && column.left < ((Column) currencyColumns.get(0)).left
              && (payeeColumn == null || column.rows.size() > payeeColumn.rows.size())) {
            payeeColumn = column;
          } else if (column.hasAmount) {
            amountCount[dateColumn == null ? 0 : 1]++;
            amountHits[dateColumn == null ? 0 : 1] += column.rows.size();
          } else if (column.equals(dateColumns.get(0))) {
            dateColumn = column;
          }
        }
        // Example on a 612-point page: a payee column wider than 306 with two amount columns
        // before the date, one after, and enough rows on each side turns on leading-payee mode.
        if (payeeColumn != null && payeeColumn.width() > pageWidth * .50
            && amountCount[0] >= 2 && amountCount[1] > 0
            && amountHits[0] >= payeeColumn.rows.size() && amountHits[1] >= payeeColumn.rows.size()) {
          leadingPayee = true;
        }
        if (leadingPayee) {
          reader.decodeText("Using Leading Payee");
        }
      }

      ArrayList blocks = sink.pagesFor(rows);
      // Rows of date columns are assigned to their pages first, then currency rows, before each
      // page takes the remaining rows.
      for (int type = 0; type < 2; type++) {
        for (Iterator iterator = (type == 0 ? dateColumns : currencyColumns).iterator(); iterator.hasNext(); ) {
          for (Iterator rowIter = ((Column) iterator.next()).rows.iterator(); rowIter.hasNext(); ) {
            Row columnRow = (Row) rowIter.next();
            columnRow.block.assign(columnRow);
          }
        }
      }
      for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
        Page block = (Page) iterator.next();
        block.assignRows(rows);
      }
      for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
        Page block = (Page) iterator.next();
        reader.decodeText(block.toString());
      }

      // A table that starts in the left fifth and reaches far right may hold a second table beside
      // it; the check is skipped when merging changed the row count.
      float columnRight = ((Column) currencyColumns.get(currencyColumns.size() - 1)).right;
      float dateLeft = ((Column) dateColumns.get(0)).left;
      // Example for width 612: dates must start before 122.4 and currency must end past 397.8, or
      // past 275.4 with at most two date columns and one currency column.
      if (dateLeft < pageWidth * .20
          && (columnRight > pageWidth * .65
          || columnRight > pageWidth * .45
          && dateColumns.size() <= 2
          && currencyColumns.size() == 1)
          && lineCount == rows.size()) {
        Column lastCurrency = (Column) currencyColumns.get(currencyColumns.size() - 1);
        // Only columns strictly right of the last currency column are examined, and the marked one
        // with the most rows (more than two) is chosen.
        SortedSet sortedMarks = columnSet.tailSet(lastCurrency, false);
        Column indexColumn = null;
        for (Iterator cIter = sortedMarks.iterator(); cIter.hasNext(); ) {
          Column amountColumn = (Column) cIter.next();
          if (amountColumn.marked && amountColumn.rows.size() > 2
              && (indexColumn == null || amountColumn.rows.size() > indexColumn.rows.size())) {
            indexColumn = amountColumn;
          }
        }
        // The chosen column must start past the currency column's right edge, and there must be
        // more than 12 columns to the right or at least four rows in the chosen column.
        if (indexColumn != null && indexColumn.left > lastCurrency.right
            && (sortedMarks.size() > 12
            || indexColumn.rows.size() >= 4)) { // right block becomes new page

          int rightBlocks = 0;
          for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
            Page aBlock = (Page) iterator.next();
            // See if there are enough rows with column cells to move block
            ArrayList p = new ArrayList<>();

            // Collects a page's rows that have a cell starting within two gaps to the right of the
            // chosen column's left edge.
            for (Iterator rowIter = rows.iterator(); rowIter.hasNext(); ) {
              Row columnRow = (Row) rowIter.next();
              if (columnRow.pageNumber == aBlock.pageNumber) {
                for (Iterator cellIter = columnRow.cells.iterator(); cellIter.hasNext(); ) {
                  Cell cell = (Cell) cellIter.next();
                  if (cell.left >= indexColumn.left
                      && (cell.left - indexColumn.left < 2f * indexColumn.gap)) {
                    p.add(columnRow);
                    break;
                  }
                }
              }
            }
            // More than ten such rows move to a new page appended to sink.pages, numbered after
            // the existing blocks plus any already added.
            if (p.size() > 10) {
              reader.decodeText("Removing right block on page " + aBlock.pageNumber + ", at " + oneDecimalFormat.format(indexColumn.left));
              Page block = new Page(sink, blocks.size() + rightBlocks++);
              sink.pages.add(block);

              for (Iterator rowIter = p.iterator(); rowIter.hasNext(); ) {
                Row columnRow = (Row) rowIter.next();
                // The copy is made with the column's left edge less one point and a vertical
                // offset of PAGE_GAP times the page-number distance; the original is removed only
                // when shifted leaves it with no cells.
                Row right = columnRow.shifted(indexColumn.left - 1f, 0f, SegmentSink.PAGE_GAP * (block.pageNumber - aBlock.pageNumber));
                right.block = block;
                rows.add(right);
                if (columnRow.cells.size() == 0) {
                  rows.remove(columnRow);
                }
              }
            }
          }
          // Later steps see the new pages as well as the original ones.
          blocks = sink.pages;
        }
      }

      // Move trailing amounts of rows without dates up to the dated row above
      SortedSet rounded = new TreeSet(rows);
      // State for the scan: row is the previous row, anchor the dated row that may receive
      // amounts, gapRow the first undated row at matching spacing, credit an anchor that already
      // has a currency cell, and dy/counter a running sum and count of line-spacing ratios.
      Row row = null;
      Row anchor = null;
      Row gapRow = null;
      Row credit = null;
      boolean moved = false;
      boolean exactLine = false;
      boolean likelyEntry = false;
      float dy_ratio = 0.0f;
      float dy = 0.0f;
      float gapRatio = 0.0f;
      int implied = 0;
      int counter = 0;

      for (Iterator iterator = rounded.iterator(); iterator.hasNext(); ) {
        Row baseRow = (Row) iterator.next();
        // Vertical distance to the previous row in units of this row's height; e.g. y rising from
        // 100 to 112 with height 12 gives 1.0.
        float fdy_ratio = row == null ? 0f : (baseRow.y - row.y) / baseRow.height;
        // At a page change the ratio is reset, and the anchor is dropped unless an amount has
        // already been moved.
        if (row == null || row.pageNumber != baseRow.pageNumber) {
          fdy_ratio = 0f;
          if (!moved) {
            anchor = null;
          }
        }
        row = baseRow;

        // Skipped rows, detector anchors and wide text rows are ignored; right after a move, a row
        // on another page must carry an amount or date, or line up with the anchor's first cell.
        if (!baseRow.skipped && !detector.isAnchor(baseRow) && !isWideRow(baseRow)
            && (!exactLine || baseRow.pageNumber == anchor.pageNumber
            || baseRow.hasAmount || baseRow.hasDate
            || !(Math.abs(baseRow.firstCell().left - anchor.firstCell().left) > baseRow.spacing))) {

          // Rows without a left-side date in a date column are trailing candidates; dated rows, or
          // the first row after a move, become the new anchor below.
          if (!isSummaryRow(baseRow) && !exactLine) {
            // Two text-only rows belong to different blocks when the later one's first span starts
            // more than two spacings further right.
            boolean differentBlock = baseRow.textOnly && gapRow != null && gapRow.textOnly
                && baseRow.topSpan().left - gapRow.topSpan().left > 2.0F * baseRow.spacing;
            if (anchor != null) {
              // The anchor survives twelve undated rows; the thirteenth clears it, since implied
              // is tested before it is incremented.
              if (implied++ > 11) {
                gapRow = null;
                credit = null;
                anchor = null;
              } else if (anchor.equals(credit) && hasCreditRow(baseRow) && gapRatio < 1.5 && !differentBlock) {
                gapRow = null;
              }
              if (anchor != null && (anchor.pageNumber == baseRow.pageNumber || baseRow.hasAmount)) {
                // Lines that match a date or amount column start a new block
                for (Iterator cIterator = baseRow.cells.iterator(); cIterator.hasNext(); ) {
                  // Any cell that fits a date column or, if not an amount, a currency column
                  // starts a new block and clears every anchor.
                  Cell cell = (Cell) cIterator.next();
                  for (Iterator dIter = dateColumns.iterator(); dIter.hasNext(); ) {
                    Column column = (Column) dIter.next();
                    if (column.accepts(cell, -1)) {
                      gapRow = null;
                      credit = null;
                      anchor = null;
                    }
                  }
                  if (!cell.isAmount) {
                    for (Iterator cIter = currencyColumns.iterator(); cIter.hasNext(); ) {
                      Column column = (Column) cIter.next();
                      if (column.accepts(cell, -1)) {
                        gapRow = null;
                        credit = null;
                        anchor = null;
                      }
                    }
                  }
                }
              }
            }
            // The row has an amount in a currency column, so it is either its own entry or a
            // trailing amount to move up.
            if (hasCreditRow(baseRow)) {
              // The anchor already owns an amount, so this row may be a separate entry whose date
              // is only implied.
              if (credit != null && credit.equals(anchor)) {
                reader.encodeText("Potential implicit date with dy_ratio " + twoDecimalFormat.format(fdy_ratio) + " at " + baseRow.toString());

                // Matching spacing within 0.20 of the previous ratio, outside a new block, makes
                // this row the next anchor; likelyEntry, once set, stays set for the rest of the
                // scan.
                if (Math.abs(fdy_ratio - dy_ratio) < .20 && !differentBlock || likelyEntry) {
                  credit = baseRow;
                  anchor = baseRow;
                  if (implied > 1) {
                    likelyEntry = true;
                  }
                  dy_ratio = fdy_ratio;
                  implied = 0;
                  gapRow = null;
                  continue;
                }
                // Otherwise the first undated row at matching spacing becomes the anchor, and it
                // may be null.
                anchor = gapRow;
                dy_ratio = fdy_ratio;
                credit = null;
              }
              if (anchor != null && credit == null) {
                // Spacing between lines this row and last
                float avg_diff = dy / counter;
                // Example: with average spacing 1.0 a ratio up to 1.2 passes; with average 0.8 any
                // ratio below 2.1 passes; a page change always passes.
                boolean ok = fdy_ratio <= (avg_diff + .20f)
                    || (avg_diff < .90f && fdy_ratio < 2.1)
                    || baseRow.pageNumber != anchor.pageNumber;
                if (ok) {
                  Iterator cIter = baseRow.cells.iterator();
                  boolean isImplied = false;
                  while (cIter.hasNext()) {
                    Cell cell = (Cell) cIter.next();
                    // Only amount cells of baseline height that a currency column strictly accepts
                    // are moved, and at most one per row.
                    if (cell.isAmount && Math.abs(cell.height - baseline) < tolerance) {
                      for (Iterator cIterator = currencyColumns.iterator(); cIterator.hasNext(); ) {
                        Column column = (Column) cIterator.next();
                        if (column.accepts(cell, 1)) {
                          cIter.remove();
                          // The cell's offset and base x shift by the distance between the row's y
                          // and the cell's top before the cell is added to the anchor.
                          cell.offset += baseRow.y - cell.top;
                          cell.baseX += baseRow.y - cell.top;
                          cell.top = baseRow.y;
                          anchor.addCell(cell);
                          reader.encodeText("Moved trailing amount " + cell.text + " with dy: " + threeDecimalFormat.format(fdy_ratio) + " : " + threeDecimalFormat.format(avg_diff) + " to row " + anchor.toString());
                          isImplied = true;
                          break;
                        }
                      }
                    }
                  }
                  // After a move the next eligible row becomes a fresh anchor, and the anchor
                  // loses its date flag if the first date column no longer accepts its span.
                  if (isImplied) {
                    implied = 0;
                    exactLine = true;
                    moved = true;
                    credit = anchor;
                    anchor.refresh();
                    baseRow.refresh();
                    if (anchor.hasDate && !((Column) dateColumns.get(0)).accepts(anchor.span(), true)) {
                      anchor.hasDate = false;
                    }
                    continue;
                  }
                } else {
                  reader.decodeText("Rejected row on dy = " +
                      threeDecimalFormat.format(fdy_ratio) + ", avgDy " +
                      threeDecimalFormat.format(avg_diff) + ", " +
                      baseRow.toString());
                }
              }
              gapRow = null;
              continue;
            }
            // Undated rows at the anchor's spacing remember the ratio, and the first of them
            // becomes gapRow.
            if (anchor != null && Math.abs(fdy_ratio - dy_ratio) < .20) {
              gapRatio = fdy_ratio;
              if (gapRow == null) {
                gapRow = baseRow;
              }
            }
            continue;
          }
          // A dated row starts a new entry: it becomes the anchor, and its spacing ratio feeds the
          // running average.
          anchor = baseRow;
          credit = hasCreditRow(baseRow) ? baseRow : null;
          dy_ratio = fdy_ratio;
          // When the second anchor's ratio exceeds the first total, the sum becomes twice that
          // ratio; e.g. a page-top 0 then 1.1 gives dy 2.2 over counter 2, an average of 1.1.
          dy = (counter == 1 && fdy_ratio > dy) ? 2 * fdy_ratio : dy + fdy_ratio;
          counter++;
          reader.encodeText((exactLine ? "Implicit Move" : "Explicit date") + " with fdy_ratio " + twoDecimalFormat.format(fdy_ratio) + " at " + baseRow.toString());
          implied = 0;
          gapRow = null;
          exactLine = false;
        }
      }
      // Rows emptied by moving their amounts away are removed here.
      for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
        Row row1 = (Row) iterator.next();
        if (row1.cells.size() == 0) {
          iterator.remove();
        }
      }

    } else {
      // The leading "+" is stripped before the text is shown.
      messages.reportNotice("+Transaction columns were not found in statement.".substring(1));
    }

    if (progress != null) {
      progress.setProgress((int) ((end - start) * 0.25 + start));
    }

    //* Scan each row for section titles
    for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
      // Each text-only row without a date or amount is tested as a possible section title; a
      // repeat of the last title's key is skipped.
      Row row = (Row) iterator.next();
      if (tracker.count() > 0 && tracker.last().row.key.equals(row.key) || !row.textOnly || row.hasDate || row.hasAmount) {
        continue; // Section label is text only
      }
      boolean creditE = false;
      boolean debitE = false;
      boolean seeCredit = false;
      boolean checkE = false;
      boolean skipBalanceE = false;
      boolean positionsE = false;
      boolean savingsE = false;
      boolean brokerageE = false;
      boolean nsfE = false;
      boolean feeE = false;
      // This may be a 6-column header, like: Date Num Description Amount Num Description Amount
      if (row.cells.size() >= 6 && row.cells.size() % 3 != 2) {
        // Example: six cells "date check amount date check amount" give 6 % 3 = 0, so cells 0 to 2
        // are compared with 3 to 5; a count that leaves 1 skips the first cell.
        ArrayList list = new ArrayList<>(row.cells);
        int c1 = row.cells.size() % 3;
        if (((Cell) list.get(c1)).text.equals(((Cell) list.get(c1 + 3)).text) &&
            ((Cell) list.get(c1 + 1)).text.equals(((Cell) list.get(c1 + 4)).text) &&
            ((Cell) list.get(c1 + 2)).text.equals(((Cell) list.get(c1 + 5)).text)) {
          boolean hasD = false;
          boolean hasA = false;
          boolean hasN = false;
          for (Iterator liter = list.iterator(); liter.hasNext(); ) {
            Cell s1 = (Cell) liter.next();
            if (checkNumber.matcher(s1.raw).find()) {
              hasN = true;
            }
            if (amountHeader.matcher(s1.raw).find()) {
              hasA = true;
            }
            if (datePattern.matcher(s1.raw).find()) {
              hasD = true;
            }
          }
          // A repeated triple holding date, amount and check-number words is taken as a two-sided
          // check table header.
          if (hasD && hasA && hasN) {
            tracker.add(new Section(tracker, row, "checks"));
            tracker.hasChecks = true;
            continue;
          }
        }
      }
      // Small-print rows shorter than 800 points are not titles; loose mode allows the tolerance
      // below baseline, strict mode only 0.01.
      if (row.width < 800.0F && row.height < baseline - (loose ? tolerance : .01)) {
        continue;
      }

      // User regexes from the options use String.matches, so each must cover the whole normalized
      // text.
      if (row.normalized.matches(options.creditRegex)) {
        creditE = true;
      }
      if (row.normalized.matches(options.debitRegexA) || row.normalized.matches(options.debitRegexB)) {
        debitE = true;
      }
      if (row.normalized.matches(options.transRegex)) {
        seeCredit = true;
      }
      if (row.normalized.matches(options.balanceRegex)) {
        skipBalanceE = true;
      }
      if (row.normalized.matches(options.checksRegex)) {
        checkE = true;
      }
      if (row.normalized.matches(options.positionsRegex)) {
        positionsE = true;
      }

      // Short lines that may be headers
      if (row.cells.size() == 1
          || row.cells.size() <= 3 && Math.abs(((Cell) row.cells.first()).height - row.mainCell().height) >= 2f
          || row.cells.size() == 2 && (parenthesized.matcher(row.normalized).find()
          || ((Cell) row.cells.last()).text.startsWith("*")
          || ((Cell) row.cells.first()).right < pageWidth * 0.33 && ((Cell) row.cells.last()).left > pageWidth * 0.75)) {

        // Short rows: one cell, up to three cells with a height change, or two cells with
        // parentheses, a leading "*" or a wide split.
        String text = row.description;
        // Drops a two-digit prefix and its space, e.g. "01 checks" becomes "checks".
        if (text.matches("^(\\d\\d\\s).*")) {
          text = text.substring(3);
        }
        if (checkHeader.matcher(text).find()) {
          checkE = true;
        }
        if (creditTypePattern.matcher(text).find()) {
          creditE = true;
        }
        if (feeHeader.matcher(text).find()) {
          feeE = true;
        }
        // A fee header wins over debit wording, so fee sections are not also counted as debits.
        if (!feeE && debitTypePattern.matcher(text).find()) {
          debitE = true;
        }
        if (positionsHeader.matcher(text).find()) {
          positionsE = true;
        }
        if (balanceHeader.matcher(text).find()) {
          skipBalanceE = true;
        }
        if (activityHeaderPattern.matcher(text).find()) {
          seeCredit = true;
        }
        if (brokerageHeader.matcher(text).find()) {
          brokerageE = true;
        }
        if (unpaidHeader.matcher(text).find()) {
          nsfE = true;
        }
        // A row reading only "savings" or mentioning checking is not made a savings section.
        if (savingsHeader.matcher(text).find() && !row.normalized.equals("savings") && !row.normalized.contains("checking")) {
          savingsE = true;
        }
      }
      // A short one-cell row naming an account type becomes an "acct" section; it is added
      // straight to the section list, not through tracker.add.
      if (row.cells.size() == 1 && row.key.length() < 40 &&
          !checkE && !creditE && !debitE && !positionsE &&
          !skipBalanceE && !savingsE && !seeCredit && !feeE && !nsfE &&
          accountTypeWords.matcher(row.description).find()
          && (tracker.sections.size() == 0 || !row.key.equals(((Section) tracker.sections.get(tracker.sections.size() - 1)).row.key))) {
        tracker.sections.add(new Section(tracker, row, "acct"));
      }

      // Scan each row for context clues
      if (!checkE && !creditE && !debitE && !positionsE &&
          !skipBalanceE && !savingsE && !seeCredit && !feeE && !nsfE) {
        // Word heuristics run only when no explicit pattern matched; total-like rows, rows of
        // normal height narrower than 800, and rows deeper than 10 on the page are skipped.
        if (totalPattern.matcher(row.text).find()) {
          continue;
        } else if (row.width < 800 && row.height < baseline + tolerance || row.pageDepth > 10) {
          continue;
        }
        Cell lastCell = null;
        boolean wideGap = false;
        for (Iterator cIterator = row.cells.iterator(); cIterator.hasNext(); ) {
          Cell cell = (Cell) cIterator.next();
          // A cell over 50 characters, or a jump from the left half into the right half, marks
          // flowing text, and the whole row is dropped as a title.
          if (cell.text.length() > 50 ||
              (cell.left > pageWidth / 2.0 && lastCell != null &&
                  cell.left - lastCell.right < pageWidth * .5f &&
                  lastCell.right < pageWidth / 2.0)) {
            wideGap = true;
            break;
          }
          // Mark section title words:
          ArrayList<String> words = new ArrayList<String>(Arrays.asList(cell.text.split("[ \\/\\-,*]")));
          // Each word is tested, plus the whole cell text, so multi-word phrases in the patterns
          // can match.
          words.add(cell.text);
          for (Iterator wIter = words.iterator(); wIter.hasNext(); ) {
            String text = (String) wIter.next();
            // The count of removed capitals is zero only when the word has no A–Z letter, so on
            // rows narrower than 700 only words holding a capital are examined.
            if (text.length() - text.replaceAll("[A-Z]", "").length() == 0 && row.width < 700.0F) {
              continue; // All capitals on a narrow row
            }
            text = text.toLowerCase();
            // Wide rows can signal only activity; balance words count only in the left half of the
            // page.
            if (!isWideRow(row)) {
              creditE |= creditPattern.matcher(text).find();
              debitE |= debitPattern.matcher(text).find();
              checkE |= checkWords.matcher(text).find();
              positionsE |= positionsWords.matcher(text).find();
              if (cell.left < pageWidth / 2.0F) {
                skipBalanceE |= balancePattern.matcher(text).find();
              }
            }
            seeCredit |= activityPattern.matcher(text).find();
          }
          lastCell = cell;
        }
        if (wideGap) {
          continue;
        }
      }
      // Both kinds or activity words mark a combined section; otherwise the credit and debit flags
      // add up across titles.
      if (creditE && debitE || seeCredit) {
        tracker.hasCredits = true;
      } else {
        tracker.credits |= creditE;
        tracker.debits |= debitE;
      }
      // Exactly one kind gives a credits or debits section, while both or an activity title (not a
      // balance title) gives "trans".
      if (creditE ^ debitE) {
        tracker.add(new Section(tracker, row, creditE ? "credits" : "debits"));
      } else if (creditE && debitE || seeCredit && !skipBalanceE) {
        tracker.add(new Section(tracker, row, "trans"));
      } else if (!creditE && !debitE && !seeCredit) {
        if (checkE) { // Make sure upcoming rows look like checks
          // The next ten rows, starting with the title itself, are checked; the first with an
          // amount and a date or flag decides.
          int match = rows.indexOf(row);
          for (int i = match; i < match + 10 && i < rows.size(); i++) {
            Row row1 = (Row) rows.get(i);
            // A dated, unflagged row whose first cell is not "check" cancels the check section.
            if (row1.hasAmount && (row1.hasDate || row1.flagged)) {
              Cell date = row1.firstCell();
              if (date != null && !date.raw.equals("check") && !row1.flagged) {
                checkE = false;
              }
              break;
            }
          }
          if (checkE) {
            tracker.add(new Section(tracker, row, "checks"));
          }
          tracker.hasChecks |= checkE;
        } else if (skipBalanceE) {
          tracker.add(new Section(tracker, row, "balance"));
        } else if (positionsE) {
          tracker.add(new Section(tracker, row, "pos"));
        } else if (savingsE) {
          tracker.add(new Section(tracker, row, "sav"));
        } else if (brokerageE) {
          tracker.add(new Section(tracker, row, "brok"));
        } else if (nsfE) {
          tracker.add(new Section(tracker, row, "nsf"));
        } else if (feeE) {
          tracker.add(new Section(tracker, row, "fees"));
        }
      }
      // Once credit and debit evidence exists, a savings or brokerage title ends the scan, so
      // later titles are not read.
      if ((tracker.credits && tracker.debits || tracker.hasCredits) && (savingsE || brokerageE)) {
        break; // stop looking
      }
    }
    // Closes the first-pass section list before check details are looked up.
    tracker.finish();

    // For check sections, remember the last row before the first dated amount row
    if (tracker.hasChecks) {
      // Each checks section gets, as its detail, the row before the first dated amount row,
      // searching from the last section's row; a wide row there moves the pick one row further up.
      for (Iterator sections = tracker.iterator(); sections.hasNext(); ) {
        Section section = (Section) sections.next();
        if (section.label.equals("checks")) {
          for (int i = rows.indexOf(tracker.last().row); i < rows.size(); i++) {
            Row blackBar = (Row) rows.get(i);
            if (blackBar.hasDate && blackBar.textOnly && blackBar.hasAmount && !blackBar.flagged) {
              if (isWideRow((Row) rows.get(--i))) {
                i--;
              }
              section.detail = (Row) rows.get(i);
              break;
            }
          }
        }
      }
    }

    // Progress reaches 50% of the range after the section scan.
    tracker.log("Section titles first pass");
    if (progress != null) {
      progress.setProgress((int) ((end - start) * 0.5 + start));
    }

    reader.decodeText("\n====> getColumnsFromRows -> first pass:");
    // Pass 1 reruns column detection now that section marks exist.
    columnSet = detector.findColumns(sink, tracker, rows, leadingPayee, baseline, pageWidth, 1);
    reader.decodeText("====> Columns found on first pass");
    for (Iterator iterator = columnSet.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      if (column.count() > 0) {
        reader.encodeText(column.toString());
      }
    }
    // The detector's column count replaces the zero used in pass 0.
    dateColumns = ColumnDetector.dateColumns(columnSet, detector.columnCount(), pageWidth, true);
    currencyColumns = ColumnDetector.currencyColumns(columnSet, rows, dateColumns, options.accountType, null, true);

    reader.decodeText("\nFirst pass dates: " + dateColumns.size());
    for (Iterator iterator = dateColumns.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      reader.encodeText(column.toString());
    }
    reader.decodeText("First pass currency: " + currencyColumns.size());
    for (Iterator iterator = currencyColumns.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      reader.encodeText(column.toString());
    }

    // Look for section titles in the left margin, left of the date columns
    ArrayList titleRows = new ArrayList<>();
    // Margin titles form groups of consecutive rows; each group is joined into one title text.
    ArrayList titleGroups = new ArrayList<>();
    // The margin is the left edge of the leftmost of the first two date columns.
    float margin = 0.0f;
    if (dateColumns.size() > 0) {
      margin = ((Column) dateColumns.get(0)).left;
    }
    if (dateColumns.size() > 1) {
      margin = Math.min(margin, ((Column) dateColumns.get(1)).left);
    }
    // Margin titles are sought only when that edge lies between 50 points and 30% of the page
    // width.
    if (margin > 50.0f && margin < pageWidth * 0.3) {
      // Find clusters of titles:
      for (Iterator iterator = new TreeSet<>(rows).iterator(); iterator.hasNext(); ) {
        boolean match = false;
        Row row = (Row) iterator.next();
        Cell firstCell = (Cell) row.cells.first();
        // The first cell must end left of the margin and in the left half, sit below a line five
        // cell heights above the table top, and have title size.
        if (firstCell.right < margin && firstCell.right <= pageWidth / 2.0F
            && firstCell.top > detector.bounds().top - firstCell.height * 5.0F
            && (firstCell.width >= 800.0F || firstCell.height >= baseline - 0.2F)
            && !totalPattern.matcher(firstCell.raw).find()) {
          String[] words = firstCell.text.split("[\\/ -,]");
          for (String word : words) {
            // A group must start with an all-capital or capitalized word; later rows of an open
            // group may match with any case.
            if (titleRows.size() != 0 || upperWord.matcher(word).find() || capitalized.matcher(word).find()) {
              word = word.toLowerCase();
              if (creditPattern.matcher(word).find() || debitPattern.matcher(word).find() || activityPattern.matcher(word).find()
                  || feeWords.matcher(word).find() || checkWords.matcher(word).find() || balancePattern.matcher(word).find()
                  || savingsHeader.matcher(word).find()) {
                titleRows.add(row);
                match = true;
                break;
              }
            }
          }
        }
        // The first row that does not match closes the open group.
        if (!match && titleRows.size() > 0) {
          titleGroups.add(titleRows);
          titleRows = new ArrayList<>();
        }
      }

      // Add marks to section tracker, rerun column definition process
      if (titleGroups.size() > 0) {
        boolean found = false;
        for (Iterator gIt = titleGroups.iterator(); gIt.hasNext(); ) {
          ArrayList group = (ArrayList) gIt.next();
          String text = "";
          for (Iterator rIt = group.iterator(); rIt.hasNext(); ) {
            Row row = (Row) rIt.next();
            tracker.markMargin(row);
            if (text.length() > 0) {
              text += (text.endsWith("/") ? "" : " ");
            }
            // Separators from splitPattern become spaces, e.g. "Deposits/Credits" becomes
            // "Deposits Credits".
            text += ((Cell) row.cells.first()).raw.replaceAll(splitPattern, " ").trim();
          }
          reader.decodeText("Margin title text " + text);

          boolean debits = false;
          // Fee words suppress the debit reading, so a fee block is not recorded as debits.
          boolean fees = feeWords.matcher(text).find();
          boolean credits = creditPattern.matcher(text).find();
          if (!fees) {
            debits = debitPattern.matcher(text).find();
          }
          boolean activity = activityPattern.matcher(text).find();
          boolean checks = checkWords.matcher(text).find();
          boolean balances = balancePattern.matcher(text).find();

          // Comparing the section count before and after shows whether this group produced any
          // section.
          int beforeCount = tracker.count();
          Row titleRow = (Row) group.get(0);
          tracker.credits |= credits;
          tracker.debits |= debits;
          tracker.hasCredits |= activity;
          if (credits ^ debits) {
            tracker.add(new Section(tracker, titleRow, credits ? "credits" : "debits"));
          } else if (credits && debits || activity && !balances) {
            tracker.add(new Section(tracker, titleRow, "trans"));
          } else if (!credits && !debits) {
            if (checks) {
              tracker.add(new Section(tracker, titleRow, "checks"));
            }
            if (balances) {
              tracker.add(new Section(tracker, titleRow, "balance"));
            }
            if (fees) {
              tracker.add(new Section(tracker, titleRow, "fees"));
            }
          }
          // When sections were added, the title cells are removed so they cannot form a column of
          // their own.
          if (beforeCount < tracker.count()) {
            found = true;
            for (Iterator rIt = group.iterator(); rIt.hasNext(); ) {
              Row aRow = (Row) rIt.next();
              aRow.cells.remove(aRow.cells.first());
            }
          }
        }
        // A rerun of pass 1 picks up the margin marks.
        if (found) { // Run again, pick up marked columns:
          tracker.log("Section titles with margin titles, getColumnsFromRows -> rerun of first pass:");
          columnSet = detector.findColumns(sink, tracker, rows, leadingPayee, baseline, pageWidth, 1);
          dateColumns = ColumnDetector.dateColumns(columnSet, detector.columnCount(), pageWidth, true);
          currencyColumns = ColumnDetector.currencyColumns(columnSet, rows, dateColumns, options.accountType, null, true);
        }
      }
    }

    // Progress reaches 75% after the margin-title step.
    tracker.finish();
    if (progress != null) {
      progress.setProgress((int) ((end - start) * 0.75 + start));
    }

    // Builds candidate transaction rows from the date and currency columns found so far.
    mergedRows = ColumnDetector.combine(dateColumns, currencyColumns);
    Row checkTitle = null;
    Row row2 = null;
    // With no checks section yet, two dated-run rows with amounts after a text-only title make
    // that title a checks section; balance sections are passed over.
    if ((manualSigns || !creditCard) && !tracker.hasChecks && !options.skipBalance) {
      int pass = 0;
      for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
        Row anchor = (Row) iterator.next();
        if (tracker.labelFor("", anchor).equals("balance")) {
          continue; // Don't start counting checks until we pass balance details
        }
        // A row with fewer than four cells clears any pending title, though a text-only row sets a
        // new one just after.
        if (anchor.cells.size() < 4) {
          checkTitle = null;
        }
        if (anchor.run >= 2 && anchor.run == anchor.dates && anchor.amounts > 0) {
          pass++;
        } else {
          pass = 0;
          if (anchor.textOnly && !anchor.hasAmount && !anchor.hasDate) {
            checkTitle = anchor;
          }
        }
        if (pass >= 2 && checkTitle != null) {
          tracker.add(new Section(tracker, checkTitle, "checks"));
          tracker.hasChecks = true;
          break;
        }
      }
    }
    if (dateColumns.size() > 0 && currencyColumns.size() > 0) {
      // Sections are tied to rows and columns only when both column kinds exist.
      tracker.applyAssign(rows, columnSet, dateColumns, currencyColumns, detector.bounds(), leadingPayee);
    }

    // Look for check number, date and amount triples on each line
    if (!creditCard) {
      // footprint counts the rows that chose each of the five layouts, and largest holds the
      // highest count.
      int[] footprint = new int[5];
      int largest = 0;
      for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); ) {
        Row row = (Row) rowIterator.next();
        // Rows in checks or debits sections with an amount, a date or flag, and a non-text first
        // cell are read as check entries.
        if (!row.ignored && (!balancePattern.matcher(row.text).find() || activityPattern.matcher(row.text).find())) {
          // With no checks section, unlabeled rows default to "checks", so check triples may still
          // be found.
          String section = tracker.labelFor(tracker.hasChecks ? "" : "checks", row);
          if (!"checks".equals(section) && !"debits".equals(section) ||
              !row.hasAmount || !row.hasDate && !row.flagged || ((Cell) row.cells.first()).isText) {
            continue;
          }
          // cells[i] holds the row's cells placed by layout i; unfilled slots are null.
          Cell[][] cells = new Cell[5][];
          cells[0] = ColumnDetector.cellsFor(row, layoutA);
          cells[1] = ColumnDetector.cellsFor(row, layoutB);
          cells[2] = ColumnDetector.cellsFor(row, layoutC);
          cells[3] = ColumnDetector.cellsFor(row, layoutD);
          cells[4] = ColumnDetector.cellsFor(row, layoutE);
          int maxCells = 0;
          int amountIndex = 0;
          int missing = 0;
          // Picks the layout whose last filled slot is furthest right, breaking ties by fewer
          // empty slots before it; after layout D, a slot at index 3 or more ends the search.
          for (int i = 0; i < 5; i++) {
            int missingParts = 0;
            for (int j = 0; j < cells[i].length; j++) {
              if (cells[i][j] == null) {
                missingParts++;
              } else if (j > amountIndex || j == amountIndex && missingParts < missing) {
                maxCells = i;
                amountIndex = j;
                missing = missingParts;
              }
            }
            if (amountIndex >= 3 && i >= 3) {
              break;
            }
          }
          // Once some layout has five rows, rows picking a layout never used before are skipped,
          // keeping one layout per table.
          if (footprint[maxCells] == 0 && largest >= 5) {
            continue;
          }
          if (amountIndex > 0) {
            footprint[maxCells]++;
          }
          for (int i = 0; i < 5; i++) {
            largest = Math.max(footprint[i], largest);
          }
          // Each triple up to the chosen index becomes a CheckEntry; layout order decides which
          // slot is passed where.
          for (int i = 0; i < amountIndex; i += 3) {
            if (maxCells == 0 && cells[0][i + 2] != null) {
              checkEntries.add(new CheckEntry(sink, row, cells[0][i], cells[0][i + 1], cells[0][i + 2]));
            } else if (maxCells == 1 && cells[1][i + 2] != null) {
              checkEntries.add(new CheckEntry(sink, row, cells[1][i], cells[1][i + 2], cells[1][i + 1]));
            } else if (maxCells == 2 && cells[2][i + 2] != null) {
              checkEntries.add(new CheckEntry(sink, row, cells[2][i + 1], cells[2][i], cells[2][i + 2]));
            } else if (maxCells == 3 && cells[3][i + 2] != null) {
              checkEntries.add(new CheckEntry(sink, row, cells[3][i + 2], cells[3][i], cells[3][i + 1]));
            } else if (maxCells == 4 && cells[4][i + 1] != null) {
              // Layout E entries get a null middle part, since that slot is always empty.
              checkEntries.add(new CheckEntry(sink, row, cells[4][i], null, cells[4][i + 1]));
            }
            row.used = true;
            row2 = row;
          }
          continue;
        }
        // Reached only by ignored rows or balance rows without activity; the first such row after
        // entries exist ends the scan.
        if (checkEntries.size() > 0) {
          break;
        }
      }
      // Without a checks section, entries are kept only when at least one has a number.
      if (!tracker.hasChecks) {
        boolean check = false;
        Iterator it = checkEntries.iterator();
        while (it.hasNext()) {
          Object checkEntry = it.next();
          if (((CheckEntry) checkEntry).number != null) {
            check = true;
          }
        }
        if (!check) { // None appeared to be real check entries, remove
          checkEntries = new ArrayList<>();
        }
      }
    }
    // row2 is the last row read as checks, or null when none was.
    tracker.addChecks(checkEntries, row2);

    // With no usable columns or merged rows and no checks, nothing can be written.
    if ((dateColumns.size() == 0 || currencyColumns.size() == 0 || mergedRows.size() == 0) && checkEntries.size() == 0) {
      return noTransactions(null);
    }

    // Run second pass if data is sufficient
    if (mergedRows.size() > 0) {
      reader.decodeText("\n====> getColumnsFromRows -> second pass:");
      // Pass 2 runs on the merged rows only, with a header guessed from the first merged row.
      columnSet = detector.findColumns(sink, tracker, mergedRows, leadingPayee, baseline, pageWidth, 2);
      dateColumns = ColumnDetector.dateColumns(columnSet, mergedRows.size(), pageWidth, true);
      currencyColumns = ColumnDetector.currencyColumns(columnSet, rows, dateColumns, options.accountType,
          SectionTracker.headerFor((Row) mergedRows.get(0), rows, columnSet, null), true);

      reader.decodeText("====> Columns found on second pass");
      for (Iterator iterator = columnSet.iterator(); iterator.hasNext(); ) {
        Column column = (Column) iterator.next();
        if (column.count() > 0) {
          reader.encodeText(column.toString());
        }
      }
      if (dateColumns.size() == 0 || currencyColumns.size() == 0) {
        return noTransactions(null);
      }
      reader.encodeText("\nSecond pass dates " + ((Column) dateColumns.get(0)).toString()
          + (dateColumns.size() > 1 ? ((Column) dateColumns.get(1)).toString() : ""));
      reader.encodeText("Second pass currency(" + currencyColumns.size()
          + ") last is: " + currencyColumns.get(currencyColumns.size() - 1));

      //* Reset column markers based on second pass results
      for (Iterator iterator = columnSet.iterator(); iterator.hasNext(); ) {
        // Columns not chosen lose their date and amount flags, and those that had one are marked
        // as text columns.
        Column column = (Column) iterator.next();
        if (!dateColumns.contains(column) && !currencyColumns.contains(column)) {
          if (column.hasDate || column.hasAmount) {
            column.marked = true;
          }
          column.hasDate = false;
          column.hasAmount = false;
        }
      }
    }

    //* Collect deposit entries from credit sections and summary rows
    rowLoop:
    for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
      // Deposit entries come from small date/amount tables in credits sections and from summary
      // rows.
      Row row = (Row) iterator.next();
      if (!row.ignored) {
        String section = tracker.labelFor("credits", row);
        // Candidate deposit tables: bank accounts only, one date, run 1, ending left of the page
        // middle, with no header and not a summary.
        boolean treatAsCB = !creditCard && !row.isSummary && "credits".equals(section)
            && row.dates == 1
            && (row.run == 1 & row.right <= midpoint)
            && row.header == null;

        if (treatAsCB) {
          String label = "";
          Cell date = null;
          Cell amount = null;

          for (Iterator iterator2 = row.cells.iterator(); iterator2.hasNext(); ) {
            Cell cell = (Cell) iterator2.next();
            // A plain text cell that is not strong rejects the whole row, skipping its summary
            // conversion too.
            if (cell.isText && !cell.isStrong) {
              continue rowLoop;
            }
            if (cell.isText || cell.isLabel) {
              label += label.length() > 0 ? " " : "";
              label += cell.text;
            }
            if (cell.dateLike) {
              date = cell;
            } else if (cell.isAmount) {
              amount = cell;
            }
          }
          // A row becomes a deposit only when it has both a date-like cell and an amount.
          if (date != null && amount != null) {
            depositEntries.add(new DepositEntry(sink, row, date, amount, label));
          }
        }

        // Convert summary columns to deposit entries
        if (row.isSummary) {
          Cell[] parts = ColumnDetector.cellsFor(row, dateColumnTypes);
          // The number of pairs comes from the last filled BACKWARD slot, e.g. slot 3 filled and
          // slot 5 empty gives two.
          int columnCount = 0;
          if (parts[5] != null) {
            columnCount = 3;
          } else if (parts[3] != null) {
            columnCount = 2;
          } else if (parts[1] != null) {
            columnCount = 1;
          }
          // Cells are split evenly per pair, e.g. eight cells and two pairs give four each;
          // non-date, non-amount cells in each share form the label.
          int splits = row.cells.size() / columnCount;
          for (int i = 0; i < columnCount; i++) {
            String label = "";
            Cell cell1 = parts[2 * i];
            Cell cell2 = parts[2 * i + 1];
            ArrayList cells = new ArrayList<>(row.cells);
            for (int j = i * splits; j < splits * (i + 1); j++) {
              Cell cell = (Cell) cells.get(j);
              if (!cell.isAmount && !cell.isDate) {
                label += label.length() > 0 ? " " : "";
                label += cell.text;
              }
            }
            depositEntries.add(new DepositEntry(sink, row, cell1, cell2, label));
          }
        }
      } else if (depositEntries.size() > 0) {
        break;
      }
    }
    if (depositEntries.size() > 0) {
      for (Iterator iterator = depositEntries.iterator(); iterator.hasNext(); ) {
        DepositEntry deposit = (DepositEntry) iterator.next();
        reader.decodeText(deposit.toString());
      }
    }

    //* Collect fee entries from fee sections
    int feeAnchor = -1;
    // feeAnchor is the row index of the first fee row and then of the last collected fee, and
    // lastPage the page of the previous non-ignored row.
    int lastPage = 0;
    for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
      Row row = (Row) iterator.next();
      if (!row.ignored) {
        if ("fees".equals(tracker.labelFor("trans", row))) {
          int fi = rows.indexOf(row);
          if (feeAnchor < 0) {
            feeAnchor = fi;
          }
          // The row must lie within 3 + 10 × pageNumber − lastPage rows of the anchor, e.g. 3 on
          // page 0, 12 on page 1 after page 1.
          if (row.dates > 0 && row.dates <= 3 && row.run == 1 && row.textOnly && row.header == null
              && fi - feeAnchor <= 3 + 10 * row.pageNumber - lastPage) {
            String label = "";
            Cell date = null;
            Cell amount = null;

            for (Iterator iterator2 = row.cells.iterator(); iterator2.hasNext(); ) {
              Cell cell = (Cell) iterator2.next();
              if (cell.isText || cell.isLabel || cell.isBalance) {
                label += label.length() > 0 ? " " : "";
                label += cell.text;
              }
              if (cell.dateLike) {
                date = cell;
              } else if (cell.isAmount) {
                amount = cell;
              }
            }
            if (date != null && amount != null) {
              feeEntries.add(new FeeEntry(sink, row, date, amount, label));
              feeAnchor = fi;
            }
          } else if (row.hasAmount) {
            // An amount row that is not a fee entry ends the list.
            break; // End of list
          }
        }
        lastPage = row.pageNumber;
      } else if (feeEntries.size() > 0) {
        break;
      }
    }
    if (feeEntries.size() > 0) {
      for (Iterator iterator = feeEntries.iterator(); iterator.hasNext(); ) {
        FeeEntry fee = (FeeEntry) iterator.next();
        reader.decodeText(fee.toString());
      }
    }

    // A fallback column list, replaced when both column kinds exist.
    columns = new ArrayList<>(columnSet);

    if (dateColumns.size() > 0 && currencyColumns.size() > 0) {
      // date[0] sets the left bound for cells; when the first date column starts past 35% of the
      // width, the text column with the most rows further left is used instead.
      Column[] date = new Column[]{(Column) dateColumns.get(0)};
      if (date[0].left > pageWidth * .35) {
        int most = 0;
        for (Iterator cIter = columnSet.iterator(); cIter.hasNext(); ) {
          Column column = (Column) cIter.next();
          if (most > 0 && column.left > pageWidth * .35) {
            break;
          }
          if (!column.hasAmount && !column.hasDate && column.rows.size() > most) {
            most = column.rows.size();
            date[0] = column;
          }
        }
      }
      Column carryOverColumn;
      // A left neighbour holding over half the rows and less than 1.5 times the width takes over,
      // e.g. 11 rows beside a 20-row column.
      if ((carryOverColumn = (Column) columnSet.lower(date[0])) != null && carryOverColumn.count() > date[0].count() / 2 &&
          carryOverColumn.width() < date[0].width() * 1.5) {
        date[0] = carryOverColumn;
      }

      // Date columns, and currency columns unless a payee leads, are removed before types are
      // assigned, so they are not retyped.
      for (Iterator dIterator = dateColumns.iterator(); dIterator.hasNext(); ) {
        Column column = (Column) dIterator.next();
        columnSet = ColumnDetector.withoutColumn(columnSet, column);
      }
      if (!leadingPayee) {
        for (Iterator cIterator = currencyColumns.iterator(); cIterator.hasNext(); ) {
          Column column = (Column) cIterator.next();
          columnSet = ColumnDetector.withoutColumn(columnSet, column);
        }
      }

      // Types are assigned in four steps: FORWARD, BACKWARD, then the amount and balance flags
      // twice, each working on the previous result.
      TreeSet forwardColumns = detector.assignType(columnSet, SegmentSink.FORWARD, dateColumns, currencyColumns, date);
      TreeSet backwardColumns = detector.assignType(forwardColumns, SegmentSink.BACKWARD, dateColumns, currencyColumns, date);
      // Only the last three currency columns are kept.
      if (currencyColumns.size() > 3) {
        currencyColumns = new ArrayList<>(currencyColumns.subList(currencyColumns.size() - 3, currencyColumns.size()));
      }
      TreeSet amountColumns = detector.assignType(backwardColumns, SegmentSink.AMOUNT_FLAG | SegmentSink.BALANCE_FLAG, dateColumns, currencyColumns, date);
      TreeSet typedColumns = detector.assignType(amountColumns, SegmentSink.AMOUNT_FLAG | SegmentSink.BALANCE_FLAG, dateColumns, currencyColumns, date);

      dateColumns = ColumnDetector.dateColumns(typedColumns, mergedRows.size(), pageWidth, true);
      currencyColumns = ColumnDetector.currencyColumns(typedColumns, rows, dateColumns, options.accountType,
          SectionTracker.headerFor((Row) mergedRows.get(0), rows, typedColumns, null), true);
      if (options.singleColumnCurrency) {
        // singleColumnCurrency folds every currency column into the first, leaving exactly one.
        while (currencyColumns.size() > 1) {
          ((Column) currencyColumns.get(0)).absorb((Column) currencyColumns.get(1));
          // The absorbed column leaves the typed set as well as the list, so it is not assigned
          // cells later.
          typedColumns.remove(currencyColumns.get(1));
          currencyColumns.remove(currencyColumns.get(1));
        }
      }

      // The retyped columns may hold no date or currency column, in which case nothing can be
      // written.
      if (dateColumns == null || dateColumns.size() == 0 || currencyColumns.size() == 0) {
        return noTransactions(null);
      }
      reader.encodeText("\nDates 3rd pass: " + dateColumns.toString());
      reader.encodeText("Currency 3rd pass: " + currencyColumns.size()
          + " Last: " + ((Column) currencyColumns.get(currencyColumns.size() - 1)).toString());

      //* Set anchor as the rightmost data column
      Column anchor = (Column) currencyColumns.get(currencyColumns.size() - 1);
      // The anchor is whichever of the last currency and last date columns starts further right.
      if (((Column) dateColumns.get(dateColumns.size() - 1)).left > anchor.left) {
        anchor = (Column) dateColumns.get(dateColumns.size() - 1);
      }
      // An anchor ending left of two-thirds of the width is replaced by a wide marked column to
      // its right that holds at least half the merged rows; the last such column wins.
      if (anchor.right < pageWidth * 0.6667F) {
        columns = new ArrayList<>(typedColumns);
        for (int i = columns.indexOf(anchor) + 1; i < columns.size(); i++) {
          Column indexColumn = (Column) columns.get(i);
          if (indexColumn.marked && indexColumn.rows.size() >= mergedRows.size() * .5
              && indexColumn.right - indexColumn.left > indexColumn.gap * 10.0F) {
            anchor = indexColumn;
          }
        }
      }
      // Include a narrow adjacent column at right
      Column balanceColumn = (Column) typedColumns.higher(anchor);
      // A narrow column within three gaps at the right is included, e.g. a separate sign or
      // balance marker.
      if (balanceColumn != null && balanceColumn.right > anchor.right
          && balanceColumn.width() <= anchor.gap * 5.0F && balanceColumn.left - anchor.right < anchor.gap * 3.0F) {
        anchor = balanceColumn;
      }
      // Columns right of the anchor are dropped.
      TreeSet trimmedColumns = new TreeSet<>(typedColumns.headSet(anchor, true));

      reader.decodeText("\n====> Columns after trimming");
      for (Iterator cIterator = trimmedColumns.iterator(); cIterator.hasNext(); ) {
        Column aColumn = (Column) cIterator.next();
        if (aColumn.count() > 0) {
          reader.encodeText(aColumn.toString());
        }
      }
      mergedRows = ColumnDetector.combine(dateColumns, currencyColumns);
      // Deposit entries are passed along with the rebuilt merged rows.
      tracker.applyAmounts(mergedRows, depositEntries);
      if (tracker.credits && tracker.debits) {
        separateSections = true;
      }

      headerRow = null;
      // A header row is sought unless there are exactly three columns led by a date; when found it
      // becomes the first merged row.
      if (mergedRows.size() > 0 && (trimmedColumns.size() != 3 || !((Column) trimmedColumns.first()).hasDate)
          && (headerRow = SectionTracker.headerFor((Row) mergedRows.get(0), rows, trimmedColumns, anchor)) != null) {
        mergedRows.add(0, headerRow);
        reader.encodeText("\nHeader row: " + headerRow.toString());
        tracker.applyHeader(headerRow);
      }

      //* Assign cell values to columns
      columns = new ArrayList<>(trimmedColumns);

      for (Iterator iterator = mergedRows.iterator(); iterator.hasNext(); ) {
        Row row1 = (Row) iterator.next();
        Cell lastCell = null;
        for (Iterator iterator2 = row1.cells.iterator(); iterator2.hasNext(); ) {
          Cell aCell = (Cell) iterator2.next();
          // Cells outside the span from date[0] to the anchor are removed from the row.
          if (aCell.right < date[0].left || aCell.left > anchor.right) {
            iterator2.remove();
            continue;
          }
          boolean accepted = false;
          int index = 0;
          int mostOverlap = -1;
          int lastIndex = -1;
          float distance = 0.0f;
          float bestProximity = 0f;
          for (Iterator cIter = trimmedColumns.iterator(); cIter.hasNext(); ) {
            Column column = (Column) cIter.next();
            // Data rows need a strict fit, and the header row a loose one.
            if (column.accepts(aCell, !row1.equals(headerRow))) {
              accepted = true;
              aCell.column = index;
              break;
            }
            // Proximity uses the column's types for the header row and the cell's own types
            // otherwise; the closest column is remembered.
            float gapSize = column.proximity(aCell, row1 == headerRow ? column.hasDate : aCell.isDate, row1 == headerRow ? column.hasAmount : aCell.isAmount);
            if (gapSize > bestProximity) {
              bestProximity = gapSize;
              lastIndex = index;
            }
            // The column with the largest overlap is remembered as a fallback.
            gapSize = column.overlap(aCell);
            if (gapSize > distance) {
              distance = gapSize;
              mostOverlap = index;
            }
            index++;
          }
          if (!accepted) {
            // Plain text cells, or cells that fit no column by proximity, go to the column of most
            // overlap (index 0 if none) and become text, or balance when it is a balance column.
            if (!aCell.isAmount && !aCell.isDate && row1 != headerRow || lastIndex < 0) {
              aCell.column = Math.max(mostOverlap, 0);
              if (aCell.isAmount && ((Column) columns.get(aCell.column)).isBalance) {
                aCell.isBalance = true;
              } else {
                aCell.isText = true;
              }
              aCell.isDate = false;
              aCell.isAmount = false;
              aCell.refresh();
              row1.refresh();
            } else {
              // Date and amount cells, and header cells, go to the nearest column by proximity.
              aCell.column = lastIndex;
            }

            // Text cells falling into the same column as the previous text cell are merged into
            // it.
            if (lastCell != null && aCell.column == lastCell.column) {
              lastCell.merge(aCell, null);
              iterator2.remove();
              row1.refresh();
              continue;
            }
          }
          // An amount or date cell stops merging across it.
          lastCell = !aCell.isAmount && !aCell.isDate ? aCell : null;
        }
      }

      rightmostColumn = null;
      firstMarkedIndex = -1;
      for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
        Column column = (Column) iterator.next();
        // The widest column is kept, and the first marked column's index is noted.
        if (rightmostColumn == null || column.width() > rightmostColumn.width()) {
          rightmostColumn = column;
        }
        if (firstMarkedIndex < 0 && column.marked) {
          firstMarkedIndex = columns.indexOf(column);
        }
      }

      // The widest column's right edge is stretched to five gaps before the next column.
      if (columns.indexOf(rightmostColumn) + 1 < columns.size()) {
        Column aColumn = (Column) columns.get(columns.indexOf(rightmostColumn) + 1);
        rightmostColumn.right = Math.max(rightmostColumn.right, aColumn.left - 5.0F * aColumn.gap);
      }
      // When the widest column directly follows the first marked one, it takes that column's left
      // edge.
      if (firstMarkedIndex >= 0 && columns.indexOf(rightmostColumn) == firstMarkedIndex + 1) {
        rightmostColumn.left = ((Column) columns.get(firstMarkedIndex)).left;
      }

      // Merged rows left without an amount are dropped, except the header row.
      for (Iterator rIter = mergedRows.iterator(); rIter.hasNext(); ) {
        Row lastRow = (Row) rIter.next();
        if (lastRow != headerRow && !lastRow.hasAmount) {
          rIter.remove();
        }
      }

      reader.decodeText("====> Final columns after merge");
      for (Iterator cIterator = trimmedColumns.iterator(); cIterator.hasNext(); ) {
        Column aColumn = (Column) cIterator.next();
        if (aColumn.count() > 0) {
          reader.encodeText(aColumn.toString());
        }
      }
    }
    // The count includes the header row when one was inserted.
    return new Summary(mergedRows.size() + checkEntries.size());
  }

  /**
   * Write extracted rows and summarize them.
   */
  public final Summary extractColumns(ArrayList checkColumn) {

    // The result flags ok when headers match headerNames, and reversed when signs look flipped.
    boolean dateFound = false;
    boolean payeeFound = false;
    boolean typed = false;
    boolean existing = false;
    boolean reversedSigns = false;
    int index = 0;
    int firstAmount = -1;
    int balanceIndex = -1;
    int dateIndex = -1;
    int secondDateIndex = -1;
    int amountIndex = -1;
    int creditIndex = -1;
    int debitIndex = -1;
    int payeeIndex = -1;
    int memoIndex;
    // With no columns, a fixed layout is used: date 0, payee 1, amount 2, memo 3.
    if (columns.size() == 0) {
      dateIndex = 0;
      payeeIndex = 1;
      amountIndex = 2;
      memoIndex = 3;
    } else {
      memoIndex = columns.size();
    }
    // Example: five columns with checks give memo 5, number 6 and seven fields.
    int numberIndex = checkEntries.size() > 0 ? memoIndex + 1 : -1;
    int fieldCount = Math.max(memoIndex, numberIndex) + 1;

    Column firstAmountColumn = null;
    Column creditColumn = null;
    Column debitColumn = null;

    String[] headers = new String[fieldCount];
    // A positive numberIndex always exceeds memoIndex, so the two never share a slot.
    if (numberIndex > 0) {
      headers[numberIndex] = "Number";
    }
    headers[memoIndex] = "Memo";

    for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
      Column column = (Column) iterator.next();
      String title = "";
      // Takes the text of the header cell assigned to this column, with "(", "$" and ")" removed;
      // the last such cell wins.
      if (headerRow != null) {
        for (Iterator iterator1 = headerRow.cells.iterator(); iterator1.hasNext(); ) {
          Cell cell = (Cell) iterator1.next();
          if (cell.column == index) {
            title = cell.text.replaceAll("[($)]", "").trim();
          }
        }
      }
      // Keeps letters and spaces, e.g. "Deposits/Credits" becomes "deposits credits".
      String label = title.toLowerCase().replaceAll("[^a-z ]", " ").trim();
      // The first date column is "Date"; a second is only remembered so it can get the same date.
      if (column.hasDate) {
        if (!dateFound) {
          headers[index] = "Date";
          dateIndex = index;
          dateFound = true;
        } else if (secondDateIndex < 0) {
          secondDateIndex = index;
        }
      } else if (column.hasAmount && !"Invst".equalsIgnoreCase(options.accountType)) {
        // With one currency column, or a trailing column signed at the left, the first amount
        // column serves as both credit and debit.
        if (firstAmount < 0) {
          if (column.trailing && column.signedLeft || currencyColumns.size() == 1) {
            debitColumn = column;
            creditColumn = column;
          }
          firstAmount = index;
          amountIndex = index;
          firstAmountColumn = column;
          // Balance, credit or debit titles keep their own text; others become "Amount".
          if (!balancePattern.matcher(label.toLowerCase()).find() && !debitHeaderPattern.matcher(label).find() && !creditHeaderPattern.matcher(label).find()) {
            headers[index] = "Amount";
          } else {
            headers[index] = title;
          }
        }
        // A later balance-titled column becomes "Balance"; credit and debit titles set the columns
        // and relabel the first amount column as the opposite side.
        if (index != firstAmount && balanceIndex < 0 && balancePattern.matcher(label).find()) {
          balanceIndex = index;
          headers[index] = "Balance";
        } else if (creditHeaderPattern.matcher(label).find()) {
          headers[index] = "Credits";
          creditColumn = column;
          creditIndex = index;
          if (index != firstAmount && debitColumn == null) {
            headers[firstAmount] = "Debits";
            debitColumn = firstAmountColumn;
            debitIndex = firstAmount;
          }
          if (creditColumn != null && debitColumn != null) {
            existing = true;
          }
        } else if (debitHeaderPattern.matcher(label).find()) {
          headers[index] = "Debits";
          debitColumn = column;
          debitIndex = index;
          if (index != firstAmount && creditColumn == null) {
            headers[firstAmount] = "Credits";
            creditColumn = firstAmountColumn;
            creditIndex = firstAmount;
          }
          if (creditColumn != null && debitColumn != null) {
            existing = true;
          }
        }
        // Two amount columns covering all dated rows: guess credits and debits
        if (index != firstAmount && index != balanceIndex && !existing
            && firstAmountColumn.rows.size() + column.rows.size() == ((Column) dateColumns.get(0)).rows.size()) {

          // Two amount columns whose rows add up to the first date column's rows are guessed as
          // credits and debits.
          boolean reverse = false;
          // When the columns differ in both trailing and left sign, the trailing one is taken as
          // debits.
          if (firstAmountColumn.trailing ^ column.trailing && firstAmountColumn.signedLeft ^ column.signedLeft) {
            if (firstAmountColumn.trailing) {
              reverse = true;
            }
          } else if (!firstAmountColumn.trailing && !column.trailing) {
            // Without trailing signs, section labels decide, or else the fuller column is taken as
            // debits; e.g. 22 and 8 rows make the first column debits.
            if (separateSections) {
              int creditRows = 0;
              int debitRows = 0;
              for (Iterator rIt = column.rows.iterator(); rIt.hasNext(); ) {
                Row row = (Row) rIt.next();
                String section = tracker.labelFor("trans", row);
                if (section.equals("credits")) {
                  creditRows++;
                } else if (section.equals("debits")) {
                  debitRows++;
                }
              }
              if (creditRows > debitRows) {
                reverse = true;
              }
            } else if (firstAmountColumn.rows.size() > column.rows.size()) {
              reverse = true;
            }
          }
          // reverse puts debits first; otherwise the first amount column is credits.
          if (reverse) {
            headers[firstAmount] = "Debits";
            headers[index] = "Credits";
            creditColumn = column;
            creditIndex = index;
            debitColumn = firstAmountColumn;
            debitIndex = firstAmount;
          } else {
            headers[firstAmount] = "Credits";
            headers[index] = "Debits";
            debitColumn = column;
            debitIndex = index;
            creditColumn = firstAmountColumn;
            creditIndex = firstAmount;
          }
          existing = true;
        }
      } else if (checkNumber.matcher(label).find()) {
        // A number column also sets payeeIndex, so check numbers may serve as the payee field.
        headers[index] = "Number";
        payeeIndex = index;
      } else if (idHeader.matcher(label).find()) {
        headers[index] = "Transaction ID";
      } else if ((column.right - column.left) / column.gap > 20.0F && !payeeFound) {
        // A column over twenty gaps wide becomes the payee.
        headers[index] = "Payee";
        payeeFound = true;
        payeeIndex = index;
      } else if ((float) column.hits / column.rows.size() > 0.66F && !typed) {
        // A column where over two-thirds of rows hit a type is labeled "Type".
        headers[index] = "Type";
        typed = true;
      } else if (title.length() > 4) {
        // Other titles longer than four letters are kept, with the first letter in capitals.
        headers[index] = title.substring(0, 1).toUpperCase() + title.substring(1);
      }
      // With no payee yet, a marked column becomes the payee.
      if (column.marked && payeeIndex < 0) {
        payeeIndex = index;
      }

      index++;
    }

    reader.encodeText("Balance Col " + (balanceIndex < 0 ? " none" : ((Column) columns.get(balanceIndex)).toString()));
    // Empty headers fall back to the role indexes, or "Column" with the reader's name.
    for (int d = 0; d < headers.length; d++) {
      if (headers[d] == null || headers[d].length() == 0) {
        if (d == dateIndex) {
          headers[d] = "Date";
        } else if (d == payeeIndex) {
          headers[d] = "Payee";
        } else if (d == amountIndex) {
          headers[d] = "Amount";
        } else {
          headers[d] = "Column " + reader.columnName(d);
        }
      }
    }

    // The header line is written through the same method as data rows.
    writer.writeHeaders(headers);

    // With separate sections and one amount column, signs within each section are counted.
    if (separateSections && currencyColumns.size() == 1 + (balanceIndex >= 0 ? 1 : 0)) {
      int creditsPositive = 0;
      int debitsPositive = 0;
      int debitsNegative = 0;
      int creditsNegative = 0;
      int amountColumn = columns.indexOf(currencyColumns.get(0));
      for (Iterator iterator = mergedRows.iterator(); iterator.hasNext(); ) {
        Row row = (Row) iterator.next();
        for (Iterator iterator2 = row.cells.iterator(); iterator2.hasNext(); ) {
          Cell cell = (Cell) iterator2.next();
          if (cell.column == amountColumn) {
            // cell.amount is read after valueFor is called for the first currency column.
            cell.valueFor((Column) currencyColumns.get(0));
            String label = tracker.labelFor("trans", row);
            if ("debits".equals(label) && cell.amount < 0.0D) {
              debitsNegative++;
            }
            if ("debits".equals(label) && cell.amount >= 0.0D) {
              debitsPositive++;
            }
            if ("credits".equals(label) && cell.amount < 0.0D) {
              creditsNegative++;
            }
            if ("credits".equals(label) && cell.amount > 0.0D) {
              creditsPositive++;
            }
          }
        }
      }
      // Over ten positive credits and debits, no negative debit and a single negative credit are
      // read as reversed signs.
      if (debitsPositive > 10 && creditsPositive > 10 && debitsNegative == 0 && creditsNegative == 1) {
        creditsNegative = 0;
        reversedSigns = true;
      }
      // Mixed signs within either section mean section labels cannot set signs.
      if (debitsNegative > 0 && debitsPositive > 0 || creditsNegative > 0 && creditsPositive > 0) {
        separateSections = false;
      }
    }
    // One unsigned, non-trailing amount column without sections enables section breaks after total
    // lines.
    boolean singleAmount = false;
    Column firstCurrency;
    if (!separateSections && currencyColumns.size() == 1 + (balanceIndex >= 0 ? 1 : 0)
        && !(firstCurrency = (Column) currencyColumns.get(0)).trailing && !firstCurrency.signed) {
      singleAmount = true;
    }
    if (progress != null) {
      progress.setProgress((int) ((progressEnd - progressStart) * 0.9 + progressStart));
    }

    int debitCount = 0;
    int creditCount = 0;
    int correctionCount = 0; // rows that need manual correction
    reader.decodeText("\n====> Final output ");
    double creditTotal = 0.0;
    double debitTotal = 0.0;
    // onlyAmounts means one amount column, plus an optional balance column.
    boolean onlyAmounts = currencyColumns.size() == 1 + (balanceIndex >= 0 ? 1 : 0);
    // Signs come from sections when the amount column carries no sign and is not trailing, unless
    // signs were found reversed.
    boolean signable = onlyAmounts && (separateSections || checkEntries.size() > 0 && tracker.debits)
        && (!((Column) currencyColumns.get(0)).trailing || reversedSigns) && !((Column) currencyColumns.get(0)).signed;

    reader.decodeText("haveDCsections:" + separateSections + "  haveDCcolumns:"
        + existing + "  adjsign:" + signable);

    // Deposits are written first, to the credit column when there are several amount columns.
    if (depositEntries.size() > 0 && dateIndex >= 0 && amountIndex >= 0) {
      int CBindex = !onlyAmounts && creditIndex >= 0 ? creditIndex : amountIndex;
      for (Iterator iterator = depositEntries.iterator(); iterator.hasNext(); ) {
        DepositEntry entry = (DepositEntry) iterator.next();
        // Labels of one character or less become "Deposit".
        String label = entry.label.length() > 1 ? entry.label : "Deposit";
        String[] writeRow = new String[fieldCount];
        // A date after options.lastDate skips the entry, though it still widens the date range.
        if (addRowIfDated(entry.date.date)) {
          writeRow[dateIndex] = entry.date.text();
          if (secondDateIndex >= 0) {
            writeRow[secondDateIndex] = entry.date.text();
          }
          writeRow[CBindex] = entry.amount.text();
          // The payee is set only for index above zero, so column 0 never gets it.
          if (payeeIndex > 0) {
            writeRow[payeeIndex] = label;
          }
          addRow(writeRow);
          creditCount++;
          creditTotal += entry.amount.amount;
          reader.decodeText(writeRow[dateIndex] + ", Deposit "
              + (payeeIndex >= 0 ? writeRow[payeeIndex] : "") + ", " + writeRow[amountIndex]);

          messages.reportHeader("Extracting: " + entry.date.text + separator + "  "
              + (signable ? "(CR) " : "") + label + separator + " "
              + entry.amount.text);
        }
      }
      flushSectionBreak(writer);
    }

    // Rows are written in page order; merged rows become transactions and the rest may become
    // possible ones.
    for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
      Row row = (Row) iterator.next();
      String[] writeRow = new String[fieldCount];
      if (mergedRows.contains(row)) {
        // The header row and summary rows are not written as transactions.
        if (row.equals(headerRow) || row.isSummary) {
          continue;
        }
        String description = "";
        String dateText = "";
        String amountText = "";
        String transI = "";
        String dateValue = "";
        String amountValue = "";
        boolean appended = false;
        boolean counted = false;
        flushSectionBreak(writer);
        // Section label of the row, with "trans" as default.
        String branch = tracker.labelFor("trans", row);
        for (Iterator cIt = row.cells.iterator(); cIt.hasNext(); ) {
          Cell cell = (Cell) cIt.next();
          if (cell.column >= 0) {
            // Each cell's text is formatted by its column.
            String input = cell.textFor(((Column) columns.get(cell.column)).key(), (Column) columns.get(cell.column));
            if (cell.isAmount) {
              // Unless signs are switched manually, commas become dots, e.g. "12,50" gives
              // "12.50".
              if (!manualSigns) {
                // Unless signs are switched manually, commas become dots. The amount comes without
                // grouping, so only a decimal comma is left: "1.234,50" becomes "1234.50".
                input = input.replaceAll(",", ".");
              }
              // Any amount outside the balance column makes the row a transaction.
              if (cell.column != balanceIndex) {
                appended = true;
              }
              // Signs come from the section: credits and positive trans get "(CR)", while debits,
              // fees and negative trans get a minus, e.g. "125.00" becomes "-125.00".
              if (signable) {
                input = input.replace("-", "");
                // Counted once per row, however many amount cells it holds.
                if (branch.equals("credits") || branch.equals("trans") && cell.amount > 0.0) {
                  transI = "(CR) ";
                  if (!counted) {
                    creditCount++;
                    counted = true;
                    creditTotal += cell.amount;
                  }
                } else if (branch.equals("debits") ||
                    branch.equals("fees") ||
                    branch.equals("trans") && cell.amount < 0.0) {
                  input = "-" + input;
                  transI = "(DB) ";
                  if (!counted) {
                    debitCount++;
                    counted = true;
                    debitTotal += Math.abs(cell.amount);
                  }
                }
              } else if (balanceIndex < 0 || cell.column < balanceIndex) {
                // Without section signs, columns left of the balance decide: a minus or a Debits
                // header counts a debit; otherwise credit.
                if (input.contains("-") ||
                    existing && "Debits".equals(headers[cell.column])) {
                  if (!counted) {
                    debitCount++;
                    counted = true;
                    debitTotal += Math.abs(cell.amount);
                  }
                } else if ((!existing || "Credits".equals(headers[cell.column])) && !counted) {
                  // A credit counts only with no credit/debit headers or under a Credits header.
                  creditCount++;
                  counted = true;
                  creditTotal += cell.amount;
                }
              }
            } else if (cell.isBalance) {
              // A balance cell alone also counts the row as written.
              appended = true;
            } else if (cell.isDate && !addRowIfDated(cell.date)) {
              // A date after the last date drops only that cell; the row is still written without
              // it.
              continue;
            }
            // Payee text loses leading words matching the strip patterns.
            if ("Payee".equals(headers[cell.column])) {
              input = stripLeadingWords(input);
            }

            writeRow[cell.column] = input;
            // The first date cell supplies the date shown in messages and used for check matching.
            if (cell.isDate && dateText.length() <= 0) {
              dateText = cell.text;
              dateValue = input;
            }
            // The longest non-date, non-amount field becomes the description.
            if (!cell.isDate && !cell.isAmount && writeRow[cell.column].length() > description.length()) {
              description = cell.text;
            }
            // The first amount, without a minus, is later matched against check amounts.
            if (cell.isAmount && appended && amountText.length() <= 0) {
              amountText = cell.text;
              amountValue = input.replace("-", "").trim();
            }
            reader.encodeText(input + ", ");
          }
        }

        if (!appended && !row.equals(headerRow)) {
          // Rows with no amount may still be written as possible transactions and counted for
          // correction.
          if (addRowIfPrior(checkColumn, fieldCount, row, writer)) {
            correctionCount++;
            continue;
          }
          reader.decodeText("Row was NOT used");

        } else {
          row.used = true;
          // A header date cell belonging to the row is written to its column.
          if (row.header != null) {
            writeRow[row.header.column] = row.header.text();
            if (dateText.length() <= 0) {
              dateText = row.header.text;
              dateValue = writeRow[row.header.column];
            }
          }
          // Below-row text is gathered as memo from the row's position in the full list.
          int descAnchor = rows.indexOf(row);
          String checkLabel = "";
          float lastY = row.bottom;
          // Add text of rows below to the memo
          if (!leadingPayee) {
            // Up to three rows below feed the memo; a "total" row stops it and, in single-amount
            // manual-sign mode, sets a section break.
            int ok = 1;
            while (ok <= 3 && descAnchor + ok < rows.size()) {
              Row row2 = (Row) rows.get(descAnchor + ok);
              if (row2.text.contains("total")) {
                if (singleAmount && ((Cell) row2.cells.first()).raw.startsWith("total") && manualSigns) {
                  sectionBreak = true;
                }
                break;
              }
              // A taller font, a height change over height/3.5, a gap over 2.5 heights, or another
              // transaction stops memo gathering; e.g. height 10 allows 2.857 and 25.
              if (row2.height - row.height > .5 || Math.abs(row.height - row2.height) > row.height / 3.5
                  || row2.y - lastY > row.height * 2.5
                  || mergedRows.contains(row2)) {
                break;
              }
              // A cell falling in a date or amount column blocks the whole row.
              boolean blocked = false;
              String rowLabel = checkLabel;
              for (Iterator cellIter = row2.cells.iterator(); cellIter.hasNext(); ) {
                Cell cell1 = (Cell) cellIter.next();
                for (Iterator cIter = columns.iterator(); cIter.hasNext(); ) {
                  Column aColumn = (Column) cIter.next();
                  if ((aColumn.hasAmount || aColumn.hasDate) && aColumn.accepts(cell1, -1)) {
                    blocked = true;
                    break;
                  }
                }
                if (blocked) {
                  break;
                }
                // Only cells that the widest column accepts join the memo.
                if (rightmostColumn.accepts(cell1, 1)) {
                  rowLabel = rowLabel + (rowLabel.length() > 0 ? " " : "") + cell1.text.trim();
                  row.used = true;
                }
              }
              if (blocked || !row.used) {
                break;
              }
              checkLabel = rowLabel;
              lastY = row2.bottom;
              ok++;
            }
          }
          // Non-credit rows look for a check entry with the same amount text, scoring the check
          // word, the entry pattern and the date.
          if (!branch.equals("credits")) {
            for (Iterator iterator2 = checkEntries.iterator(); iterator2.hasNext(); ) {
              CheckEntry csmatch = (CheckEntry) iterator2.next();
              if (!csmatch.matched && amountValue.equals(csmatch.amount.text())) {
                int score = checkWord.matcher(row.text).find() ? 1 : 0;
                if (csmatch.pattern != null && csmatch.pattern.matcher(row.key).find()) {
                  score++;
                }
                if (csmatch.date != null && dateValue.equals(csmatch.date.text())) {
                  score++;
                }
                // Two points are needed; a number label the entry's pattern does not match rejects
                // this entry and the search goes on.
                if (score >= 2) {
                  String label = row.text + " " + checkLabel;
                  if (numberLabel.matcher(label).find() && csmatch.pattern != null && !csmatch.pattern.matcher(label).find()) {
                    continue;
                  }
                  csmatch.matched = true;
                  // numberIndex is set whenever check entries exist, so this slot exists.
                  if (csmatch.number != null) {
                    writeRow[numberIndex] = csmatch.number.text();
                  }
                  break;
                }
              }
            }
          }
          // With a leading payee and a section break, the row above's lead text prefixes the first
          // marked field.
          if (firstMarkedIndex >= 0 && leadingPayee && row.sectionBreak) {
            Row aRow = (Row) rows.get(descAnchor - 1);
            description = writeRow[firstMarkedIndex] = stripLeadingWords(aRow.leadCell().text
                + (writeRow[firstMarkedIndex] == null ? "" : " " + writeRow[firstMarkedIndex]));
          }
          if (checkLabel.length() > 0) {
            writeRow[memoIndex] = checkLabel;
          }
          reader.decodeText(checkLabel);

          messages.report("Extracting: " + dateText + separator + "  "
              + transI + description + separator + " "
              + amountText + "\n");

          // Written through addRow, which also applies the writer limit check.
          addRow(writeRow);
          // Under manual signs, a file name not matching the reader's token pattern disables the
          // writer once its entry count exceeds PreferenceHelper.maxRecentFiles.
          if (manualSigns && !reader.tokenPattern.matcher(RecordReader.currentFile).find()
              && writer.entryCount > PreferenceHelper.maxRecentFiles) {
            writer.disable();
          }
        }
      } else {
        if (addRowIfPrior(checkColumn, fieldCount, row, writer)) {
          correctionCount++;
        }
      }
    }

    // Unmatched checks are written on their own after the main rows.
    boolean allMatched = true;
    for (Iterator iterator1 = checkEntries.iterator(); iterator1.hasNext(); ) {
      CheckEntry entry = (CheckEntry) iterator1.next();
      if (!entry.matched) {
        allMatched = false;
      }
    }

    if (!allMatched) {
      if (payeeIndex < 0) {
        messages.reportHeader("No description column found");
      }
      // Standalone checks need a date, amount and number field.
      if (dateIndex >= 0 && amountIndex >= 0 && numberIndex >= 0) {
        flushSectionBreak(writer);
        // Checks go to the debit column, or the amount column as negative text when there is only
        // one.
        int debitColumnIndex = !onlyAmounts && debitIndex >= 0 ? debitIndex : amountIndex;
        for (Iterator itr = checkEntries.iterator(); itr.hasNext(); ) {
          CheckEntry csEntry = (CheckEntry) itr.next();
          // Entries without a date, or dated after the last date, are skipped.
          if (!csEntry.matched && csEntry.date != null && addRowIfDated(csEntry.date.date)) {
            String[] writeRow = new String[fieldCount];
            writeRow[dateIndex] = csEntry.date.text();
            if (secondDateIndex >= 0) {
              writeRow[secondDateIndex] = csEntry.date.text();
            }
            writeRow[debitColumnIndex] = onlyAmounts ? csEntry.amount.textNegative() : csEntry.amount.text();
            writeRow[numberIndex] = csEntry.number != null ? csEntry.number.text() : "";
            // The payee reads "Check" followed by the number, or "Check " alone when none.
            if (payeeIndex >= 0) {
              writeRow[payeeIndex] = "Check " + writeRow[numberIndex];
            }
            addRow(writeRow);
            debitCount++;
            csEntry.amount.text();
            debitTotal += Math.abs(csEntry.amount.amount);
            reader.decodeText(writeRow[dateIndex] + ", Check "
                + (payeeIndex >= 0 ? writeRow[payeeIndex] : "") + ", " + writeRow[debitColumnIndex]);

            messages.reportHeader("Extracting: " + csEntry.date.text + separator
                + (csEntry.number != null ? " Check " + csEntry.number.text : "")
                + separator + " " + csEntry.amount.text);
          }
        }
      }
    }

    // Fee entries are written last, to the debit column when there are several.
    if (feeEntries.size() > 0 && dateIndex >= 0 && amountIndex >= 0) {
      int CBindex = !onlyAmounts && debitIndex >= 0 ? debitIndex : amountIndex;
      for (Iterator iterator = feeEntries.iterator(); iterator.hasNext(); ) {
        FeeEntry entry = (FeeEntry) iterator.next();
        String[] writeRow = new String[fieldCount];
        if (addRowIfDated(entry.date.date)) {
          writeRow[dateIndex] = entry.date.text();
          if (secondDateIndex >= 0) {
            writeRow[secondDateIndex] = entry.date.text();
          }
          // Fees become negative in a single amount column, except for credit cards.
          writeRow[CBindex] = onlyAmounts && !creditCard ? entry.amount.textNegative() : entry.amount.text();
          // The payee "Fee" is set only for index above zero.
          if (payeeIndex > 0) {
            writeRow[payeeIndex] = "Fee";
          }
          if (entry.label.length() > 1) {
            writeRow[memoIndex] = entry.label;
          }
          addRow(writeRow);
          debitCount++;
          debitTotal += Math.abs(entry.amount.amount);
          reader.decodeText(writeRow[dateIndex] + ", Fee "
              + (payeeIndex >= 0 ? writeRow[payeeIndex] : "") + ", " + writeRow[amountIndex]);

          messages.reportHeader("Extracting: " + entry.date.text + separator + "  "
              + (signable ? "(DB) " : "") + entry.label + separator + " "
              + entry.amount.text);
        }
      }
      flushSectionBreak(writer);
    }

    // subCount removes the header line from the writer's count when a header row exists or there
    // are exactly three columns.
    int subCount = headerRow == null && columns.size() != 3 ? 0 : 1;
    messages.reportDebug("PDF file: " + rows.size() + " Lines, " + (writer.transactionCount - subCount)
        + " Entries found.");

    if (writer.transactionCount - subCount > 0) {
      messages.reportInfo(reader.decodeText("Transactions are dated from " + earliestDate.formatDate(shortDate)
          + " to " + latestDate.formatDate(shortDate) + "."));
    }

    // The outcome builder checks counts and totals; status 0 means success and a negative status
    // means credits and debits were swapped.
    Outcome checkResults = new OutcomeBuilder().build(messages, rows, tracker, checkEntries,
        new Column[]{creditColumn, debitColumn}, new int[]{creditCount, debitCount},
        new double[]{creditTotal, debitTotal}, options.accountType, manualSigns, reader);
    // Notes about correction lines, the single-currency option and signs appear only on success.
    if (checkResults.status == 0) {
      if (correctionCount > 0) {
        messages.reportDetail("Found " + correctionCount + " line" + (correctionCount > 1 ? "s" : "")
            + " that need" + (correctionCount == 1 ? "s" : "")
            + " to be manually corrected.");
      }
      if (pncNote) {
        messages.reportNotice("Note: for PNC it is often necessary to select option for '"
            + OptionLabels.singleCurrencyOption + "'");
      }
      if (!separateSections && !existing && !"Invst".equalsIgnoreCase(options.accountType)) {
        messages.reportNotice(reader.decodeText(
            (onlyAmounts ? "No separate credit/debit sections found" : "Credit/debit columns not identified")
                + ". Verify plus/minus sign of amounts" + (manualSigns ? "." : " and use Switch Signs option if necessary.")));
      }
    } else {
      // On failure no correction count is reported in the summary.
      correctionCount = 0;
    }
    messages.report("\n");
    writer.finish(null);

    // ok needs no corrections and a field count one below the header count, e.g. six names need
    // five fields.
    boolean ok = correctionCount == 0 && fieldCount == headerNames.length - 1;
    if (ok) {
      for (int j = 1; j < headerNames.length; j++) {
        String header = headerNames[j];
        // Each Date or amount header must sit on a column with that type, offset by one.
        if ("Date".equals(header) && (columns.size() <= j || !((Column) columns.get(j - 1)).hasDate)) {
          ok = false;
        }
        if (("Amount".equals(header) || "Credits".equals(header) || "Debits".equals(header))
            && (columns.size() < j || !((Column) columns.get(j - 1)).hasAmount)) {
          ok = false;
        }
      }
    }
    // A negative status swaps totals, so credits and debits come out on the right side.
    double credits = checkResults.status < 0 ? Math.abs(debitTotal) : Math.abs(creditTotal);
    double debits = checkResults.status < 0 ? Math.abs(creditTotal) : Math.abs(debitTotal);
    // Signs are flagged doubtful when the outcome is negative, or for unsigned single-amount
    // credit-card output.
    return new Summary(writer.transactionCount, subCount > 0, checkResults.status < 0 ||
        (!signable && onlyAmounts && "CCard".equalsIgnoreCase(options.accountType)),
        ok, checkResults.status != 0,
        credits, debits,
        creditCount, debitCount, checkResults.details);
  }

  /**
   * Report that nothing could be extracted.
   *
   * @param message null or text for error messages
   */
  public final Summary noTransactions(String message) {
    // A "+" prefix marks a notice; its text is shown without the prefix.
    if (message != null && message.startsWith("+")) {
      messages.reportNotice(message.substring(1));
    }
    // Null or "+" messages give the generic summary, and other messages are shown as is.
    messages.reportSummary(message == null || message.startsWith("+") ? "\nNo transactions found in the PDF file." : message);
    // Messages containing "Unknown" leave out the help tip.
    if (message == null || !message.contains("Unknown")) {
      messages.reportHeader("Refer to the Help file for troubleshooting tips.\n");
    }
    // A zero count tells the caller nothing was extracted.
    return new Summary(0);
  }

  // True when a date cell near the left edge lies in a date column
  private boolean isSummaryRow(Row row) {
    if (row.hasDate) {
      Iterator it = row.cells.iterator();
      while (it.hasNext()) {
        Cell cell = (Cell) it.next();
        // Only date cells starting in the left 30% count, e.g. before 183.6 on a 612-point page; a
        // strict column fit is needed.
        if (cell.isDate && cell.left < pageWidth * .30) {
          for (Iterator cIterator = dateColumns.iterator(); cIterator.hasNext(); ) {
            Column column = (Column) cIterator.next();
            if (column.accepts(cell, true)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  // True when an amount cell lies in a currency column
  private boolean hasCreditRow(Row row) {
    // Any amount strictly accepted by any currency column counts, regardless of section.
    if (row.hasAmount) {
      Iterator it = row.cells.iterator();
      while (it.hasNext()) {
        Cell cell = (Cell) it.next();
        if (cell.isAmount) {
          for (Iterator cIterator = currencyColumns.iterator(); cIterator.hasNext(); ) {
            Column column = (Column) cIterator.next();
            if (column.accepts(cell, true)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * True only for text rows with at least four cells spanning over 80% of the width, e.g. over
   * 489.6 on a 612-point page.
   */
  private boolean isWideRow(Row row) {
    if (!row.hasDate && !row.hasAmount) {
      if (row.cells.size() < 4 || row.right - row.left <= pageWidth * .8) {
        ;
      } else {
        return true; // Text rows that go whole way across with several columns
      }
    }
    return false;
  }

  private void flushSectionBreak(BaseWriter updateQifs) {
    if (sectionBreak) {
      // The break is written as a one-field line through writeHeaders.
      updateQifs.writeHeaders(new String[]{"Section Break"});
    }
    // Always cleared, so each break is written at most once.
    sectionBreak = false;
  }

  /**
   * Strip leading words that match the strip patterns.
   */
  private String stripLeadingWords(String headerText) {
    // Each of the ten patterns is tried once, in order, on the text left by the previous one.
    for (int i = 0; i < 10; i++) {
      Matcher matcher = stripPatterns[i].matcher(headerText.toLowerCase());
      if (matcher.find()) {
        // As many leading characters as the match is long are removed, so patterns must match at
        // the start to cut the right text.
        headerText = headerText.substring(matcher.group().length()).trim();
      }
    }
    return headerText;
  }

  /**
   * Add date to range limits and test for acceptability.
   *
   * @param date SimpleDate
   * @return True if date is accepted by date filter
   */
  private boolean addRowIfDated(SimpleDate date) {
    // The range widens before the last-date filter, so rejected dates still appear in the reported
    // range.
    if (date.isBefore(earliestDate)) {
      earliestDate = date;
    }
    if (date.isAfter(latestDate)) {
      latestDate = date;
    }
    // Future dates are only reported, never rejected.
    if (date.isAfter(futureLimit)) {
      messages.reportDetail("Date is more than 30 days in the future");
    }
    // With no last date set, every date is accepted.
    if (options.lastDate != null && date.isAfter(options.lastDate)) {
      return false;
    }
    return true;
  }

  /**
   * Output a row of field values.
   *
   * @param fields
   */
  private void addRow(String[] fields) {
    writer.writeHeaders(fields);
    // Same limit as in the main loop: under manual signs, an unmatched file name disables the
    // writer past maxRecentFiles entries.
    if (manualSigns && !reader.tokenPattern.matcher(RecordReader.currentFile).find()
        && writer.entryCount > PreferenceHelper.maxRecentFiles) {
      writer.disable();
    }
  }

  // Write an unused row whose cells give a date and an amount as a possible transaction
  private boolean addRowIfPrior(ArrayList checkColumn, int fieldCount, Row row, BaseWriter writer) {
    // Only unused rows whose source row is in checkColumn are tried; a null list tries none.
    if (!row.used && checkColumn != null && checkColumn.contains(row.sourceRow)) {
      int stage = 0;
      // One extra slot at the end holds the "??" marker.
      String[] writeRow = new String[fieldCount + 1];
      for (Iterator iterator2 = row.cells.iterator(); iterator2.hasNext(); ) {
        Cell cell = (Cell) iterator2.next();
        int x = 0;
        for (Iterator cIt = columns.iterator(); cIt.hasNext(); ) {
          Column column1 = (Column) cIt.next();
          // A cell accepting a column writes its value; otherwise segments that fit a loosely
          // accepting column are written.
          if (cell.accepts(column1)) {
            stage = appendCell(writeRow, x, column1, cell.valueFor(column1), stage);
            break;
          } else if (column1.accepts(cell, -1)) {
            for (Object o : cell.segments) {
              TextSegment s = (TextSegment) o;
              if (s.fitsColumn(column1)) {
                stage = appendCell(writeRow, x, column1, s.text, stage);
              }
            }
          }
          x++;
        }
      }
      // Written only when both a date digit and an amount digit were found.
      if (stage != 3) {
        return false;
      }

      // The marker sets the line apart for manual correction.
      writeRow[fieldCount] = "??";
      messages.reportNotice("Possible transaction: " + (writeRow[0] != null ? " " + writeRow[0] : "")
          + (writeRow[1] != null ? " " + writeRow[1] : "")
          + (writeRow[2] != null ? " " + writeRow[2] : ""));

      reader.encodeText("OCR possible " + row);

      writer.writeHeaders(writeRow);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes or appends a value by column index and returns the stage bits.
   */
  private static int appendCell(String[] writeRow, int x, Column column1, String s, int stage) {
    if (writeRow[x] == null) {
      writeRow[x] = s;
      // Only the first value per slot sets a bit: 1 for a date column, 2 for an amount, and only
      // when it has a digit, e.g. "03/15" sets 1.
      if (column1.hasDate || column1.hasAmount) {
        if (s.replaceAll("[^0-9]", "").length() > 0) {
          if (column1.hasDate) {
            stage |= 1;
          }
          if (column1.hasAmount) {
            stage |= 2;
          }
        }
      }
    } else {
      // Later values are joined with a space and leave the stage unchanged.
      writeRow[x] = writeRow[x] + " " + s;
    }
    return stage;
  }
}
