/*
 * Reads CSV rows or QIF-style "!Type:" sections line by line and turns them into calls on a
 * BaseWriter target. The first row of a section is matched against keyword patterns to map
 * columns, the mapped columns pick a section type when no "!Type:" line gave one, and each later
 * row is parsed, normalised and written. createTransaction drives the loop, calling resetState,
 * startSection and finishSection around each section, parseDate to fill the shared currentDate,
 * and splitCsvFields to split rows, which carries an open quoted field into the next line. Rows
 * become data only after the section's header is accepted.
 */
package com.cybemex.statement;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.files.ProgressCallback;
import com.cybemex.statement.files.SectionTypes;
import com.cybemex.files.Summary;
import com.cybemex.lookup.ItemIndex;
import com.cybemex.qif.ActionLookup;
import com.cybemex.qif.ActionType;
import com.cybemex.qif.BaseWriter;
import com.cybemex.util.DateValue;
import com.cybemex.util.MessageSink;
import com.cybemex.util.NumberParser;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.SimpleDate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on the inherited input, reporter, length, readUsDates, securities, tokenPattern,
 * currentFile and maxSymbolLength members, which are read here but set elsewhere.
 */
public final class QifParser extends RecordReader {
    /**
     * Writer given to createTransaction; every record, section start and section end goes to it,
     * and its counters (entryCount, accountEntryCount, transactionCount) decide when sections
     * close and what the returned Summary holds.
     */
    private BaseWriter target;
    /**
     * Copy of the inherited reporter taken at the start of each createTransaction call; every
     * notice and row log in this class goes through it.
     */
    private MessageSink logger2;
    /**
     * Count of file lines read in the current run; lines fed from templateLines are not counted.
     * It prefixes the log lines, and minus startLine it gives a section's line count.
     */
    private int lineNumber2;
    /**
     * Approximate bytes consumed, adding two per line for the line ending; only the progress
     * percentage reads it.
     */
    private long bytesRead;
    /**
     * Normalised section name such as "Bank", "CCard", "Invst", "Prices", "Security", "Cat",
     * "Tag", "Account" or "Memorized"; the empty string means no section. Row handling branches on
     * exact string matches, so any new type must use one of these spellings.
     */
    private String sectionType;
    /**
     * Set once a header row passes the checks for its section type, or by the three-field date
     * fallback; until then every row of the section is scanned as a header.
     */
    private boolean headerFound;
    /**
     * Answer of target.startSection for the current section; rows of a refused section still go
     * through the date and amount checks but are then dropped.
     */
    private boolean accountAccepted;
    /**
     * Last date parsed by parseDate, which replaces it as a side effect on every successful parse,
     * including header cells tested for a date; writes and log lines read it.
     */
    private SimpleDate currentDate;
    private BufferedReader reader;
    /**
     * Column index of each named split column, slot i pairing with slot i of splitNames,
     * splitSigns and splitAmounts in createTransaction; lastSplitCol is the last slot used and
     * resetState sets every slot to -1.
     */
    private int[] splitColumns = new int[50];
    /**
     * Counts dates that had a date-like shape but failed the range check; it is not reset anywhere
     * in this class, and a notice about US/European order is logged at the end when it exceeds
     * one.
     */
    private int invalidDateCount;
    /**
     * Separator for file lines; template lines are always split on a comma.
     */
    private char separator = ',';
    /**
     * When set, bank-like rows have amount value and text negated, except rows that were just made
     * negative as debits.
     */
    private boolean switchSign;
    /**
     * Lines read ahead of the file itself, built from the template given to the constructor; one
     * is taken per loop pass until the list is empty, and only then is reader used.
     */
    private List<String> templateLines = new ArrayList<>();
    /**
     * The header patterns run against lowercased header text in one else-if chain in
     * createTransaction, so the earlier test wins when a header matches several; for example
     * "Debit Amount" becomes the debit column because the debit test comes before the total test.
     */
    public static Pattern memoPattern = Pattern.compile("\\b(memo|comment|item\\s*title)\\b");
    public static Pattern datePattern = Pattern.compile("(date\\b|posted|^created)");
    public static Pattern typePattern = Pattern.compile("^type");
    public static Pattern tagPattern = Pattern.compile("^tag$");
    public static Pattern transactionIdPattern = Pattern.compile("\\b(reference\\s*id|reference number|transaction\\s*id|fitid)\\b");
    public static Pattern securityNamePattern = Pattern.compile("(stock|security)\\s*name");
    public static Pattern actionPattern = Pattern.compile("action|activity");
    public static Pattern transferPattern = Pattern.compile("^transfer");
    public static Pattern categoryPattern = Pattern.compile("^(category|account)");
    public static Pattern memoAddOnPattern = Pattern.compile("\\bmemo\\s*add[-| ]*on\\b");
    private static Pattern descriptionPattern = Pattern.compile("\\b(description|descr|address)\\b");
    /**
     * Credit and debit words mark separate credit and debit columns; a header matching both marks
     * the type column instead.
     */
    public static Pattern creditPattern = Pattern.compile("\\b(credit|deposit|payment|paid in|return|addition|cr)(s?)[ .-]*(?!type)\\b");
    public static Pattern debitPattern = Pattern.compile("\\b(debit|withdrawal|charge|paid out|purchase|subtraction|db|dr)(s?)\\b");
    public static Pattern totalPattern = Pattern.compile("\\b(total|^amount|net|basis|settlement\\s*amount|converted\\s*amount|deposited)\\b");
    public static Pattern grossPattern = Pattern.compile("\\b(gross|gross\\s*amount|collected|gross\\s*receipts)\\b");
    public static Pattern feePattern = Pattern.compile("\\b(transaction\\s*fee|fee|fees)\\b");
    public static Pattern refundPattern = Pattern.compile("\\b(refund)\\b");
    public static Pattern commissionPattern = Pattern.compile("\\b(commission|fees)\\b");
    private static Pattern balancePattern = Pattern.compile("\\b(balance|running)\\b");
    public static Pattern symbolPattern = Pattern.compile("\\b(symbol|security|stock)\\b");
    public static Pattern unitsPattern = Pattern.compile("\\b(units|quantity|shares|qty)\\b");
    public static Pattern pricePattern = Pattern.compile("\\b(price|quote)\\b");
    public static Pattern clearedPattern = Pattern.compile("\\b(cleared|clr)\\b");
    /**
     * Also matches a "from ... to" header; only the first matching column becomes the payee.
     */
    public static Pattern payeePattern = Pattern.compile("\\b(payee|name|merchant|from\\b.*\\bto|customer|vendor)\\b");
    private static Pattern payeeMemoPattern = Pattern.compile("\\bpayee\\s+.*memo\\b");
    private static Pattern originalPayeePattern = Pattern.compile("\\borigpayee\\b");
    /**
     * The lookbehind keeps "phone number" and the lookahead keeps a number word followed by "txn"
     * from being taken as the check number column.
     */
    public static Pattern numberPattern = Pattern.compile("\\b(?<!phone )(number|reference|num|numb|no\\.)(?!\\s+txn)\\b");
    private static Pattern abbreviationPattern = Pattern.compile("\\b(abbrev|abbreviation)\\b");
    private static Pattern ratingPattern = Pattern.compile("\\brating\\b");
    private static Pattern failedPattern = Pattern.compile("\\bfailed\\b");
    private static Pattern creditLinePattern = Pattern.compile("\\b(line\\s*of\\s*credit|credit\\s*line)\\b");
    /**
     * Named split headers have the form "split<Name>", optionally "split<-Name>" or "split<+Name>"
     * to force the sign of that column's amounts.
     */
    private static Pattern splitPattern = Pattern.compile("^split<.+>");
    /**
     * Rules scanned in order by mapSectionType, which casts each element to HeaderRule.
     */
    private static List headerRules = new ColumnList();
    /**
     * The keyword patterns from here on classify investment rows: they are matched against the
     * lowercased action and description text to choose the QIF action name.
     */
    private static Pattern inPattern = Pattern.compile("\\b(in|into|xin|incoming|from|frm|fm)\\b");
    private static Pattern outPattern = Pattern.compile("\\b(out|xout|to|outgoing)\\b");
    private static Pattern transferWordPattern = Pattern.compile("\\b(transfer|transf|txfr|txf|tfr|trnsfr|wire)\\b");
    private static Pattern shareInPattern = Pattern.compile("\\b(transfer\\s*in|add|added|received|receipt)\\b");
    private static Pattern shareOutPattern = Pattern.compile("\\b(transfer\\s*out|remove|removed|delivered)\\b");
    private static Pattern journalPattern = Pattern.compile("\\b(journal|jrnl|reorganization)\\b");
    private static Pattern sellPattern = Pattern.compile("\\b(sold|sell|sale|redemption|redeem)\\b");
    private static Pattern buyPattern = Pattern.compile("\\b(buy|bought|purchase|purchased|purch|prch)\\b");
    private static Pattern reinvestPattern = Pattern.compile("\\b(reinvest|reinvested|reinvestment|reinv|reinvst|reinvdiv)\\b");
    private static Pattern dividendPattern = Pattern.compile("\\b(special\\s*div\\w*|qualified\\s*div\\w*|ordinary\\s*div\\w*|dividend|div|dvdnd|dvnd|stockdiv|dist|distribution)\\b");
    private static Pattern interestPattern = Pattern.compile("\\b(interest|int|intrst)\\b");
    private static Pattern longTermPattern = Pattern.compile("\\b(longterm|long\\s*term|lt gain|lt\\s*cap|l/t\\s*cap|l/t\\s*gains?)\\b");
    private static Pattern shortTermPattern = Pattern.compile("\\b(shorterm|shortterm|short\\s*term|st\\s*gain|st\\s*cap|s/t\\s*cap|s/t\\s*gains?)\\b");
    private static Pattern cashPattern = Pattern.compile("\\b(cash|adj|adjustment|adjust|misc|wire|wired|disburse|disbursed|withdrawal)\\b");
    private static Pattern expensePattern = Pattern.compile("\\b(fee|expense|charge|paid)\\b");
    private static Pattern incomePattern = Pattern.compile("\\b(adj|adjustment|adjust|refund|income|credit|rebate|reimbursement)\\b");
    private static Pattern marginPattern = Pattern.compile("\\b(margin|marg|margn|margint)\\b");
    private static Pattern contributionPattern = Pattern.compile("\\b(contribution|contribute)\\b");
    private static Pattern moneyMarketPattern = Pattern.compile("\\b(money\\s*market|cash|sweep|mm)\\b");
    /**
     * These three patterns find dates, numbers with an optional $ or #, and filler words, which
     * mark where a security name taken from a description ends or what is cut out of it.
     */
    private static Pattern dateFormPattern = Pattern.compile("\\b\\d{1,4}[-/]\\d{1,2}[-/]\\d{1,4}\\b");
    private static Pattern numberLikePattern = Pattern.compile("\\b[\\$#]?\\d+.?\\d*\\b");
    private static Pattern noisePattern = Pattern.compile("\\b(as|on|of|account|shs|rec|record|recorded|dist|pay|per|shares|share|cash|conf|into|in|out|at| a|type|rate|:)\\b");
    /**
     * The row values below are cleared before each row (cusipText to null, memorizedValues to a
     * fresh array), so a cell missing from a row never keeps the previous row's value;
     * securityNotes is not cleared but is only read when a known security was found for the same
     * row.
     */
    private String symbolText;
    /**
     * Filled from the symbol column in investment and security rows and looked up as a ticker in
     * securities; symbolText, filled from the security-name column, carries the name that gets
     * written.
     */
    private String securityNameText;
    private String memoText;
    private String memoAddOnText;
    private String amountText;
    private double amountValue;
    private String quantityText;
    private double quantityValue;
    private String priceText;
    private double priceValue;
    private String commissionText;
    private double commissionValue;
    private String actionText;
    private String dateText;
    private String ratingText;
    private String abbreviationText;
    private String payeeText;
    private String originalPayeeText;
    private String categoryText;
    private String checkNumberText;
    private String tagText;
    private String clearedText;
    private String cusipText;
    private String securityNotes;
    private String transactionIdText;
    /**
     * Seven extra values of a memorized row, taken from the columns in memorizedCols and passed as
     * one array to writeSplit.
     */
    private String[] memorizedValues;
    private String schwabAccountName;
    private String schwabCashAccountName;
    private boolean schwabCashFlag;
    /**
     * Transfer account of an investment row; square brackets around it, or around a category, mark
     * a transfer and are stripped before writing.
     */
    private String transferText;
    /**
     * Account name from the text after the type in a "!Type:" line; passed to startAccount and set
     * back to null only when an accepted section with a header finishes, so otherwise it lasts
     * into the next section.
     */
    private String accountName;
    /**
     * Text after the last '^' in a "!Type:" line, passed to startAccount; resetState does not
     * clear it.
     */
    private String bankSuffix;
    /**
     * Text after the last '|' in a "!Type:" line; like bankSuffix it goes to startAccount and is
     * not cleared by resetState.
     */
    private String bankProfile;
    /**
     * Rows skipped in the current run; when a section begins, skippedAtStart and startLine take
     * the values of this count and lineNumber2, so finishSection can report the section's own
     * share.
     */
    private int skippedCount;
    private int skippedAtStart;
    private int startLine;
    /**
     * Column indexes found in the header row; -1 means the column was not found (as set by
     * resetState), and each data field's position is compared against them.
     */
    private int clearedCol;
    private int typeCol;
    private int descriptionCol;
    private int originalPayeeCol;
    private int payeeCol;
    private int totalCol;
    private int tagCol;
    private int actionCol;
    private int symbolCol;
    private int securityNameCol;
    private int quantityCol;
    private int priceCol;
    private int amountCol;
    /**
     * Up to three columns matching totalPattern, filled in header order; in a data row every
     * non-empty one overwrites amountText, so the rightmost non-empty one wins.
     */
    private int amountCol2;
    private int amountCol3;
    private int commissionCol;
    private int categoryCol;
    private int memoCol;
    private int memoAddOnCol;
    private int transferCol;
    private int cusipCol;
    private int abbreviationCol;
    private int ratingCol;
    private int dateCol;
    private int numberCol;
    private int transactionIdCol;
    /**
     * Last column before the category/memo/amount split triples; set from a "split1c" header and
     * raised to the highest mapped column, and for header rows of ten fields or fewer pushed to
     * the last column so that no triples are read.
     */
    private int splitStartCol;
    private int debitCol;
    private int creditCol;
    private int balanceCol;
    /**
     * Column indexes for memorizedValues; resetState sets them all to -1.
     */
    private int[] memorizedCols;
    private int grossCol;
    private int refundCol;
    private int feeCol;
    /**
     * Copy of the accepted header row's cells, indexed by column; a header "ignore" or "other"
     * keeps that column out of the split triples. It stays null until this parser accepts a
     * header.
     */
    private String[] ignoredColumns;
    /**
     * Slot of the last named split column in splitColumns; -1 when there is none.
     */
    private int lastSplitCol;

    public QifParser(LoggedFileSource source, String name) {
        super(source, name);
        // No charset is passed, so InputStreamReader decodes the inherited input with the platform
        // default charset.
        reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(input)));
    }

    /**
     * A reader of CSV (or "!Type:") text split on the given separator. A template
     * "Type,column,column,..." such as the preview makes stands for a "!Type:" line and a header
     * row ahead of the file's lines, so the file's own header row is then skipped as a data row.
     * Saved settings are given unless the template comes straight from a preview; nothing is
     * read from them here.
     */
    public QifParser(LoggedFileSource source, String title, char separator, boolean readUsDates, boolean switchSign,
                     ArrayList securities, String template, SettingsStore saved) {
        this(source, title);
        this.separator = separator;
        this.readUsDates = readUsDates;
        this.switchSign = switchSign;
        this.securities = securities;
        // The template needs text before its first comma; for example "Bank,Date,Payee,Amount"
        // queues "!Type:Bank" and then "Date,Payee,Amount".
        if (template != null && template.indexOf(',') > 0) {
            this.templateLines.add("!Type:" + template.substring(0, template.indexOf(',')));
            this.templateLines.add(template.substring(template.indexOf(',') + 1));
        }
    }

    // Create the transactions for the specified QIF data file
    @Override
    public final Summary createTransaction(BaseWriter writer, ProgressCallback progress) {
        this.target = writer;
        this.logger2 = this.reporter;
        this.lineNumber2 = 0;
        this.skippedAtStart = 0;
        this.skippedCount = 0;
        // Split data for one row: categories, memos and amounts are cleared before each row, while
        // names and signs are set from the header row and stay until a later header overwrites
        // them.
        final String[] splitCategories = new String[50];
        final String[] splitMemos = new String[50];
        final double[] splitAmounts = new double[50];
        final int[] splitSigns = new int[50];
        final String[] splitNames = new String[50];
        // Holds one row's fields, at most 200; it is reused for every line, and splitCsvFields
        // reads an open quoted field back from it when continuing.
        final String[] fields = new String[200];
        // Kept between lines: a negative value from splitCsvFields tells the next call to continue
        // an open quoted field.
        int fieldCount = 0;
        // Keeps header-related notices to one; once set, header-less rows are skipped without
        // another notice.
        boolean headerErrorReported = false;
        boolean sectionStarted = false;
        // Set when a "payee ... memo" header is seen and kept for the rest of the run; each
        // written memo is then prefixed with the payee.
        boolean payeeHasMemo = false;
        // Must exist before the first resetState call, which fills it with -1.
        this.memorizedCols = new int[7];
        while (true) {
            // Until a section starts, every line begins from a cleared column map, so a header row
            // must pick its section type in the same pass or its columns are lost.
            if (!sectionStarted) {
                resetState();
            }
            try {
                String line;
                boolean templateLine = !this.templateLines.isEmpty();
                // A null from readLine skips this block and ends the run; stripTrailingCommas
                // passes null through unchanged.
                if ((line = stripTrailingCommas(templateLine ? this.templateLines.remove(0) : reader.readLine())) != null) {
                    // Template lines are not lines of the file, so they are not counted.
                    if (templateLine) --this.lineNumber2;
                    ++this.lineNumber2;
                    this.bytesRead += line.length() + 2;
                    // Progress is sent every 100 lines, clamped at 100; for example 5000 bytes
                    // read of a length of 20000 gives 25.
                    if (this.lineNumber2 % 100 == 0 && progress != null) {
                        int percent = (this.bytesRead >= this.length ? 100 : (int) (this.bytesRead * 100L / this.length));
                        progress.setProgress(percent);
                    }
                    // A blank line closes a section only once the target has written entries for
                    // its account, so blank lines before the first data row are simply skipped.
                    if (line.length() == 0) {
                        if (sectionStarted && this.target.accountEntryCount > 0) {
                            finishSection();
                            sectionStarted = false;
                        }
                        continue;
                    }
                    // A new "!Type:" line always closes whatever section was open before its own
                    // text is parsed.
                    if (line.startsWith("!Type:")) {
                        finishSection();
                        sectionStarted = false;
                        resetState();
                    }
                    if (!sectionStarted) {
                        if (line.startsWith("!Type:")) {
                            String typeText;
                            // The type text is cut from the right: a '#' part is dropped, a '|'
                            // part becomes bankProfile and a '^' part bankSuffix; then the first
                            // ';', else ',', else '-', else space divides type from account name.
                            // "!Type:Bank Checking^01|pro" gives profile "pro", suffix "01", type
                            // "Bank" and name "Checking". A separator at index 0 is ignored.
                            int i = (typeText = line.substring(6)).lastIndexOf('#');
                            if (i > 0) {
                                typeText = typeText.substring(0, i);
                            }
                            if ((i = typeText.lastIndexOf('|')) > 0) {
                                this.bankProfile = typeText.substring(i + 1).trim();
                                typeText = typeText.substring(0, i);
                            }
                            if ((i = typeText.lastIndexOf('^')) > 0) {
                                this.bankSuffix = typeText.substring(i + 1).trim();
                                typeText = typeText.substring(0, i);
                            }
                            if ((i = typeText.indexOf(';')) < 0) {
                                i = typeText.indexOf(',');
                            }
                            if (i < 0) {
                                i = typeText.indexOf('-');
                            }
                            if (i < 0) {
                                i = typeText.indexOf(' ');
                            }
                            if (i > 0) {
                                String nameText = typeText.substring(i + 1).trim();
                                typeText = typeText.substring(0, i);
                                if (nameText.length() > 0) this.accountName = nameText;
                                // The characters ':', '[', ']', '/', '|' and '^' in the account
                                // name become underscores; an empty name keeps the previous
                                // accountName.
                                if (this.accountName != null) this.accountName = this.accountName.replaceAll("[:\\]/\\[|\\^]", "_");
                            }
                            // An empty normalised type leaves the section unopened, so the line
                            // falls through to the field handling below.
                            this.sectionType = SectionTypes.normalize(typeText.trim());
                            if (this.sectionType.length() > 0) sectionStarted = true;
                        }
                        // While no section is open, a line containing one of these fixed account
                        // markers gets a preset account name; only the first three also set the
                        // cash flag.
                        if (line.indexOf("Brokerage XXXX-3545") >= 0) {
                            this.schwabAccountName = "Schwab Brokerage Pers\\Index";
                            this.schwabCashFlag = true;
                        }
                        if (line.indexOf("Family Trust XXXX-8804") >= 0) {
                            this.schwabAccountName = "Schwab Family Trust\\Example";
                            this.schwabCashFlag = true;
                        }
                        if (line.indexOf("Charitable Trust XXXX-2608") >= 0) {
                            this.schwabAccountName = "Schwab Charitable Trust\\Example";
                            this.schwabCashFlag = true;
                        }
                        if (line.indexOf("Chris Doe XXXX-1994") >= 0) {
                            this.schwabAccountName = "Schwab Chris Doe\\Example";
                        }
                        if (line.indexOf("Jamie Doe XXXX-7115") >= 0) {
                            this.schwabAccountName = "Schwab Jamie Doe\\Example";
                        }
                        if (line.indexOf("Jamie Doe Stocks XXXX-1316") >= 0) {
                            this.schwabAccountName = "Schwab Jamie Doe Stocks";
                        }
                        // A preset name forces an investment section, and with the cash flag a
                        // "(Cash)" account name is derived for share actions without a transfer
                        // account.
                        if (this.schwabAccountName.length() > 2) {
                            this.accountName = this.schwabAccountName;
                            this.sectionType = "Invst";
                            sectionStarted = true;
                            if (this.schwabCashFlag) this.schwabCashAccountName = this.schwabAccountName + " (Cash)";
                        }
                        // The line that opened the section is not a data row.
                        if (sectionStarted) {
                            startSection(0);
                            continue;
                        }
                    }
                    // A negative count means a quoted field is still open, so the next line is
                    // read to complete it before the row is used.
                    if ((fieldCount = splitCsvFields(line, fields, fieldCount, templateLine ? ',' : this.separator)) < 0) continue;
                    // When the file name does not match tokenPattern, the target's output is
                    // stopped once the record count passes a threshold. Names
                    // starting with "csv" use retryCount as that threshold, and all others use
                    // maxRecentFiles.
                    if (!this.tokenPattern.matcher(currentFile).find() &&
                        this.target.entryCount >
                        (currentFile.toLowerCase().startsWith("csv") ? PreferenceHelper.retryCount : PreferenceHelper.maxRecentFiles)) { this.target.disable(); }
                    this.transactionIdText = "";
                    this.transferText = "";
                    this.ratingText = "";
                    this.abbreviationText = "";
                    this.priceText = "";
                    this.quantityText = "";
                    this.memoAddOnText = "";
                    this.memoText = "";
                    this.securityNameText = "";
                    this.amountText = "";
                    this.clearedText = "";
                    this.tagText = "";
                    this.categoryText = "";
                    this.checkNumberText = "";
                    this.symbolText = "";
                    this.originalPayeeText = "";
                    this.payeeText = "";
                    this.commissionText = "";
                    this.actionText = "";
                    this.dateText = "";
                    this.quantityValue = 0.0D;
                    this.priceValue = 0.0D;
                    this.amountValue = 0.0D;
                    this.commissionValue = 0.0D;
                    this.memorizedValues = new String[7];
                    this.cusipText = null;
                    // Last used slot of the triple-style splits in this row; -1 means none.
                    int splitIndex = -1;
                    // NaN marks a split slot with no amount, so only cells present in this row are
                    // summed or written.
                    for (int i = 0; i < 50; i++) {
                        splitAmounts[i] = Double.NaN;
                        splitCategories[i] = null;
                        splitMemos[i] = null;
                    }
                    for (int col = 0; col < fieldCount; col++) {
                        String value;
                        // Empty cells are skipped entirely, so they neither set a value nor count
                        // as a header cell.
                        if ((value = fields[col]).length() > 0) {
                            // Header-less fallback: with no header yet, a three-field row whose
                            // first field is a date is taken as Date, Payee, Amount in a
                            // credit-card section. Because headerFound is set here, the same row
                            // is then read as data in the branch below.
                            if (!this.headerFound && !headerErrorReported && fieldCount == 3 && col == 0 && parseDate(value)) {
                                this.logger2.reportNotice("No account header found.\nUsing default account header of \"Date, Payee, Amount\".\n Or..");
                                flushLog();
                                this.dateCol = 0;
                                this.payeeCol = 1;
                                this.amountCol = 2;
                                this.sectionType = "CCard";
                                this.headerFound = true;
                                startSection(1);
                                sectionStarted = true;
                                // Counts lines from the start of the file, replacing the startLine
                                // that startSection just set.
                                this.startLine = 0;
                            }
                            if (this.headerFound) {
                                boolean isSplitValue = false;
                                // Investment rows: the symbol column fills securityNameText and
                                // the security-name column fills symbolText; money cells pass
                                // through NumberParser.stripSymbols before they are parsed.
                                if (this.sectionType.equals("Invst")) {
                                    if (col == this.dateCol) {
                                        this.dateText = value;
                                    } else if (col == this.actionCol) {
                                        this.actionText = value;
                                    } else if (col == this.symbolCol) {
                                        this.securityNameText = value;
                                    } else if (col == this.securityNameCol) {
                                        this.symbolText = value;
                                    } else if (col == this.clearedCol) {
                                        this.clearedText = value;
                                    } else if (col == this.quantityCol) {
                                        this.quantityText = value;
                                    } else if (col == this.priceCol) {
                                        this.priceText = NumberParser.stripSymbols(value);
                                    } else if (col == this.amountCol || col == this.amountCol2 || col == this.amountCol3) {
                                        this.amountText = NumberParser.stripSymbols(value);
                                    } else if (col == this.commissionCol) {
                                        this.commissionText = NumberParser.stripSymbols(value);
                                    } else if (col == this.categoryCol) {
                                        this.categoryText = value;
                                    } else if (col == this.memoCol) {
                                        this.memoText = value;
                                    } else if (col == this.memoAddOnCol) {
                                        this.memoAddOnText = value;
                                    } else if (col == this.transferCol) {
                                        this.transferText = value;
                                    } else if (col == this.cusipCol) {
                                        this.cusipText = value;
                                    } else if (col == this.transactionIdCol) {
                                        this.transactionIdText = value;
                                    }
                                } else if (this.sectionType.equals("Memorized")) {
                                    if (col == this.typeCol) {
                                        this.actionText = value;
                                    } else if (col == this.totalCol) {
                                        this.amountText = NumberParser.stripSymbols(value);
                                    } else if (col == this.amountCol || col == this.amountCol2 || col == this.amountCol3) {
                                        this.amountText = NumberParser.stripSymbols(value);
                                    } else if (col == this.payeeCol) {
                                        this.payeeText = value;
                                    } else if (col == this.categoryCol) {
                                        this.categoryText = value;
                                    } else if (col == this.tagCol) {
                                        this.tagText = value;
                                    } else if (col == this.memoCol) {
                                        this.memoText = value;
                                    } else if (col == this.memoAddOnCol) {
                                        this.memoAddOnText = value;
                                    } else if (col == this.memorizedCols[0]) {
                                        this.memorizedValues[0] = value;
                                    } else if (col == this.memorizedCols[1]) {
                                        this.memorizedValues[1] = value;
                                    } else if (col == this.memorizedCols[2]) {
                                        this.memorizedValues[2] = value;
                                    } else if (col == this.memorizedCols[3]) {
                                        this.memorizedValues[3] = value;
                                    } else if (col == this.memorizedCols[4]) {
                                        this.memorizedValues[4] = value;
                                    } else if (col == this.memorizedCols[5]) {
                                        this.memorizedValues[5] = value;
                                    } else if (col == this.memorizedCols[6]) {
                                        this.memorizedValues[6] = value;
                                    } else if (col > this.splitStartCol && value.length() > 0) {
                                        isSplitValue = true;
                                    }
                                } else if (this.sectionType.equals("CCard") || this.sectionType.equals("Bank") || this.sectionType.equals("Cash") || this.sectionType.equals("Oth L") || this.sectionType.equals("Oth A")) {
                                    if (col == this.dateCol) {
                                        this.dateText = value;
                                    } else if (col == this.numberCol) {
                                        this.checkNumberText = value;
                                    } else if (col == this.payeeCol) {
                                        this.payeeText = value;
                                    } else if (col == this.originalPayeeCol) {
                                        this.originalPayeeText = value;
                                    } else if (col == this.clearedCol) {
                                        this.clearedText = value;
                                    } else if (col == this.amountCol || col == this.amountCol2 || col == this.amountCol3) {
                                        this.amountText = NumberParser.stripSymbols(value);
                                    } else if (col == this.creditCol && value.matches(".*[1-9].*")) {
                                        this.amountText = NumberParser.stripSymbols(value);
                                    } else if (col == this.debitCol && value.matches(".*[1-9].*")) {
                                        this.amountText = NumberParser.stripSymbols(value);
                                        // A debit is forced negative: "12.50" becomes "-12.50".
                                        if (!this.amountText.startsWith("-")) this.amountText = "-" + this.amountText;
                                    } else if (col == this.categoryCol) {
                                        this.categoryText = value;
                                    } else if (col == this.tagCol) {
                                        this.tagText = value;
                                    } else if (col == this.memoCol) {
                                        this.memoText = value;
                                    } else if (col == this.memoAddOnCol) {
                                        this.memoAddOnText = value;
                                    } else if (col == this.typeCol) {
                                        this.actionText = value;
                                    } else if (col == this.transactionIdCol) {
                                        this.transactionIdText = value;
                                    } else if (this.lastSplitCol >= 0) {
                                        for (int index1 = 0; index1 <= this.lastSplitCol; index1++) {
                                            if (col == this.splitColumns[index1] && value.length() > 0) {
                                                splitAmounts[index1] = parseAmount(value);
                                                if (splitSigns[index1] != 0) splitAmounts[index1] = splitSigns[index1] * Math.abs(splitAmounts[index1]);
                                            }
                                        }
                                    } else if (col > this.splitStartCol && value.length() > 0) {
                                        isSplitValue = true;
                                    }
                                } else if (this.sectionType.equals("Prices")) {
                                    if (col == this.dateCol) {
                                        this.dateText = value;
                                    } else if (col == this.symbolCol) {
                                        this.securityNameText = value;
                                    } else if (col == this.priceCol) {
                                        this.priceText = value;
                                    }
                                } else if (this.sectionType.equals("Security")) {
                                    if (col == this.securityNameCol) {
                                        this.symbolText = value;
                                    } else if (col == this.symbolCol) {
                                        this.securityNameText = value.toUpperCase();
                                    } else if (col == this.typeCol) {
                                        this.actionText = value;
                                    } else if (col == this.abbreviationCol) {
                                        this.abbreviationText = value;
                                    } else if (col == this.ratingCol) {
                                        this.ratingText = value;
                                    } else if (col == this.cusipCol) {
                                        this.cusipText = value;
                                    } else if (col == this.quantityCol) {
                                        this.quantityText = value;
                                    } else if (col == this.amountCol) {
                                        this.amountText = value;
                                    }
                                } else if (this.sectionType.equals("Account")) {
                                    if (col == this.payeeCol) {
                                        this.payeeText = value;
                                    } else if (col == this.typeCol) {
                                        this.actionText = value;
                                    } else if (col == this.amountCol) {
                                        this.amountText = value;
                                    } else if (col == this.memoCol) {
                                        this.memoText = value;
                                    }
                                } else if (this.sectionType.equals("Tag")) {
                                    if (col == this.payeeCol) {
                                        this.payeeText = value;
                                    } else if (col == this.memoCol) {
                                        this.memoText = value;
                                    }
                                } else if (this.sectionType.equals("Cat")) {
                                    if (col == this.payeeCol) {
                                        this.payeeText = value;
                                    } else if (col == this.typeCol) {
                                        this.actionText = value.toUpperCase();
                                    } else if (col == this.symbolCol) {
                                        this.securityNameText = value;
                                    } else if (col == this.memoCol) {
                                        this.memoText = value;
                                    }
                                }
                                // Unassigned columns after the split start come in category/memo/amount triples
                                if (isSplitValue && this.ignoredColumns != null && (this.ignoredColumns[col] == null || (!this.ignoredColumns[col].equalsIgnoreCase("ignore") && !this.ignoredColumns[col].equalsIgnoreCase("other"))))
                                {
                                    int position;
                                    // Position within a triple: with splitStartCol 4, column 5 is
                                    // a category, 6 a memo and 7 an amount. Category and memo go
                                    // into the slot the next amount will claim, and an amount is
                                    // only taken when it looks like money, such as "$-12.5".
                                    if ((position = (col - this.splitStartCol) % 3) == 1) {
                                        splitCategories[splitIndex + 1] = value;
                                    } else if (position == 2) {
                                        splitMemos[splitIndex + 1] = value;
                                    } else if (position == 0 && value.matches("^\\$?(-?|\\+?)[\\d]*\\.?\\d{0,2}$")) {
                                        splitIndex++;
                                        splitAmounts[splitIndex] = parseAmount(value);
                                    }
                                }
                            } else if (!this.sectionType.equals("Tag") || fieldCount >= 2 || fieldCount >= 3) {
                                if ((col == 0 || col == 2) && parseDate(value)) {
                                    if (!headerErrorReported) {
                                        this.logger2.reportNotice(this.lineNumber2 + ": No account header found, unable to process.\n");
                                        flushLog();
                                    }
                                    this.skippedCount++;
                                    headerErrorReported = true;
                                    break;
                                }
                                // Header text is matched lowercased while split names are cut from
                                // the original text; the date, action, description and payee
                                // columns keep the first matching header, and amounts fill up to
                                // three slots.
                                String header = value.toLowerCase();
                                if (datePattern.matcher(header).find()) {
                                    if (this.dateCol < 0) this.dateCol = col;
                                } else if (this.target.splitsEnabled && splitPattern.matcher(header).find()) {
                                    // A header "Split<-Fee>" splits into "Split" and "-Fee",
                                    // giving the name "Fee" and sign -1; gross, fee and refund
                                    // words also record that column for the net-amount check.
                                    this.splitColumns[++this.lastSplitCol] = col;
                                    String[] parts = value.split("[<>]");
                                    splitNames[this.lastSplitCol] = parts[1].replaceAll("^[+-]", "");
                                    if (parts[1].startsWith("-")) { splitSigns[this.lastSplitCol] = -1; }
                                    else if (parts[1].startsWith("+")) { splitSigns[this.lastSplitCol] = 1; }
                                    if (grossPattern.matcher(header).find()) { this.grossCol = col; }
                                    if (feePattern.matcher(header).find()) { this.feeCol = col; }
                                    if (refundPattern.matcher(header).find()) { this.refundCol = col; }
                                } else if (securityNamePattern.matcher(header).find()) {
                                    this.securityNameCol = col;
                                } else if (creditLinePattern.matcher(header).find()) {
                                    this.amountCol = col;
                                } else if (this.target.splitsEnabled && feePattern.matcher(header).find()) {
                                    this.splitColumns[++this.lastSplitCol] = col;
                                    splitNames[this.lastSplitCol] = "Transaction fee";
                                    this.feeCol = col;
                                } else if (transactionIdPattern.matcher(header).find()) {
                                    this.transactionIdCol = col;
                                } else if (actionPattern.matcher(header).find()) {
                                    if (this.actionCol < 0) this.actionCol = col;
                                } else if (symbolPattern.matcher(header).find()) {
                                    this.symbolCol = col;
                                } else if (unitsPattern.matcher(header).find()) {
                                    this.quantityCol = col;
                                } else if (pricePattern.matcher(header).find()) {
                                    this.priceCol = col;
                                } else if (memoAddOnPattern.matcher(header).find()) {
                                    this.memoAddOnCol = col;
                                } else if (creditPattern.matcher(header).find() && debitPattern.matcher(header).find()) {
                                    this.typeCol = col;
                                } else if (creditPattern.matcher(header).find() || header.indexOf("(+)") >= 0) {
                                    this.creditCol = col;
                                } else if (debitPattern.matcher(header).find() || header.indexOf("(-)") >= 0) {
                                    this.debitCol = col;
                                } else if (totalPattern.matcher(header).find()) {
                                    if (this.amountCol < 0) { this.amountCol = col; }
                                    else if (this.amountCol2 < 0) { this.amountCol2 = col; }
                                    else if (this.amountCol3 < 0) { this.amountCol3 = col; }
                                } else if (commissionPattern.matcher(header).find()) {
                                    this.commissionCol = col;
                                } else if (descriptionPattern.matcher(header).find()) {
                                    if (this.descriptionCol < 0) this.descriptionCol = col;
                                } else if (payeeMemoPattern.matcher(header).find()) {
                                    this.payeeCol = col;
                                    payeeHasMemo = true;
                                } else if (memoPattern.matcher(header).find()) {
                                    this.memoCol = col;
                                } else if (abbreviationPattern.matcher(header).find()) {
                                    this.abbreviationCol = col;
                                } else if (ratingPattern.matcher(header).find()) {
                                    this.ratingCol = col;
                                } else if (transferPattern.matcher(header).find()) {
                                    this.transferCol = col;
                                } else if (header.contains("cusip")) {
                                    this.cusipCol = col;
                                } else if (this.target.splitsEnabled && refundPattern.matcher(header).find()) {
                                    this.splitColumns[++this.lastSplitCol] = col;
                                    splitNames[this.lastSplitCol] = "Refund";
                                    this.refundCol = col;
                                } else if (this.target.splitsEnabled && grossPattern.matcher(header).find()) {
                                    this.splitColumns[++this.lastSplitCol] = col;
                                    splitNames[this.lastSplitCol] = "Gross Amount";
                                    this.grossCol = col;
                                } else if (tagPattern.matcher(header).find()) {
                                    this.tagCol = col;
                                } else if (numberPattern.matcher(header).find()) {
                                    this.numberCol = col;
                                } else if (payeePattern.matcher(header).find()) {
                                    if (this.payeeCol < 0) this.payeeCol = col;
                                } else if (originalPayeePattern.matcher(header).find()) {
                                    this.originalPayeeCol = col;
                                } else if (clearedPattern.matcher(header).find()) {
                                    this.clearedCol = col;
                                } else if (categoryPattern.matcher(header).find()) {
                                    this.categoryCol = col;
                                } else if (balancePattern.matcher(header).find()) {
                                    this.balanceCol = col;
                                } else if (header.startsWith("utotal")) {
                                    this.totalCol = col;
                                } else if (typePattern.matcher(header).find()) {
                                    this.typeCol = col;
                                } else if (header.startsWith("tax related")) {
                                    this.clearedCol = col;
                                } else if (header.startsWith("tax line")) {
                                    this.symbolCol = col;
                                } else if (header.equals("split1c")) {
                                    this.splitStartCol = col - 1;
                                }
                                // After each cell, splitStartCol is raised to the highest
                                // single-value column, so triples start after it.
                                this.splitStartCol = Math.max(this.splitStartCol, this.memoCol);
                                this.splitStartCol = Math.max(this.splitStartCol, this.memoAddOnCol);
                                this.splitStartCol = Math.max(this.splitStartCol, this.amountCol);
                                this.splitStartCol = Math.max(this.splitStartCol, this.amountCol2);
                                this.splitStartCol = Math.max(this.splitStartCol, this.amountCol3);
                                this.splitStartCol = Math.max(this.splitStartCol, this.balanceCol);
                                this.splitStartCol = Math.max(this.splitStartCol, this.clearedCol);
                                this.splitStartCol = Math.max(this.splitStartCol, this.typeCol);
                                // Header rows of ten fields or fewer get splitStartCol at their
                                // last column, so no cell can be read as a triple: with 8 fields
                                // it becomes 7.
                                if (fieldCount <= 10 && this.splitStartCol < fieldCount) {
                                    this.splitStartCol = fieldCount - 1;
                                }
                            }
                        }
                    }

                    // Type inference for a header row when no "!Type:" line opened a section; it
                    // needs at least three fields.
                    if (fieldCount >= 3 && !sectionStarted) {
                        String lowerLine = line.toLowerCase();
                        if (this.dateCol >= 0) {
                            // A date plus an amount, or both credit and debit, means an account: a
                            // forced account type from settings wins; quantity and price columns
                            // together make an investment section, which also needs an action,
                            // type or description column or the row is dropped; symbol and price
                            // without quantity make a price list.
                            if (fieldCount >= 3 && (this.amountCol >= 0 || (this.creditCol >= 0 && this.debitCol >= 0))) {
                                String forcedType;
                                if ((forcedType = this.target.settings.forcedAccountType()) != null) {
                                    this.sectionType = SectionTypes.normalize(forcedType);
                                } else if (this.quantityCol < 0 || this.priceCol < 0) {
                                    if (this.symbolCol > 0 && this.priceCol > 0) this.sectionType = "Prices";
                                } else {
                                    if (this.actionCol < 0) this.actionCol = this.typeCol;
                                    if (this.actionCol < 0) this.actionCol = this.descriptionCol;
                                    if (this.actionCol < 0) {
                                        this.sectionType = "";
                                        continue;
                                    }
                                    this.sectionType = "Invst";
                                }
                                // Still no type: the whole header line is searched, check numbers
                                // or deposit/withdraw words giving "Bank" and reference numbers
                                // "CCard"; failing those, "transaction", "type" or "name" give
                                // "Bank" and anything else "CCard".
                                if (this.sectionType.length() < 2) {
                                    Pattern checkPattern = Pattern.compile("\\b(check *#|check *no|check *num.*)\\b");
                                    Pattern referencePattern = Pattern.compile("\\b(ref *#|ref *no|ref *num.*|reference *#|reference *no|reference *num.*)\\b");
                                    Pattern depositPattern = Pattern.compile("\\b(deposit|withdraw.*)\\b");
                                    if (checkPattern.matcher(lowerLine).find() || depositPattern.matcher(lowerLine).find()) {
                                        this.sectionType = "Bank";
                                    } else if (referencePattern.matcher(lowerLine).find()) {
                                        this.sectionType = "CCard";
                                    }
                                    if (this.sectionType.length() < 2) {
                                        if (lowerLine.contains("transaction") || lowerLine.contains("type") || lowerLine.contains("name")) {
                                            this.sectionType = "Bank";
                                        } else {
                                            this.sectionType = "CCard";
                                        }
                                    }
                                }
                            }
                        } else if (this.symbolCol >= 0) {
                            // Without a date, a symbol column means a security list (the payee
                            // column standing in for the name), an amount a memorized list, and
                            // "category" or "name" in the line a category or account list; tag
                            // sections only come from "!Type:" lines.
                            this.sectionType = "Security";
                            if (this.securityNameCol < 0 && this.payeeCol >= 0) this.securityNameCol = this.payeeCol;
                        } else if (this.amountCol >= 0) {
                            this.sectionType = "Memorized";
                        } else if (lowerLine.contains("category")) {
                            this.sectionType = "Cat";
                        } else if (lowerLine.contains("name")) {
                            this.sectionType = "Account";
                        }
                        // An unknown type leaves sectionStarted false, so the next line starts
                        // again from a cleared column map.
                        if (this.sectionType.length() > 1) {
                            sectionStarted = true;
                            startSection(0);
                        } else if (!headerErrorReported) {
                            this.logger2.report(this.lineNumber2 + ": Unknown section header type\n");
                        }
                    }
                    // Validation of the first header-like row of a section; a failing check logs a
                    // notice and the row is not used.
                    if (!this.headerFound && fieldCount >= 2) {
                        if (headerErrorReported) continue;
                        headerErrorReported = true;
                        if (this.sectionType.equals("Invst")) {
                            // Investment sections need a date and at least two of quantity, amount
                            // and price; the action falls back to the type and then the
                            // description column, and with neither an action nor a memo the header
                            // is refused.
                            if (this.dateCol < 0 ||
                                (this.quantityCol >= 0 ? 1 : 0) + (this.amountCol >= 0 ? 1 : 0) + (this.priceCol >= 0 ? 1 : 0) < 2) {
                                this.logger2.reportNotice("Incomplete header for investment account.\n");
                                flushLog();
                                continue;
                            }
                            if (this.actionCol < 0 && this.typeCol >= 0) this.actionCol = this.typeCol;
                            if (this.actionCol < 0 && this.descriptionCol >= 0) this.actionCol = this.descriptionCol;
                            if (this.actionCol < 0 && this.memoCol < 0) {
                                this.logger2.reportNotice(this.lineNumber2 + ": Incomplete header for investment account.\n");
                                flushLog();
                                continue;
                            }
                            if (this.securityNameCol < 0 && this.payeeCol > 0) this.securityNameCol = this.payeeCol;
                            if (this.memoCol < 0 && this.actionCol >= 0 && this.descriptionCol >= 0) this.memoCol = this.descriptionCol;
                        }
                        // The other list types need their key columns: prices a date, symbol and
                        // price; securities a symbol and a name; account lists a name; category
                        // lists a name, taken from the category column if needed; memorized lists
                        // an amount.
                        if (this.sectionType.equals("Prices") && (this.dateCol < 0 || this.symbolCol < 0 || this.priceCol < 0)) {
                            this.logger2.reportNotice("Incomplete header for security prices.\n");
                            flushLog();
                            continue;
                        }
                        if (this.sectionType.equals("Security") && (this.symbolCol < 0 || this.securityNameCol < 0)) {
                            this.logger2.reportNotice(this.lineNumber2 + ": Incomplete header for security list.\n");
                            flushLog();
                            continue;
                        }
                        if (this.sectionType.equals("Account") && this.payeeCol < 0) {
                            this.logger2.reportNotice(this.lineNumber2 + ": Incomplete header for account list.\n");
                            flushLog();
                            continue;
                        }
                        if (this.sectionType.equals("Cat") && this.payeeCol < 0) {
                            if (this.categoryCol < 0) {
                                this.logger2.reportNotice(this.lineNumber2 + ": Incomplete header for category list.\n");
                                flushLog();
                                continue;
                            }
                            this.payeeCol = this.categoryCol;
                        }
                        if (this.sectionType.equals("Account") && this.payeeCol < 0) {
                            this.logger2.reportNotice(this.lineNumber2 + ": Incomplete header for account list.\n");
                            flushLog();
                            continue;
                        }
                        if (this.sectionType.equals("Memorized") && this.amountCol < 0) {
                            this.logger2.reportNotice(this.lineNumber2 + ": Incomplete header for memorized transactionst.\n");
                            flushLog();
                            continue;
                        }
                        // Bank-like sections need a date and an amount; without an amount column,
                        // both credit and debit columns will do, and so will a gross column with a
                        // fee or refund column, or three or more named splits, whose total then
                        // gives the amount. When an amount column exists, credit and debit columns
                        // are dropped.
                        if (this.sectionType.equals("CCard") || this.sectionType.equals("Bank") || this.sectionType.equals("Cash") || this.sectionType.equals("Oth A") || this.sectionType.equals("Oth L")) {
                            if (this.dateCol < 0) {
                                this.logger2.reportSummary(this.lineNumber2 + ": Do not have a date column.\n");
                                flushLog();
                                continue;
                            }
                            if (this.amountCol < 0) {
                                if ((this.creditCol < 0 || this.debitCol < 0) && (
                                    this.grossCol >= 0 && (this.feeCol >= 0 || this.refundCol >= 0) || this.lastSplitCol > 1))
                                {
                                    this.logger2.reportInfo("No amount column found, will calcuate net amount from gross/splits");
                                } else if (this.creditCol < 0 && this.debitCol < 0) {
                                    this.logger2.reportSummary("Do not have an amount column.\n");
                                    flushLog();
                                    continue;
                                } else if (this.creditCol < 0 || this.debitCol < 0) {
                                    this.logger2.reportSummary("Do not have both credits and debits columns.\n");
                                    flushLog();
                                    continue;
                                }
                            } else {
                                if (this.creditCol >= 0 || this.debitCol >= 0) {
                                    this.logger2.reportDetail("Have amount column plus credit and/or debit column. Just using amount.\n");
                                }
                                this.debitCol = -1;
                                this.creditCol = -1;
                            }
                        }
                        this.headerFound = true;
                        headerErrorReported = false;
                        // The payee falls back to the description column, then to the memo column
                        // when there is no memo add-on column; the chosen column loses its old
                        // role.
                        if (this.sectionType.equals("CCard") || this.sectionType.equals("Bank") || this.sectionType.equals("Memorized")) {
                            if (this.payeeCol < 0) {
                                this.payeeCol = this.descriptionCol;
                                this.descriptionCol = -1;
                                if (this.payeeCol < 0 && this.memoAddOnCol < 0) {
                                    this.payeeCol = this.memoCol;
                                    this.memoCol = -1;
                                }
                                if (this.payeeCol < 0) this.logger2.reportDetail("Warning: No Payee column found, Payee names will be 'Credit' or 'Debit'.");
                            }
                            if (this.typeCol < 0 && this.actionCol > 0) this.typeCol = this.actionCol;
                        }
                        // The memo falls back to the description column, or for credit cards to
                        // the number column.
                        if (this.memoCol < 0) {
                            if (this.descriptionCol > 0) {
                                this.memoCol = this.descriptionCol;
                                this.descriptionCol = -1;
                            } else if (this.sectionType.equals("CCard") && this.numberCol > 0) {
                                this.memoCol = this.numberCol;
                                this.numberCol = -1;
                            }
                        }
                        if (this.headerFound) {
                            // Cloned because fields is overwritten by every later row.
                            this.ignoredColumns = fields.clone();
                            String amountColumns = (this.amountCol >= 0 ? columnName(this.amountCol) : "")
                                    + (this.amountCol2 >= 0 ? " or " + columnName(this.amountCol2) : "")
                                    + (this.amountCol3 >= 0 ? " or " + columnName(this.amountCol3) : "");
                            if (this.sectionType.equals("CCard") || this.sectionType.equals("Bank") || this.sectionType.equals("Memorized") || this.sectionType.equals("Cash") || this.sectionType.equals("Oth A") || this.sectionType.equals("Oth L")) {
                                if (this.dateCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.dateCol) + " (" + fields[this.dateCol] + ") for Date\n");
                                if (this.typeCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.typeCol) + " (" + fields[this.typeCol] + ") for Type\n");
                                if (this.numberCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.numberCol) + " (" + fields[this.numberCol] + ") for Number\n");
                                if (this.payeeCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.payeeCol) + " (" + fields[this.payeeCol] + ") for Payee\n");
                                if (this.categoryCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.categoryCol) + " (" + fields[this.categoryCol] + ") for " + (this.target.formatName.equals("QB") ? "Account" : "Category") + "\n");
                                if (this.tagCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.tagCol) + " (" + fields[this.tagCol] + ") for Tag\n");
                                if (this.amountCol >= 0)
                                    this.logger2.report("    Using column " + amountColumns + " (" + fields[this.amountCol] + ") for Amount\n");
                                if (this.creditCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.creditCol) + " (" + fields[this.creditCol] + ") for Credits\n");
                                if (this.debitCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.debitCol) + " (" + fields[this.debitCol] + ") for Debits\n");
                                if (this.clearedCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.clearedCol) + " (" + fields[this.clearedCol] + ") for Cleared\n");
                                if (this.memoCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.memoCol) + " (" + fields[this.memoCol] + ") for Memo\n");
                                if (this.memoAddOnCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.memoAddOnCol) + " (" + fields[this.memoAddOnCol] + ") for Memo Add-on\n");
                                if (this.transactionIdCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.transactionIdCol) + " (" + fields[this.transactionIdCol] + ") for Transaction ID\n");
                                // With more than one named split each is listed; otherwise the log
                                // names the column where triples would begin.
                                if (this.lastSplitCol > 0) {
                                    for (int index1 = 0; index1 <= this.lastSplitCol; index1++) {
                                        this.logger2.report("    Using column " + columnName(this.splitColumns[index1]) + " (" + fields[this.splitColumns[index1]] + ") for Split " + splitNames[index1] + "\n");
                                    }
                                } else {
                                    this.logger2.report("    Using column " + columnName(this.splitStartCol + 1) + " as the start of any Splits\n");
                                }
                            } else if (this.sectionType.equals("Invst")) {
                                this.logger2.report("    Using column " + columnName(this.dateCol) + " (" + fields[this.dateCol] + ") for Date\n");
                                if (this.actionCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.actionCol) + " (" + fields[this.actionCol] + ") for Action\n");
                                if (this.securityNameCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.securityNameCol) + " (" + fields[this.securityNameCol] + ") for Security Name\n");
                                if (this.symbolCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.symbolCol) + " (" + fields[this.symbolCol] + ") for Symbol\n");
                                if (this.quantityCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.quantityCol) + " (" + fields[this.quantityCol] + ") for Quantity\n");
                                if (this.priceCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.priceCol) + " (" + fields[this.priceCol] + ") for Price\n");
                                if (this.commissionCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.commissionCol) + " (" + fields[this.commissionCol] + ") for Commission\n");
                                if (this.amountCol >= 0)
                                    this.logger2.report("    Using column " + amountColumns + " (" + fields[this.amountCol] + ") for Total\n");
                                if (this.memoCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.memoCol) + " (" + fields[this.memoCol] + ") for Memo\n");
                                if (this.memoAddOnCol >= 0)
                                    this.logger2.report("    Using column " + columnName(this.memoAddOnCol) + " (" + fields[this.memoAddOnCol] + ") for Memo Add-on\n");
                            }
                        }
                        // The header row itself is never written as data.
                        continue;
                    }
                    if (this.headerFound) {
                        if (this.sectionType.equals("CCard") || this.sectionType.equals("Bank") || this.sectionType.equals("Invst") || this.sectionType.equals("Prices") || this.sectionType.equals("Cash") || this.sectionType.equals("Oth L") || this.sectionType.equals("Oth A")) {
                            // Dated sections drop rows with a bad date or an amount that does not
                            // parse as a number (NaN). An empty amount reads as 0, so the splits
                            // can give the net amount.
                            if (!parseDate(this.dateText)) {
                                this.logger2.reportNotice(this.lineNumber2 + " SKIPPED - No transaction date found");
                                this.skippedCount++;
                                continue;
                            }
                            this.amountValue = parseAmount(this.amountText);
                            if (Double.isNaN(this.amountValue)) {
                                this.logger2.reportNotice(this.lineNumber2 + " SKIPPED - No valid amount found");
                                this.skippedCount++;
                                continue;
                            }
                        }
                        // Rows of a refused section are dropped here, after the date and amount
                        // checks have already counted their skips.
                        if (!this.accountAccepted) {
                            continue;
                        }
                        // The memo as read, before any payee prefix or add-on; investment rows use
                        // it as the description for action and security guesses.
                        String rawMemo = this.memoText.trim();
                        // For example payee "Corner Cafe" and memo "lunch" give the memo "Corner
                        // Cafe lunch"; an original payee is preferred when present.
                        if (payeeHasMemo) {
                            String payee = (this.originalPayeeText.length() > 0) ? this.originalPayeeText : this.payeeText;
                            this.memoText = payee + " " + this.memoText;
                        }
                        if (this.memoAddOnText.length() > 0) this.memoText += " " + this.memoAddOnText;
                        this.memoText = this.memoText.trim();
                        if (this.sectionType.equals("Invst")) {
                            this.quantityValue = parseQuantity(this.quantityText);
                            // A purely numeric action is treated as missing.
                            if (this.actionText.matches("^\\d+$")) this.actionText = "";
                            // Leading asterisks are removed from the description.
                            String description = rawMemo.replaceAll("^\\*+", "");
                            String lowerDescription = description.toLowerCase();
                            // Reinvestment comes from description words or an action of exactly
                            // "reinv" in any case; it turns dividends and gains into their
                            // reinvested forms.
                            boolean reinvest = (reinvestPattern.matcher(lowerDescription).find() || this.actionText.toLowerCase().equals("reinv"));
                            // An action shorter than three characters, or "other", is guessed from
                            // the description in this order: buy, sell, dividend, expense, income,
                            // journal or transfer, reinvest, cash-like words; long- and short-term
                            // gain words then override the guess. "Long term cap gain reinvest"
                            // first gives "ReinvDiv" and then "ReinvLG". With no guess the row is
                            // skipped.
                            if (this.actionText.length() < 3 || this.actionText.toLowerCase().equals("other")) {
                                this.actionText = "";
                                if (buyPattern.matcher(lowerDescription).find()) {
                                    this.actionText = "Buy";
                                } else if (sellPattern.matcher(lowerDescription).find()) {
                                    this.actionText = "Sell";
                                } else if (dividendPattern.matcher(lowerDescription).find()) {
                                    this.actionText = reinvest ? "ReinvDiv" : "Div";
                                } else if (expensePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "MiscExp";
                                } else if (incomePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "MiscInc";
                                } else if (journalPattern.matcher(lowerDescription).find() || transferWordPattern.matcher(lowerDescription).find()) {
                                    // A journal without a security is cash; otherwise out-words
                                    // are checked before in-words, so "transfer from savings to
                                    // brokerage" gives an outgoing transfer, "XOut" without a
                                    // security or "ShrsOut" with one.
                                    if (journalPattern.matcher(lowerDescription).find() && this.securityNameText.length() == 0) {
                                        this.actionText = "Cash";
                                    } else if (outPattern.matcher(lowerDescription).find() || shareOutPattern.matcher(lowerDescription).find()) {
                                        this.actionText = (this.securityNameText.length() == 0) ? "XOut" : "ShrsOut";
                                    } else if (inPattern.matcher(lowerDescription).find() || shareInPattern.matcher(lowerDescription).find()) {
                                        this.actionText = (this.securityNameText.length() == 0) ? "XIn" : "ShrsIn";
                                    } else {
                                        this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - No transfer direction found");
                                        this.skippedCount++;
                                        continue;
                                    }
                                } else if (reinvest) {
                                    this.actionText = "ReinvDiv";
                                } else if (cashPattern.matcher(lowerDescription).find() || marginPattern.matcher(lowerDescription).find() || expensePattern.matcher(lowerDescription).find() || incomePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "Cash";
                                }
                                if (longTermPattern.matcher(lowerDescription).find()) {
                                    this.actionText = reinvest ? "ReinvLG" : "CGLong";
                                } else if (shortTermPattern.matcher(lowerDescription).find()) {
                                    this.actionText = reinvest ? "ReinvSh" : "CGShort";
                                }
                                if (this.actionText.length() < 3) {
                                    this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - No investment action found");
                                    this.skippedCount++;
                                    continue;
                                }
                            }
                            // The action, read or guessed, is mapped to a QIF action name by the
                            // first matching keyword group: "Sold" becomes "Sell", and "XOut"
                            // stays "XOut" without a security but becomes "ShrsOut" when symbol or
                            // name text is present.
                            String lowerAction = this.actionText.toLowerCase();
                            boolean hasSecurity = (this.symbolText.length() > 0 || this.securityNameText.length() > 0);
                            if (buyPattern.matcher(lowerAction).find()) {
                                this.actionText = "Buy";
                            } else if (sellPattern.matcher(lowerAction).find()) {
                                this.actionText = "Sell";
                            } else if (dividendPattern.matcher(lowerAction).find()) {
                                this.actionText = reinvest ? "ReinvDiv" : "Div";
                            } else if (interestPattern.matcher(lowerAction).find()) {
                                this.actionText = reinvest ? "ReinvInt" : "IntInc";
                            } else if (outPattern.matcher(lowerAction).find() || shareOutPattern.matcher(lowerAction).find()) {
                                this.actionText = hasSecurity ? "ShrsOut" : "XOut";
                            } else if (inPattern.matcher(lowerAction).find() || shareInPattern.matcher(lowerAction).find()) {
                                this.actionText = hasSecurity ? "ShrsIn" : "XIn";
                            } else if (cashPattern.matcher(lowerAction).find()) {
                                this.actionText = "Cash";
                            } else if (marginPattern.matcher(lowerAction).find()) {
                                this.actionText = "MargInt";
                            } else if (incomePattern.matcher(lowerAction).find()) {
                                this.actionText = "MiscInc";
                            } else if (shortTermPattern.matcher(lowerAction).find()) {
                                this.actionText = "CGShort";
                            } else if (longTermPattern.matcher(lowerAction).find()) {
                                this.actionText = "CGLong";
                            } else if (expensePattern.matcher(lowerAction).find()) {
                                this.actionText = "MiscExp";
                            } else if (contributionPattern.matcher(lowerAction).find()) {
                                this.actionText = "Contrib";
                            } else if (journalPattern.matcher(lowerAction).find() || transferWordPattern.matcher(lowerAction).find()) {
                                if (outPattern.matcher(lowerDescription).find()) {
                                    this.actionText = hasSecurity ? "ShrsOut" : "XOut";
                                } else if (inPattern.matcher(lowerDescription).find()) {
                                    this.actionText = hasSecurity ? "ShrsIn" : "XIn";
                                } else if (incomePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "MiscInc";
                                } else if (expensePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "MiscExp";
                                } else if (!hasSecurity || this.securityNameText.equalsIgnoreCase("cash")) {
                                    this.actionText = "Cash";
                                } else if (this.quantityValue == 0.0D || (!hasSecurity)) {
                                    this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - No transfer direction found");
                                    this.skippedCount++;
                                    continue;
                                } else {
                                    this.actionText = (this.quantityValue < 0.0D) ? "ShrsOut" : "ShrsIn";
                                }
                            }
                            // A cash row is refined to a miscellaneous expense or income by
                            // description words.
                            if (this.actionText.equals("Cash")) {
                                if (expensePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "MiscExp";
                                } else if (incomePattern.matcher(lowerDescription).find()) {
                                    this.actionText = "MiscInc";
                                }
                            }
                            // Dividends with long- or short-term gain words become capital gain
                            // actions; a plain dividend with at least 0.001 shares and a zero
                            // amount is taken as reinvested.
                            if (this.actionText.indexOf("Div") >= 0) {
                                if (longTermPattern.matcher(lowerAction).find() || longTermPattern.matcher(lowerDescription).find()) {
                                    this.actionText = reinvest ? "ReinvLG" : "CGLong";
                                } else if (shortTermPattern.matcher(lowerAction).find() || shortTermPattern.matcher(lowerDescription).find()) {
                                    this.actionText = reinvest ? "ReinvSh" : "CGShort";
                                } else if ((!reinvest) && this.quantityValue >= 0.001D && this.amountValue == 0.0D) {
                                    this.actionText = "ReinvDiv";
                                }
                            }
                            String actionKey;
                            // A buy or sell with no security but money-market words is booked
                            // against a security named "Money Market".
                            if (((actionKey = this.actionText.toLowerCase()).indexOf("buy") == 0 || actionKey.indexOf("sell") == 0) && this.securityNameText.length() == 0
                                    && (moneyMarketPattern.matcher(lowerDescription).find() || moneyMarketPattern.matcher(lowerAction).find())) {
                                this.securityNameText = "Money Market";
                            }
                            // Amounts are kept positive, except for cash rows, where the sign
                            // carries the direction.
                            if (this.amountValue < 0.0D && !this.actionText.equals("Cash")) this.amountValue = -this.amountValue;
                            // A missing price is 1.0 for money-market rows and 0 otherwise.
                            if (this.priceText.length() > 0) { this.priceValue = parseQuantity(this.priceText); }
                            else if (moneyMarketPattern.matcher(actionKey).find() || moneyMarketPattern.matcher(lowerDescription).find()) { this.priceValue = 1.0D; }
                            else { this.priceValue = 0.0D; }
                            // Without a commission column, the commission is quantity times price
                            // minus amount when all three are present: 10 × 25.10 − 250.00 gives
                            // 1.00; results under 0.01, negatives included, become 0.
                            if (this.commissionText.length() > 0) { this.commissionValue = Math.abs(parseQuantity(this.commissionText)); }
                            else if (this.quantityValue > 0.05D && this.priceValue > 0.01D && this.amountValue > 1.0D) {
                                this.commissionValue = this.quantityValue * this.priceValue - this.amountValue;
                                if (this.commissionValue < 0.01D) this.commissionValue = 0.0D;
                            }
                            // The lowercased action must be at least three characters and found by
                            // ItemIndex.find, or the row is skipped; the found action's sign,
                            // usesCash, usesPrice and usesShares flags steer the rest of the row.
                            Action action = null;
                            if (actionKey.length() > 2) { action = ItemIndex.find(actionKey); }
                            if (action == null) {
                                this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - Invalid investment action '" + this.actionText + "'");
                                this.skippedCount++;
                                continue;
                            }
                            // For actions with a negative sign the quantity is made positive.
                            if (this.quantityValue < 0.0D && action.sign < 0) this.quantityValue = -this.quantityValue;
                            // The missing one of price, quantity and amount is derived from the
                            // other two, net of commission: amount 251, commission 1 and quantity
                            // 10 give a price of 25.
                            if (this.priceValue <= 0.0D && this.quantityValue > 0.0D && this.amountValue > 0.0D) this.priceValue = (this.amountValue - this.commissionValue) / this.quantityValue;
                            if (this.quantityValue <= 0.0D && this.priceValue > 0.0D && this.amountValue > 0.0D) this.quantityValue = (this.amountValue - this.commissionValue) / this.priceValue;
                            if (this.amountValue <= 0.0D && this.quantityValue > 0.0D && this.priceValue > 0.0D) this.amountValue = this.quantityValue * this.priceValue;

                            Security security;
                            // A ticker match in securities replaces symbolText with the listed
                            // name.
                            if (this.securityNameText.length() > 0 && (security = Security.findByTicker(this.securities, this.securityNameText)) != null) this.symbolText = security.name;
                            // Without a security column, take the security name from the description text
                            if (action.usesCash && this.symbolText.length() <= 0 && description.length() >= this.maxSymbolLength) {
                                // The start of the action's own keyword in the description is
                                // found first; dates, numbers and filler words are located too,
                                // each at -1 when absent.
                                Matcher matcher = null;
                                int actionStart = -1;
                                if (this.actionText.equalsIgnoreCase("Buy") && (matcher = buyPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if (this.actionText.equalsIgnoreCase("Sell") && (matcher = sellPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if ((this.actionText.equalsIgnoreCase("Div") || this.actionText.equalsIgnoreCase("ReinvDiv")) && (matcher = dividendPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if (this.actionText.equalsIgnoreCase("ReinvDiv") && (matcher = reinvestPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if ((this.actionText.equalsIgnoreCase("ShrsIn") || this.actionText.equalsIgnoreCase("ShrsOut")) && (matcher = transferWordPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if (this.actionText.equalsIgnoreCase("ShrsIn") && (matcher = shareInPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if (this.actionText.equalsIgnoreCase("ShrsOut") && (matcher = shareOutPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if ((this.actionText.equalsIgnoreCase("CGShort") || this.actionText.equalsIgnoreCase("ReinvSh")) && (matcher = shortTermPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                } else if ((this.actionText.equalsIgnoreCase("CGLong") || this.actionText.equalsIgnoreCase("ReinvLg")) && (matcher = longTermPattern.matcher(lowerDescription)).find()) {
                                    actionStart = matcher.start();
                                }

                                Matcher dateMatcher;
                                int dateStart = (dateMatcher = dateFormPattern.matcher(lowerDescription)).find() ? dateMatcher.start() : -1;
                                Matcher numberMatcher;
                                int numberStart = (numberMatcher = numberLikePattern.matcher(lowerDescription)).find() ? numberMatcher.start() : -1;
                                Matcher noiseMatcher;
                                int noiseStart = (noiseMatcher = noisePattern.matcher(lowerDescription)).find() ? noiseMatcher.start() : -1;

                                // When the action word opens the description, the name is what
                                // remains after removing action, reinvest, date, number and filler
                                // words, uppercased: "buy xyz growth fund 12/01/22" gives "XYZ
                                // GROWTH FUND".
                                if (actionStart == 0) {
                                    this.symbolText = matcher.replaceAll("");
                                    if (reinvestPattern.matcher(this.symbolText).find()) this.symbolText = reinvestPattern.matcher(this.symbolText).replaceAll("");
                                    if (dateFormPattern.matcher(this.symbolText).find()) this.symbolText = dateFormPattern.matcher(this.symbolText).replaceAll("");
                                    if (numberLikePattern.matcher(this.symbolText).find()) this.symbolText = numberLikePattern.matcher(this.symbolText).replaceAll("");
                                    if (noisePattern.matcher(this.symbolText).find()) this.symbolText = noisePattern.matcher(this.symbolText).replaceAll("");
                                    this.symbolText = this.symbolText.toUpperCase();
                                } else if ((actionStart < 0 || actionStart > 2) && (dateStart < 0 || dateStart > 2) && (numberStart < 0 || numberStart > 2)) {
                                    // Otherwise, if no action word, date or number starts within
                                    // the first three characters, the name is the original-case
                                    // description up to the first of them or of a filler word:
                                    // "XYZ Growth Fund Dividend 0.25" with a dividend action gives
                                    // "XYZ Growth Fund".
                                    int n = description.length();
                                    if (actionStart > 0) n = Math.min(n, actionStart);
                                    if (dateStart > 0) n = Math.min(n, dateStart);
                                    if (numberStart > 0) n = Math.min(n, numberStart);
                                    if (noiseStart > 0) n = Math.min(n, noiseStart);
                                    this.symbolText = description.substring(0, n);
                                }
                                // Colons, semicolons and parentheses are removed from the name.
                                this.symbolText = this.symbolText.replaceAll("[:;\\(\\)]", "").trim();
                            }
                            // Cash-using actions need a security: the symbol falls back to
                            // securityNameText, a securityNameText longer than maxSymbolLength is
                            // cleared, a short enough symbol then fills it, and with neither the
                            // row is skipped.
                            if (action.usesCash) {
                                if (this.symbolText.length() == 0) this.symbolText = this.securityNameText;
                                if (this.securityNameText.length() > this.maxSymbolLength) this.securityNameText = "";
                                if (this.securityNameText.length() == 0 && this.symbolText.length() <= this.maxSymbolLength) this.securityNameText = this.symbolText;
                                if (this.symbolText.length() == 0 && this.securityNameText.length() == 0) {
                                    this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - No security name found");
                                    this.skippedCount++;
                                    continue;
                                }
                            }
                            // A second lookup with the final ticker also supplies the security's
                            // id as cusipText and its notes.
                            Security knownSecurity = Security.findByTicker(this.securities, this.securityNameText);
                            if (knownSecurity != null) {
                                this.symbolText = knownSecurity.name;
                                this.cusipText = knownSecurity.id;
                                this.securityNotes = knownSecurity.notes;
                            }
                            if (this.securityNameText.equals("SWZXX")) this.symbolText = "Schwab Adv Csh Resrv Prem";
                            if (this.securityNameText.equals("SWCXX")) this.symbolText = "Schwab CA Muni Money Fund";
                            // Price-based actions are skipped without a positive share quantity.
                            if (action.usesPrice && this.quantityValue <= 0.0D) {
                                this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - No share quantity found");
                                this.skippedCount++;
                                continue;
                            }
                            this.logger2.report(this.lineNumber2 + ": " + this.currentDate.formatLong() + " " + this.actionText + " " + this.symbolText + "\n");
                            // A bracketed category such as "[Savings]" is a transfer: it becomes
                            // transferText "Savings" and the category is cleared; a bracketed
                            // transfer cell is unwrapped.
                            if ("".equals(this.transferText) && this.categoryText.startsWith("[") && this.categoryText.endsWith("]")) {
                                this.transferText = this.categoryText.substring(1, this.categoryText.length() - 1);
                                this.categoryText = "";
                            } else if (this.transferText.startsWith("[") && this.transferText.endsWith("]")) {
                                this.transferText = this.transferText.substring(1, this.transferText.length() - 1);
                            }
                            // A share action with no transfer account uses the "(Cash)" account
                            // name when the cash flag is set.
                            if (action.usesShares && "".equals(this.transferText) && this.schwabCashFlag) this.transferText = this.schwabCashAccountName;
                            this.target.writeTransaction(this.currentDate, action, this.symbolText, this.categoryText, this.transferText, this.clearedText, this.memoText, this.priceValue, this.quantityValue, this.commissionValue, this.amountValue, null);
                            // The OFX writer takes the same row with the action's OFX type.
                            ActionType ofxAction = ActionLookup.findAction(action.name);
                            if (ofxAction != null) this.target.writeInvestmentTransaction(new DateValue(this.currentDate.getMonth(), this.currentDate.getDay(), this.currentDate.getYear()), this.transactionIdText, ofxAction,
                                    this.symbolText, this.securityNameText, this.cusipText, knownSecurity != null ? this.securityNotes : null, this.payeeText, this.categoryText, this.tagText, this.memoText,
                                    this.priceValue, this.quantityValue, this.commissionValue, this.amountValue, this.transferText);
                        } else if (this.sectionType.equals("CCard") || this.sectionType.equals("Bank") || this.sectionType.equals("Memorized") || this.sectionType.equals("Cash") || this.sectionType.equals("Oth L") || this.sectionType.equals("Oth A")) {
                            // Rows whose type text contains "failed" are dropped without counting
                            // as skipped.
                            if (failedPattern.matcher(this.actionText.toLowerCase()).find()) {
                                this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " Skipping 'Failed' transaction");
                                continue;
                            }
                            // Type text with debit words becomes "Debit", then text with credit
                            // words "Credit"; the credit test runs on the already replaced text.
                            if (debitPattern.matcher(this.actionText.toLowerCase()).find()) this.actionText = "Debit";
                            if (creditPattern.matcher(this.actionText.toLowerCase()).find()) this.actionText = "Credit";
                            // A debit or "-" row whose amount has no minus gets one, with
                            // parentheses removed: "(12.00)" becomes "-12.00", and a positive
                            // amountValue is negated.
                            if ((this.actionText.equals("Debit") || this.actionText.equals("-")) && this.amountText.indexOf("-") < 0) {
                                this.amountText = "-" + this.amountText.replaceAll("(\\(|\\))", "");
                                if (this.amountValue > 0.0D) this.amountValue = -this.amountValue;
                            } else if (this.switchSign) {
                                // Otherwise the sign switch turns every amount round.
                                this.amountValue = -this.amountValue;
                                this.amountText = this.amountText.startsWith("-") ? this.amountText.substring(1) : "-" + this.amountText;
                            }
                            // Named splits: only amounts above half a cent count. A single split
                            // equal to the amount names the category instead of being written as a
                            // split; with a zero amount the split total becomes the amount, so
                            // gross 100.00 and fee -3.20 give 96.80.
                            int activeSplits = 0;
                            if (this.lastSplitCol > 0) {
                                double total = 0.0D;
                                int lastActive = 0;
                                for (int i = 0; i <= this.lastSplitCol; i++) {
                                    if (!Double.isNaN(splitAmounts[i]) && Math.abs(splitAmounts[i]) > 0.005D) {
                                        activeSplits++;
                                        lastActive = i;
                                        total += splitAmounts[i];
                                    }
                                }
                                if (activeSplits == 1 && Math.abs(splitAmounts[lastActive] - this.amountValue) < 0.005D) {
                                    if (this.categoryText.length() <= 0) this.categoryText = splitNames[lastActive];
                                    activeSplits = 0;
                                }
                                if (this.amountValue == 0.0D && activeSplits > 0) {
                                    this.amountValue = total;
                                    this.amountText = OutputWriter.formatUs2.format(this.amountValue);
                                }
                                // With splits enabled, a total that differs from the amount by
                                // more than half a cent only logs a warning.
                                if (this.target.splitsEnabled && activeSplits > 0 && Math.abs(this.amountValue - total) > 0.005D) {
                                    this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " Warning - Split amounts do not add up to total amount");
                                }
                            }
                            // Memorized rows go to writeSplit with the seven memorized values;
                            // dated rows go to writeInvestmentTransaction and then
                            // writeBankTransaction, whose last argument says splits follow.
                            if (this.sectionType.equals("Memorized")) {
                                this.logger2.report(this.lineNumber2 + ": " + this.payeeText + " --> " + this.categoryText + "  " + this.target.getCurrency() + this.amountText);
                                this.target.writeSplit(this.actionText, this.payeeText, this.categoryText, this.tagText, this.amountText, this.memoText, this.memorizedValues);
                            } else {
                                this.logger2.report(this.lineNumber2 + ": " + this.currentDate.formatLong() + " " + this.payeeText + "  " + this.target.getCurrency() + this.amountText);
                                this.target.writeInvestmentTransaction(this.currentDate, this.payeeText, this.categoryText, this.tagText, this.clearedText, this.checkNumberText, this.memoText, this.amountValue);
                                // The OFX writer holds a row with splits as pending; each split below is then written.
                                this.target.writeBankTransaction(new DateValue(this.currentDate.getMonth(), this.currentDate.getDay(), this.currentDate.getYear()), this.transactionIdText, this.actionText,
                                        this.payeeText, "", "", this.originalPayeeText, this.checkNumberText, this.memoText, this.amountValue, this.target.splitsEnabled && (activeSplits > 0 || splitIndex >= 0));
                            }
                            // Named splits are written when any are active, otherwise the
                            // triple-style splits; each goes to writeAmountLine, whose results are
                            // summed for the log, and to writePendingTransaction.
                            if (this.target.splitsEnabled) {
                                int splitsAdded = 0;
                                if (activeSplits > 0) {
                                    for (int i = 0; i <= this.lastSplitCol; i++) {
                                        if (!Double.isNaN(splitAmounts[i]) && Math.abs(splitAmounts[i]) > 0.005D) {
                                            splitsAdded += this.target.writeAmountLine(splitAmounts[i], splitNames[i], null, "");
                                            this.target.writePendingTransaction(splitAmounts[i], splitNames[i], "");
                                        }
                                    }
                                } else if (splitIndex >= 0) {
                                    for (int i = 0; i <= splitIndex; i++) {
                                        if (!Double.isNaN(splitAmounts[i])) {
                                            splitsAdded += this.target.writeAmountLine(splitAmounts[i], splitCategories[i], null, splitMemos[i]);
                                            this.target.writePendingTransaction(splitAmounts[i], splitCategories[i], splitMemos[i] == null ? "" : splitMemos[i]);
                                        }
                                    }
                                }
                                if (splitsAdded > 1) this.logger2.report("\n   .. " + "with " + splitsAdded + " splits");
                            }
                            // endRecord closes memorized and dated rows alike, after all their
                            // splits.
                            this.target.endRecord();
                            this.logger2.report("\n");
                        }
                        if (this.sectionType.equals("Prices")) {
                            // The price must parse above zero, which a NaN also fails; the raw
                            // price text is what gets written.
                            if (!((this.priceValue = parseAmount(this.priceText)) > 0.0D)) {
                                this.logger2.reportNotice(this.lineNumber2 + ": " + this.currentDate.formatLong() + " SKIPPED - Invalid security price");
                                this.skippedCount++;
                                continue;
                            }
                            this.target.writePriceRecord(this.currentDate, this.securityNameText, this.priceText);
                        }
                        if (this.sectionType.equals("Cat")) {
                            // Tax-related when the "tax related" value starts with "T", or when
                            // the tax line or the description has more than two characters.
                            boolean taxRelated = (this.clearedText.indexOf("T") == 0 || this.securityNameText.length() > 2 || this.memoText.length() > 2);
                            this.target.writeMemorizedTransaction(this.payeeText, this.actionText, taxRelated, this.securityNameText, this.memoText);
                            this.logger2.report(this.lineNumber2 + ": Created category " + this.payeeText + "\n");
                        }
                        if (this.sectionType.equals("Tag")) {
                            this.target.writeDescription(this.payeeText, this.memoText);
                            this.logger2.report(this.lineNumber2 + ": Created tag " + this.payeeText + "\n");
                        }
                        if (this.sectionType.equals("Account")) {
                            this.target.writeDetailRecord(this.payeeText, this.actionText, this.memoText, this.amountText, "");
                            this.logger2.report(this.lineNumber2 + ": Created account " + this.payeeText + "\n");
                        }
                        if (this.sectionType.equals("Security")) {
                            // The quantity, amount and rating are parsed but not passed to
                            // writeSecurityRecord.
                            if (this.quantityText.length() > 0) this.quantityValue = parseAmount(this.quantityText);
                            if (this.amountText.length() > 0) this.amountValue = parseAmount(this.amountText);
                            if (this.ratingText.length() > 0) parseInteger(this.ratingText);
                            if (this.abbreviationText.length() > 2) this.abbreviationText = "";
                            // The security-name cell goes out as the name and the uppercased
                            // symbol as the ticker, with the type cell last.
                            this.target.writeSecurityRecord(this.symbolText, this.securityNameText, this.cusipText, this.actionText);
                            this.logger2.report(this.lineNumber2 + ": Created security " + this.symbolText + "\n");
                            // Adds securities whose ticker is not yet in securities, so later
                            // investment rows in the same file can look them up.
                            if (this.securities != null) {
                                boolean known = false;
                                // Tickers are compared with equals, so case counts; a security
                                // row's ticker was uppercased when read.
                                for (Security listed : (ArrayList<Security>) this.securities) {
                                    if (listed.ticker.equals(this.securityNameText)) {
                                        known = true;
                                        break;
                                    }
                                }
                                if (!known) this.securities.add(new Security(this.symbolText, this.securityNameText, this.cusipText, this.actionText));
                            }
                        }
                    }
                    continue;
                }
                // End of input: the last section is closed, totals are logged, the target is
                // finished and its transactionCount is returned.
                finishSection();
                this.logger2.reportInfo("Total: Processed " + this.lineNumber2 + " Lines, " + this.skippedCount + " Skipped.");
                if (this.invalidDateCount > 1) this.logger2.reportNotice("Found " + this.invalidDateCount + " invalid dates.\n   Please check the Settings for US/European Dates.\n");
                this.target.finish(this.logger2);
                return new Summary(this.target.transactionCount);
            } catch (IOException exception) {
                // On a read error no section is closed and the target is not finished; the Summary
                // reports zero.
                System.out.println("IOExeception: " + exception.getMessage());
                exception.printStackTrace();
                return new Summary(0);
            }
        }
    }

    /**
     * Clears the header column map, the split columns, the preset account name, the cash flag and
     * the section type, and takes lineNumber2 and skippedCount as the section start; accountName,
     * bankSuffix, bankProfile, ignoredColumns and the run counters are left as they are.
     */
    private void resetState() {
        this.transactionIdCol = -1;
        this.securityNameCol = -1;
        this.cusipCol = -1;
        this.memoAddOnCol = -1;
        this.memoCol = -1;
        this.commissionCol = -1;
        this.amountCol3 = -1;
        this.amountCol2 = -1;
        this.amountCol = -1;
        this.priceCol = -1;
        this.quantityCol = -1;
        this.symbolCol = -1;
        this.actionCol = -1;
        this.dateCol = -1;
        this.lastSplitCol = -1;
        this.ratingCol = -1;
        this.abbreviationCol = -1;
        this.debitCol = -1;
        this.creditCol = -1;
        this.descriptionCol = -1;
        this.balanceCol = -1;
        this.transferCol = -1;
        this.tagCol = -1;
        this.categoryCol = -1;
        this.clearedCol = -1;
        this.payeeCol = -1;
        this.typeCol = -1;
        this.numberCol = -1;
        for (int i = 0; i < this.memorizedCols.length; i++)
            this.memorizedCols[i] = -1;
        for (int i = 0; i < this.splitColumns.length; i++)
            this.splitColumns[i] = -1;
        this.schwabCashFlag = false;
        this.headerFound = false;
        this.schwabAccountName = "";
        this.sectionType = "";
        // Starts at 0 and is only raised by the header scan, so triples begin at column 1 at the
        // earliest.
        this.splitStartCol = 0;
        this.startLine = this.lineNumber2;
        this.skippedAtStart = this.skippedCount;
        this.currentDate = new SimpleDate();
    }

    /**
     * Opens the target account for bank, investment and memorized sections and reports a refusal.
     * Whether the rows are written then depends on the target's startSection answer. lineOffset counts data
     * rows already read before this call, for example the header-less first row.
     */
    private void startSection(int lineOffset) {
        // Account-bearing types open an account first, and a refusal is logged with the target's
        // error message.
        if ((this.sectionType.equals("CCard") || this.sectionType
            .equals("Bank") || this.sectionType
            .equals("Invst") || this.sectionType
            .equals("Cash") || this.sectionType
            .equals("Oth A") || this.sectionType
            .equals("Oth L") || this.sectionType
            .equals("Memorized"))
            && !(this.accountAccepted = this.target.startAccount(this.sectionType, this.accountName, this.bankSuffix, null, this.bankProfile, null, this.logger2))) {
            this.logger2.reportSummary("Account not processed.\n" + ((this.target.errorMessage
                .length() > 0) ? ("   " + this.target.errorMessage + "\n") : ""));
        }

        this.accountAccepted = this.target.startSection(this.sectionType, this.logger2);
        if (this.accountAccepted) {
            String name;
            if ((name = this.target.getAccountName()) == null) name = "";
            // A section opened by a "!Type:" line has no header yet, so its start message carries
            // a line-number prefix.
            if (this.headerFound) {
                if (this.sectionType.equals("Prices")) {
                    this.logger2.report("Starting Price Data at line " + this.lineNumber2 + "\n");
                } else if (this.sectionType.equals("Cat")) {
                    this.logger2.report("Starting Category List at line " + this.lineNumber2 + "\n");
                } else if (this.sectionType.equals("Security")) {
                    this.logger2.report("Starting Security List at line " + this.lineNumber2 + "\n");
                } else if (this.sectionType.equals("Account")) {
                    this.logger2.report("Starting Account List at line " + this.lineNumber2 + "\n");
                } else {
                    this.logger2.report("Starting section " + this.sectionType + ":" + name + " at line " + this.lineNumber2 + "\n");
                }
            } else this.logger2.report(this.lineNumber2 + ": Starting section " + this.sectionType + ":" + name + " at line " + this.lineNumber2 + "\n");
            // Starting at lineNumber2 12 with lineOffset 1 sets startLine to 11, so finishSection
            // counts the row already read.
            this.startLine = this.lineNumber2 - lineOffset;
            this.skippedAtStart = this.skippedCount;
        } else {
            this.logger2.report(this.lineNumber2 + ": Section " + this.sectionType + " not processed.\n" + ((this.target.warningMessage
                .length() > 0) ? ("   " + this.target.warningMessage + "\n") : ""));
        }
    }

    private void finishSection() {
        if (this.accountAccepted && this.headerFound) {
            String name;
            if ((name = this.target.getAccountName()) == null) name = "";
            if (this.sectionType.equals("Prices")) {
                this.logger2.reportInfo("Finished Prices: " + (this.lineNumber2 - this.startLine) + " Lines, " + this.target.accountEntryCount + " prices, " + (this.skippedCount - this.skippedAtStart) + " Skipped.");
            } else if (this.sectionType.equals("Cat")) {
                this.logger2.reportInfo("Finished Categories: " + (this.lineNumber2 - this.startLine) + " Lines, " + this.target.accountEntryCount + " categories, " + (this.skippedCount - this.skippedAtStart) + " Skipped.");
            } else if (this.sectionType.equals("Tag")) {
                this.logger2.reportInfo("Finished Tags: " + (this.lineNumber2 - this.startLine) + " Lines, " + this.target.accountEntryCount + " tags, " + (this.skippedCount - this.skippedAtStart) + " Skipped.\n\n");
            } else if (this.sectionType.equals("Security")) {
                this.logger2.reportInfo("Finished Securities: " + (this.lineNumber2 - this.startLine) + " Lines, " + this.target.accountEntryCount + " securities, " + (this.skippedCount - this.skippedAtStart) + " Skipped.");
            } else if (this.sectionType.equals("Account")) {
                this.logger2.reportInfo("Finished Accounts: " + (this.lineNumber2 - this.startLine) + " Lines, " + this.target.accountEntryCount + " accounts, " + (this.skippedCount - this.skippedAtStart) + " Skipped.");
            } else if (this.sectionType.equals("Memorized")) {
                this.logger2.reportInfo("Finished Memorized Transactions " + (this.lineNumber2 - this.startLine) + " Lines, " + this.target.accountEntryCount + " Transactions, " + (this.skippedCount - this.skippedAtStart) + " Skipped.");
            } else {
                this
                    .logger2.reportInfo("Finished Account " + name + ": " + (this.lineNumber2 - this.startLine) + " Lines, " + (this.skippedCount - this.skippedAtStart) + " Skipped.");
            }
            this.logger2.reportHeader("");
            // Cleared only after a logged section, so a later "!Type:" line without a name does
            // not reuse it.
            this.accountName = null;
        }
        // The account and section are closed on the target even when nothing was logged, including
        // when called before any section opened.
        if (this.target.accountActive) {
            this.target.endAccountBase();
        }
        this.target.endSectionBase();
    }

    /**
     * Callers test the result with Double.isNaN or a greater-than-zero check to reject text that
     * is not a number.
     */
    private double parseAmount(String text) {
        return NumberParser.parseDouble(text);
    }

    /**
     * Used where an unreadable value may count as zero: quantities, prices and commissions of
     * investment rows.
     */
    private double parseQuantity(String text) {
        return NumberParser.parseDoubleOrZero(text);
    }

    // Parses a numeric date or a "Mon dd, yyyy" date into currentDate
    private boolean parseDate(String text) {
        int separatorIndex = -1;
        char[] separators = {'-', '/', '.'};
        int month = 0;
        if (text == null) return false;
        text.trim();
        // Text shorter than six characters is never a date; text longer than 13 keeps only its
        // first 12 characters.
        if (text.length() < 6) return false;
        if (text.length() > 13) text = text.substring(0, 12);
        int spaceIndex = text.indexOf(' ');
        int commaIndex = text.indexOf(',');
        String monthText;
        String yearText;
        int day;
        try {
            String dayText;
            // The "Mon dd, yyyy" form is chosen only when a space at index 3 or later is followed
            // by a comma at least two places on, as in "Mar 15, 2024" (space 3, comma 6);
            // everything else takes the numeric path.
            if (spaceIndex < 3 || commaIndex < spaceIndex + 2) {
                // A space at index 6 or later ends the date, dropping any time after it.
                if (spaceIndex >= 6) {
                    text = text.substring(0, spaceIndex);
                }
                int sep;
                // Picks the first of '-', '/' and '.' found after index 0 and uses it for both
                // separators.
                for (sep = 0; sep < 3 && (separatorIndex = text.indexOf(separators[sep])) <= 0; sep++) {}
                // A separator at index 4 means year first, as in "2024-03-15"; otherwise it must
                // be at index 1 or 2.
                if (separatorIndex != 4) {
                    if (separatorIndex <= 0 || separatorIndex > 2) return false;
                    dayText = text.substring(0, separatorIndex);
                    int secondIndex;
                    if ((secondIndex = text.indexOf(separators[sep], separatorIndex + 1)) < 0) return false;
                    // A middle part under three characters is numeric, so the first part is the
                    // month: "03/15/2024" gives month 3 and day 15 in US order; a longer middle
                    // part, such as "mar" in "15-mar-2024", is a month name and the first part
                    // stays the day.
                    if ((monthText = text.substring(separatorIndex + 1, secondIndex).toLowerCase()).length() < 3) {
                        month = parseInteger(dayText);
                        dayText = monthText;
                    }
                    yearText = text.substring(secondIndex + 1);
                } else {
                    yearText = text.substring(0, separatorIndex);
                    int secondIndex = text.indexOf(separators[sep], separatorIndex + 1);
                    month = parseInteger(monthText = text.substring(separatorIndex + 1, secondIndex));
                    dayText = text.substring(secondIndex + 1);
                }
            } else {
                monthText = text.substring(0, 3).toLowerCase();
                dayText = text.substring(spaceIndex + 1, commaIndex);
                int yearSpace;
                if ((yearSpace = (yearText = text.substring(commaIndex + 1).trim()).indexOf(' ')) >= 2) {
                    yearText = yearText.substring(0, yearSpace);
                }
            }
            // Any substring or number failure in the steps above makes the text not a date.
            day = parseInteger(dayText);
        } catch (Exception exception) {
            return false;
        }

        // Month names are matched only when the middle text is exactly three characters long.
        if (monthText != null && monthText.length() == 3) {
            if (monthText.equals("jan")) { month = 1; }
            else if (monthText.equals("feb")) { month = 2; }
            else if (monthText.equals("mar")) { month = 3; }
            else if (monthText.equals("apr")) { month = 4; }
            else if (monthText.equals("may")) { month = 5; }
            else if (monthText.equals("jun")) { month = 6; }
            else if (monthText.equals("jul")) { month = 7; }
            else if (monthText.equals("aug")) { month = 8; }
            else if (monthText.equals("sep")) { month = 9; }
            else if (monthText.equals("oct")) { month = 10; }
            else if (monthText.equals("nov")) { month = 11; }
            else if (monthText.equals("dec")) { month = 12; }
        } else if (!this.readUsDates && separatorIndex != 4) {
            // European order: day and month are swapped; year-first dates keep theirs
            int swap = day;
            day = month;
            month = swap;
        }

        int year;
        // Years below 60 are put in the 2000s and other two-digit years in the 1900s: "24" gives
        // 2024 and "75" gives 1975.
        if ((year = parseInteger(yearText)) < 60) { year += 2000; }
        else if (year < 100) { year += 1900; }

        // Out-of-range values are logged and counted in invalidDateCount; the early returns above
        // are not counted.
        if (day > 0 && day <= 31 && month > 0 && month <= 12 && year >= 1960 && year <= 2060) {
            this.currentDate = new SimpleDate(month, day, year);
            return true;
        }
        this.logger2.report(this.lineNumber2 + ": Invalid date.\n");
        this.invalidDateCount++;
        return false;
    }

    // Removes trailing commas; a line made only of commas becomes empty
    private static String stripTrailingCommas(String line) {
        // Lines of one character are returned unchanged, so a lone comma stays; "a,b,," gives
        // "a,b" and ",,," gives the empty string.
        if (line != null && line.length() > 1) {
            do {
                if (!line.substring(line.length() - 1).equals(",")) return line;
            } while (!(line = line.substring(0, line.length() - 1)).equals(","));
            line = "";
        }
        return line;
    }

    // Splits a line into fields. A negative previous count continues an unclosed quoted field;
    // a negative result means the last quoted field is still open.
    private static int splitCsvFields(String line, String[] fields, int previousCount, char separator) {
        int count = 0;
        int next = 0;
        if (previousCount < 0) {
            // Resumes the open field, the last one stored, by putting its text back behind an
            // opening quote with no line break between the parts: a partial "abc" followed by
            // def",x gives the fields "abcdef" and "x".
            count = -previousCount - 1;
            line = "\"" + fields[count] + line;
        }
        String trimmed;
        for (; line.length() > 0; line = trimmed.substring(next)) {
            boolean quoted = false;
            int length;
            // Each remainder is trimmed first, so spaces around separators vanish, and an empty
            // remainder after a trailing separator adds no field.
            if ((length = (trimmed = line.trim()).length()) == 0) return count;
            int quoteIndex;
            int end = quoteIndex = trimmed.indexOf('"');
            int start;
            int stop;
            // A leading quote starts a quoted field; a doubled quote inside it does not close it.
            if (quoteIndex == 0) {
                boolean searching = true;
                int from = start = quoteIndex + 1;
                while (searching) {
                    if ((end = trimmed.indexOf('"', from)) > 0) {
                        if (end + 1 < length && trimmed.charAt(end + 1) == '"') {
                            from = end + 2;
                            continue;
                        }
                        searching = false;
                        continue;
                    }
                    searching = false;
                }
                // Text between the closing quote and the next separator is dropped; with no
                // further separator this is the last field.
                if (end > 0) {
                    stop = end;
                    quoted = true;
                    int delimiter;
                    if ((delimiter = trimmed.indexOf(separator, end)) > 0) {
                        next = delimiter + 1;
                    } else {
                        next = -1;
                    }
                } else {
                    // No closing quote: the rest of the line is kept as the open field and -2
                    // makes the result negative.
                    stop = length;
                    next = -2;
                }
            } else {
                // A quote that is not at the start is ordinary text.
                start = 0;
                int delimiter;
                if ((delimiter = trimmed.indexOf(separator)) >= 0) {
                    stop = delimiter;
                    next = delimiter + 1;
                } else {
                    stop = length;
                    next = -1;
                }
            }
            String value = trimmed.substring(start, stop).trim();
            // Only quoted fields are unescaped: a doubled quote and \" become a quote, \t a tab
            // and \\ a backslash.
            if (quoted) {
                value = value.replace("\"\"", "\"");
                value = value.replace("\\\"", "\"");
                value = value.replace("\\t", "\t");
                value = value.replace("\\\\", "\\");
            }
            fields[count] = value;
            count++;
            if (next <= 0)
                break;
        }
        // A negative result is minus the number of fields stored, the last of them being the open
        // one.
        if (next < -1) return -count;

        return count;
    }

    private void flushLog() {
        this.logger2.reportInfo(null);
    }

    /**
     * Returns the type of the first rule in headerRules whose pattern finds a match in the
     * lowercased header; with no match the lowercased header itself is returned.
     */
    public static String mapSectionType(String header) {
        String lower = header.toLowerCase();
        for (Object item : headerRules) {
            HeaderRule rule = (HeaderRule) item;
            if (rule.pattern.matcher(lower).find()) return rule.type;
        }
        return lower;
    }
}
