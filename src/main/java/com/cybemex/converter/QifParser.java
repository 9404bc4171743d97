/*
 * Converts a QIF text stream into calls on an OutputWriter. getSplitRanges reads the input one
 * line at a time, takes each line's first character as a field code, and keeps the rest of the
 * line in instance fields until a '^' line ends the record. '!' directive lines switch the
 * section: they close the writer's current file, open a new file or account, and set the mode
 * flags. Those flags decide both how each field code is read and which writer method receives the
 * finished record. The per-record fields are cleared when the line after each '^' is read, but the
 * section state, the date and the account-list state carry over between records. parseDate turns
 * date text into a QifDate and logs and counts invalid dates; the constructor must have wrapped
 * m_ins in reader before getSplitRanges runs.
 */
package com.cybemex.converter;

import com.cybemex.io.InputSource;
import com.cybemex.io.ProgressListener;
import com.cybemex.io.TextSink;
import com.cybemex.util.QifDate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

/**
 * Converts a Quicken QIF file
 */
public final class QifParser extends Converter {

    /**
     * Numeric forms of the investment fields, worked out at the end of each investment record from
     * the text fields below.
     */
    private double amountValue;
    private double quantityValue;
    private double priceValue;
    private double commissionValue;
    /**
     * Counts readLine calls, including the final one that returns null, so at end of input it is
     * one past the last line; log messages use it as the current line number.
     */
    private int lineNumber;
    /**
     * Counts '^' record ends, plus one for a one-entry account list flushed at an AutoSwitch
     * directive.
     */
    private int recordCount;
    /**
     * Number of A lines seen in the current record; it is set to 5 after a city/state/zip line.
     */
    private int addressLineCount;
    /**
     * Null means no usable T value (or, in account sections, no L value) was seen; the
     * end-of-record code tests for null rather than for empty text.
     */
    private String amount;
    private String investmentAmount;
    private String totalAmount;
    private String tempAmount;
    /**
     * Name of the current !Type section. It is "" until the first one and is normalized to "Bank"
     * or "CCard" for bank, credit card and cash sections. It is set to "Account" after an account
     * list is written.
     */
    private String type;
    /**
     * First character of the current line; an empty line gets ' ', which matches no field branch
     * and is ignored.
     */
    private char recordType;
    private String category;
    private String categoryType;
    private String tag;
    private String quantity;
    private String price;
    private String schedule;
    private String cleared;
    private String action;
    private String symbol;
    private String commission;
    private String securityName;
    private String checkNumber;
    private String payee;
    private String name2;
    private String memo;
    private String description;
    private String tradeAmount;
    private String taxFlag;
    private QifDate date;
    /**
     * Seven address slots, replaced by a new array at the start of every record, so the array
     * handed to writeSplits is never overwritten by a later record.
     */
    private String[] addressLines;
    private BufferedReader reader;
    /**
     * Holds the result of the writer's startFile or startAccount call for the current section;
     * while it is false, records outside account lists are only counted as skipped.
     */
    private boolean sectionActive = false;//used to ignore unknown sections

    /**
     * Two decimals, no grouping: 12.5 formats as "12.50".
     */
    private static DecimalFormat amountFormat = new DecimalFormat("############0.00");
    /**
     * Four decimals: 50 formats as "50.0000".
     */
    private static DecimalFormat quantityFormat = new DecimalFormat("############0.0000");
    /**
     * Approximates bytes consumed as characters plus two per line ending, and is compared with
     * m_len for progress.
     */
    private long bytesRead = 0;

    /**
     * Name of the first account of the last auto-switch account list. Once set, it names every
     * later Invst, Bank and CCard section until a later list replaces it.
     */
    private String lastListAccount = null;


    /**
     * dateFormat is stored in m_readUsDates. When it is false, parseDate reads the first date field as the
     * day rather than the month.
     */
    public QifParser(InputSource source, String extension, boolean dateFormat) {
        // The superclass constructor runs first; m_ins, read just below, is an inherited field.
        super(source, extension);
        // Inherited flag read by parseDate to decide whether the first date field is the month.
        m_readUsDates = dateFormat;
        // InputStreamReader without a charset decodes with the platform default.
        reader = new BufferedReader(new InputStreamReader(
                new BufferedInputStream(m_ins)));
    }

    /**
     * Reads the whole QIF stream line by line and sends each record to the writer according to the
     * current !Type section. It returns a one-element array holding writer.transactionCount, also
     * when a read error ends the input early.
     */
    @Override
    public final Integer[] getSplitRanges(OutputWriter writer,
            ProgressListener progress, TextSink log) {
        // Kept in the field so parseDate can log invalid dates as well.
        m_log = log;

        // firstLine is true when the next line read starts a new record and must clear the field
        // values first.
        boolean firstLine;
        boolean categoryMode;
        boolean accountMode;
        boolean securityMode;
        boolean priceMode;
        boolean memorizedMode;
        // Despite its name, this flag only ensures the "No QIF Type found" message is logged once.
        boolean dateProblem;
        // Set by an !Option:AutoSwitch directive and never cleared afterwards; it makes account
        // sections be read as account lists.
        boolean autoSwitch;
        // True once the current record has an S or $ line, so later E and $ lines fill the current
        // split entry.
        boolean split;
        boolean classMode;
        String accountName;
        String accountTransfer;
        String accountMemo = "";
        String accountLimit = "";
        // True inside a !Type section of an unknown kind. D values then go to memo, and unwritten
        // records are not logged as invalid.
        boolean skipSection;
        // Number of account records seen since the last !Account header; 0 means the next one is
        // the first.
        int accountListMode;
        int skippedCount;
        String value;
        // Parallel split arrays indexed 0..splitCount. A record with more than 50 S lines would
        // index past the end and throw ArrayIndexOutOfBoundsException, which this method does not
        // catch.
        String[] splitCats = new String[50];
        String[] splitMemos = new String[50];
        double[] splitValues = new double[50];
        int splitCount;
        
        // date is not part of the per-record reset below. A record without a D line keeps the
        // previous record's date, and a null from parseDate persists until the next valid D line.
        date = new QifDate();
        
        firstLine = true;
        memorizedMode = false;
        categoryMode = false;
        classMode = false;
        securityMode = false;
        accountMode = false;
        priceMode = false;
        dateProblem = false;
        autoSwitch = false;
        split = false;
        accountListMode = 0;
        accountName = null;
        accountTransfer = null;
        skipSection = false;
        skippedCount = 0;
        splitCount = -1;
        // An empty type marks that no !Type directive has been seen, which the record-end check
        // reports.
        type = "";
        
        lineNumber = 0;
        recordCount = 0;

        // Every path through the try block returns, so this outer loop body runs only once.
        while (true) {
            try {
                // Reads until readLine returns null. Each line either adds to the current record,
                // changes the section, or ends the record.
                do {
                    value = reader.readLine();
                    // Incremented before the null check, so the end of input also counts as a
                    // line.
                    lineNumber++;
                    if (value == null) {
                        break;
                    }

                    // The +2 assumes a two-character line ending.
                    bytesRead += value.length() + 2;
                    // Reports every 250 lines, capped at 100. For example, 5000 of 20000 bytes
                    // gives 25. When m_len is 0, bytesRead >= m_len holds, so 100 is reported and
                    // no division by zero occurs.
                    if (lineNumber % 250 == 0) {
                        if (progress != null) {
                            progress.reportProgress(bytesRead >= m_len ? 100
                                    : (int) (bytesRead * 100 / m_len));
                        }
                    }
                    // Null and "" are kept apart here: the numeric text fields start as null,
                    // meaning "not given", while the rest start as "" so they can be compared and
                    // logged without null checks.
                    if (firstLine) {
                        quantity = null;
                        investmentAmount = null;
                        commission = null;
                        price = null;
                        totalAmount = null;
                        amount = null;
                        tradeAmount = "";
                        taxFlag = "";
                        description = "";
                        categoryType = "";
                        tag = "";
                        checkNumber = "";
                        category = "";
                        payee = "";
                        memo = "";
                        cleared = "";
                        action = "";
                        symbol = "";
                        name2 = "";
                        securityName = "";

                        // The split arrays are not cleared; splitCount -1 just marks all their
                        // entries as unused.
                        splitCount = -1;
                        firstLine = false;
                        split = false;

                        addressLines = new String[7];
                        addressLineCount = 0;
                    }

                    // Splits the line into its one-character code and the value after it. For
                    // example, "T-12.50" gives recordType 'T' and value "-12.50".
                    if (value.length() > 0) {
                        recordType = value.charAt(0);
                        value = value.substring(1);
                    }
                    else {
                        recordType = ' ';
                    }

                    
                    //Directive (Keyword)
                    if (recordType == '!') {
                        // Example: "!Type:Bank" gives value "Type:Bank", pos 4, keyword "Type",
                        // and below type "Bank". Without a colon, pos is -1 and the whole value is
                        // the keyword.
                        skipSection = false;
                        int pos;
                        String keyword = value;
                        if ((pos = value.indexOf(':')) > 0) {
                            keyword = value.substring(0, pos);
                        }

                        //if autoswitch finished and listAccount set, then process it
                        if ((accountListMode == 1)
                                && (value.indexOf("AutoSwitch") > 0)) {
                            // The result replaces sectionActive, so the writer's acceptance of the
                            // Account file governs the records that follow.
                            sectionActive = writer.startFile("Account");
                            if (sectionActive) {
                                m_log.append("Processing short account list at line " +
                                    lineNumber + "\n");
                                writer.writeTransaction(accountName, accountTransfer, accountMemo,
                                        accountLimit);
                                type = "Account";
                                m_log.append("" + lineNumber + ": " + accountName + "  "
                                        + accountTransfer + "\n");
                            }
                            recordCount++;
                            accountListMode = 0;

                        }

                        if (keyword.compareToIgnoreCase("Type") == 0) {
                            // Uses pos from the keyword split; the text after the colon, trimmed,
                            // becomes the section type.
                            type = value.substring(pos + 1).trim();

                            //a repeated security or price section continues the current file
                            if ((securityMode == true || (priceMode == true))
                                    && type.compareToIgnoreCase(writer.currentFile) == 0) {
                                continue;

                            }

                            //if section active
                            if (sectionActive) {
                                // Logs a summary of the section being closed; writer.active
                                // selects the account wording over the list wording.
                                if (writer.active) {
                                    m_log.append("Finished " + writer.accountName +
                                            ", created " + writer.lineCount
                                            + " transactions\n\n");

                                }
                                else {
                                    m_log.append("Finished " + writer.currentFile +
                                            " section, created " +
                                            writer.lineCount + " entries\n\n");
                                }
                            }
                            // The current file is ended before any new file or account is started
                            // below.
                            writer.endFile();

                            if (writer.active) {
                                writer.reset();

                            }

                            //if auto-switch, save account
                            if (autoSwitch && accountName != null) {
                                lastListAccount = accountName;
                            }

                            // Clears every list mode, so only the branch below that matches the
                            // new type sets one again.
                            securityMode = false;
                            priceMode = false;
                            categoryMode = false;
                            memorizedMode = false;
                            skipSection = false;
                            accountMode = false;
                            classMode = false;

                            if (type.compareToIgnoreCase("Invst") == 0) {
                                // Opens the account first, and the file only if the writer accepts
                                // the account; a refusal at either step leaves sectionActive
                                // false.
                                sectionActive = writer.startAccount("Invst",
                                        lastListAccount, null, null, null, m_log);
                                if (sectionActive) {
                                    sectionActive = writer.startFile("Invst");
                                    if (sectionActive) {
                                        m_log.append("Processing investment account " +
                                                writer.getAccountName() + "\n");
                                    }
                                }

                            }
                            else if (type.compareToIgnoreCase("Security") == 0) {
                                sectionActive = writer.startFile("Security");
                                if (sectionActive) {
                                    m_log.append("Processing security list\n");
                                }
                                securityMode = true;

                            }
                            else if (type.compareToIgnoreCase("Prices") == 0) {
                                sectionActive = writer.startFile("Prices");
                                if (sectionActive) {
                                    m_log.append("Processing Prices\n");
                                }
                                priceMode = true;

                            }
                            else if (type.compareToIgnoreCase("Cat") == 0) {
                                sectionActive = writer.startFile("Cat");
                                if (sectionActive)
                                    m_log.append("Processing category list\n");
                                categoryMode = true;

                            }
                            else if (type.compareToIgnoreCase("Tag") == 0) {
                                sectionActive = writer.startFile("Tag");
                                if (sectionActive)
                                    m_log.append("Processing tag list\n");
                                classMode = true;

                            }
                            else if (type.compareToIgnoreCase("Memorized") == 0) {
                                sectionActive = writer.startFile("Memorized");
                                if (sectionActive) {
                                    m_log.append("Processing memorized payees\n");
                                }
                                memorizedMode = true;
                            }
                            else if ((type.equalsIgnoreCase("Bank"))
                                    || (type.equalsIgnoreCase("CCard"))
                                    || (type.equalsIgnoreCase("Cash"))) {

                                // Treat Cash accounts as Bank accounts
                                if (type.equalsIgnoreCase("Cash")) {
                                    type = "Bank";
                                    m_log.append("Processing Cash account as Bank account\n");
                                }
                                else {
                                    type = type.equalsIgnoreCase("Bank") ? "Bank"
                                            : "CCard";
                                }

                                // Uses the name from the last auto-switch account list when there
                                // is one, otherwise name2.
                                sectionActive = writer.startAccount(type,
                                        lastListAccount != null ? lastListAccount : name2,
                                        null, null, null, m_log);
                                if (sectionActive) {
                                    sectionActive = writer.startFile(type);
                                    if (sectionActive) {
                                        m_log.append((type.equals("Bank") ? "Processing bank account "
                                                : "Processing credit card account ")
                                                + writer.getAccountName() + "\n");
                                    }
                                }

                            }
                            else {
                                // Sections of unknown type clear the writer's line count and mark
                                // skipSection; their records are counted but not written.
                                m_log.append("Ignoring type: " + type + "\n");
                                writer.lineCount = 0;
                                skipSection = true;
                            }

                            // Logs the writer's message, else its notice, else a generic text,
                            // whenever the new section was refused.
                            if (!sectionActive) {
                                m_log.append(writer.message != null ? writer.message :
                                        (writer.notice != null ? writer.notice :
                                        "Transaction not writeable"));
                            }

                        }
                        else if (keyword.compareToIgnoreCase("Account") == 0) {
                            // An !Account header ends the current file. In auto-switch mode it
                            // also drops the previous list's account so the list's first record
                            // sets it again, and it restarts the account count.
                            writer.endFile();
                            if (autoSwitch) {
                                accountTransfer = null;
                                accountName = null;
                            }
                            accountMode = true;
                            classMode = false;
                            categoryMode = false;
                            securityMode = false;
                            accountListMode = 0;

                        }
                        else if (keyword.compareToIgnoreCase("Option") == 0) {
                            writer.endFile();

                            // Only an Option value that contains AutoSwitch after its first
                            // character turns auto-switch on; any Option directive ends the
                            // current file.
                            if (value.indexOf("AutoSwitch") > 0) {
                                autoSwitch = true;
                                accountTransfer = null;
                                accountName = null;
                                classMode = false;
                                categoryMode = false;
                                securityMode = false;
                            }

                        }
                        else if (keyword.compareToIgnoreCase("Clear") == 0) {
                            writer.endFile();

                            // Unlike !Option, !Clear:AutoSwitch also leaves account mode but does
                            // not turn autoSwitch off.
                            if (value.indexOf("AutoSwitch") > 0) {
                                accountTransfer = null;
                                accountName = null;
                                classMode = false;
                                categoryMode = false;
                                securityMode = false;
                                accountMode = false;
                            }

                        }
                        else {
                            m_log.append("Unrecognized directive" + keyword + "\n");
                        }
                        // Directive lines carry no field data and never end a record.
                        continue;
                    }

                    
                    //Address
                    //ignore additional info or overflow until next transaction
                    if (recordType == 'A') {
                        
                        // format1: A123 Broadway
                        // format2: A Anytown, ST 12345
                        addressLineCount++; //format1 lines
                        // matches() requires the whole line to fit, as in "Anytown, ST 12345".
                        // split(",") gives "Anytown" and " ST 12345", and splitting the latter on
                        // spaces gives "", "ST", "12345". So slot 2 gets the city, slot 3 the
                        // state and slot 4 the zip.
                        if (value.matches("^[\\w\\s]*, \\w{2} \\d{5}")) { //format2
                            String[] data = value.split(",");
                            addressLines[2] = data[0];

                            String[] statezip = data[1].split(" ");
                            addressLines[3] = statezip[1];  //state
                            addressLines[4] = statezip[2];  //zip
                            // After this, one further A line makes the count 6 and is stored in
                            // slot 5.
                            addressLineCount = 5; //set count to skip rest of address

                        }
                        else if (value.length() > 0 && addressLineCount > 1
                                && addressLineCount <= 7) { //if part of address including name line
                            // The record's first A line (count 1) is never stored. Counts 2 and 3
                            // go to slots 0 and 1, and counts 4 to 7 go to slots 3 to 6, so slot 2
                            // is only filled by a city/state/zip line. Empty lines still advance
                            // the count.
                            addressLines[addressLineCount <= 3
                                    ? addressLineCount - 2
                                    : addressLineCount - 1] = value;
                        }
                        continue;

                    }
                    else if (recordType == 'C') {
                        cleared = value;

                    }
                    else if (recordType == 'D') {
                        // In category, account, tag and ignored sections, the D value is text and
                        // becomes memo; only other sections parse it as a date.
                        if (categoryMode || accountMode || skipSection
                                || classMode) {
                            memo = value;
                            continue;
                        }
                        // parseDate returns null for an out-of-range date, and that null makes the
                        // date-dependent writes at record end pass over the record. A value
                        // without '/' throws from parseDate, and that exception is not caught
                        // here.
                        date = parseDate(value);

                    }
                    else if (recordType == 'E') {
                        // Outside category lists, E is the memo of the most recent split; an E
                        // line before any S or $ line is ignored.
                        if (categoryMode) {
                            categoryType = "Expense";
                        }
                        else if (split) {
                            splitMemos[splitCount] = value;
                        }

                    }
                    else if (recordType == 'I') {
                        if (categoryMode) {
                            categoryType = "Income";
                        }
                        else {
                            // The zero check is textual, so "0", "0.0" and "0.00" leave price null
                            // while "0.000" is kept; "1" and "1.0" are rewritten as "1.00".
                            if (value.length() > 0 && value.compareTo("0") != 0
                                    && value.compareTo("0.0") != 0
                                    && value.compareTo("0.00") != 0) {
                                price = value;
                                if ((price.compareTo("1") == 0)
                                        || (price.compareTo("1.0") == 0)) {
                                    price = "1.00";
                                }
                            }
                        }

                    }
                    else if (recordType == 'K') {
                        // Only memorized records pass schedule to the writer, and it is not
                        // cleared between records.
                        schedule = value;

                    }
                    else if (recordType == 'L') {
                        // In account lists the L value goes to amount and is later written as the
                        // account's extra amount; elsewhere it is the category.
                        if (accountMode) {
                            amount = value;
                        }
                        else {
                            category = value;
                        }

                        if (!category.startsWith("["))//ignore account names
                        {
                            // For example, "Food/Trip" becomes category "Food" and tag "Trip", and
                            // any third part is dropped. Bracketed names such as "[Savings]", and
                            // values starting with '/', are left whole.
                            if (category.indexOf('/') > 0) {
                                // Split category/tag
                                String[] sp = category.split("/");
                                category = sp[0];
                                tag = sp[1];
                            }
                        }

                    }
                    else if (recordType == 'M') {
                        //Get memo and strip surrounding quotes
                        String memoValue = value;
                        // Quoted memos lose their outer quotes and have doubled quotes collapsed.
                        // For example, "say ""hi""" becomes say "hi".
                        if (value.startsWith("\"") && memoValue.endsWith("\"")) {
                            memo = memoValue.substring(1, memoValue.length() - 1);
                            memo = memo.replaceAll("\"\"", "\"");
                            memo = memo.replaceAll("\\\"", "\"");
                            memo = memo.replaceAll("\\t", "\t");
                        }
                        else {
                            memo = memoValue;
                        }

                        //Strip a leading minus sign
                        if (memo.startsWith("-")) {
                            // Runs after quote stripping, so "-note" and "\"-note\"" both end as
                            // "note".
                            memo = memo.substring(1);
                        }


                    }
                    else if (recordType == 'N') {
                        // In list sections N is the entry's name and goes into name2. In
                        // investment sections it is the action, and in others it is the check number.
                        if (!securityMode && !categoryMode && !accountMode
                                && !classMode) {

                            // The case-sensitive comparison relies on type being exactly "Invst".
                            if (type.equals("Invst")) {
                                action = value;
                            }
                            else {
                                checkNumber = value;
                            }
                        }
                        else {
                            name2 = value;
                            // Within an auto-switch list, only the first record's N value becomes
                            // accountName; later records use name2 alone.
                            if (accountMode && autoSwitch) {
                                if (accountListMode == 0) //set account info if new
                                {
                                    accountName = value;
                                }
                            }
                        }

                    }
                    else if (recordType == 'O') {
                        commission = value;

                    }
                    else if (recordType == 'P') {
                        payee = value;

                    }
                    else if (recordType == 'Q') {
                        //Quantity values: use only if a value found
                        if (value.length() > 0 && value.compareTo("0") != 0
                                && value.compareTo("0.0") != 0
                                && value.compareTo("0.00") != 0) {
                            quantity = value;
                        }

                    }
                    else if (recordType == 'R') {
                        if (categoryMode) {
                            description = value;
                        }

                    }
                    else if (recordType == 'S') {
                        // In security lists S is the symbol. Elsewhere each S line opens the next
                        // split entry with amount 0.0 and an empty memo, which later $ and E lines
                        // fill in.
                        if (securityMode) {
                            symbol = value;
                        }
                        else {
                            splitCount++;
                            splitCats[splitCount] = value;
                            splitValues[splitCount] = 0.0;
                            splitMemos[splitCount] = "";
                            split = true;
                        }

                    }
                    else if (recordType == 'T') {
                        if (categoryMode) {
                            taxFlag = "Tax";
                        }
                        else if (securityMode || accountMode) {
                            tradeAmount = value;
                            if (accountMode && autoSwitch) {
                                if (accountListMode == 0) //set account info if new
                                {
                                    accountTransfer = value;
                                }
                            }
                        }
                        else {
                            //Amount values: use only if a value found
                            if (value.length() > 0 && value.compareTo("0") != 0
                                    && value.compareTo("0.0") != 0
                                    && value.compareTo("0.00") != 0) {
                                amount = value;
                            }
                        }


                    }
                    else if (recordType == 'U') {
                        // Used as the amount of memorized records that have no T value.
                        totalAmount = value;

                    }
                    else if (recordType == 'Y') {
                        securityName = value;

                    }
                    else if (recordType == '$') {
                        // In investment sections, $ replaces the T amount at record end. Elsewhere
                        // a $ line before any S line opens an unnamed split with category " ".
                        if (type.compareTo("Invst") == 0) {
                            investmentAmount = value;

                        }
                        else {
                            if (!split) {
                                splitCount++;
                                splitCats[splitCount] = " ";
                                split = true;
                            }
                            splitValues[splitCount] = parseAmount(value);

                        }
                    }
                    else if (recordType == '"') {
                        if (priceMode) {
                            // Example: the line "\"ABC\",12.5,\"1/31'24\"" has lost its leading
                            // quote, so splitting on commas gives ABC", 12.5 and "1/31'24". The
                            // symbol drops its last character, and the date drops its surrounding
                            // quotes before parsing.
                            String[] priceP = value.split(",");
                            symbol = priceP[0].substring(0, priceP[0].length() - 1);
                            price = priceP[1];
                            date = parseDate(priceP[2].substring(1,
                                    priceP[2].length() - 1));

                            // Fractional prices become decimals: "12 1/2" has its space at 2 and
                            // slash at 4, giving 12 + 1/2 = "12.50"; "3/8" has no space and gives
                            // 0.375, formatted as "0.38".
                            int p1 = 0, p2, frac;
                            if ((p2 = price.indexOf('/')) > 0) {
                                frac = price.indexOf(' ');
                                if (frac <= 0) {
                                    priceValue = (double) parseInt(
                                            price.substring(p1, p2))
                                            / parseInt(price.substring(p2 + 1));
                                }
                                else {
                                    priceValue = parseInt(price.substring(p1,
                                            frac)) + (double) parseInt(
                                            price.substring(frac + 1, p2)) / parseInt(
                                            price.substring(p2 + 1));
                                }
                                price = amountFormat.format(priceValue);
                            }
                        }

                    }
                    else if (recordType == '^') {
                        // Checked at every record end, so once the input name is short enough and
                        // the writer holds more than ten entries, markFinished is called again at
                        // each further '^'.
                        if ((m_sInputName.length() <= 25) && (writer.entryCount > 10)) {
                            writer.markFinished();
                        }

                        // Reports a missing section type once, after the second record end without
                        // any !Type.
                        if (type.equals("") && recordCount > 1) {
                            if (dateProblem == false) {
                                m_log.append("" + lineNumber + ": No QIF Type found, unable to process\n");
                                dateProblem = true;
                            }
                        }

                        //Save details for transaction
                        recordCount++;
                        // Records in a section the writer refused are only counted; an account
                        // list opens its section itself. firstLine is still set below so their
                        // fields do not leak into the next record.
                        if (sectionActive == false && !accountMode) {
                            // Skipped records still reach the firstLine reset below, so their
                            // fields do not reach the next record.
                            skippedCount++;

                        }
                        else {

                            
                            //Securities
                            if (securityMode) {

                                // Security entries without a name are counted as skipped instead
                                // of being written.
                                if (name2 != null && name2.length() > 0) {
                                    writer.writeStatement(name2, symbol, null,
                                            tradeAmount);
                                    m_log.append("" + lineNumber + ": " + name2
                                            + "  " + symbol + " " + tradeAmount
                                            + "\n");

                                }
                                else {
                                    m_log.append("" + lineNumber
                                            + ": Skipping empty security\n");
                                    skippedCount++;
                                }

                            }
                            else if (categoryMode) {
                                // The tax flag is sent as a boolean that is true only when a T
                                // line was seen.
                                writer.writeCategory(name2, categoryType,
                                        taxFlag.equals("Tax"), description, memo);
                                m_log.append("" + lineNumber + ": " + name2 + "  "
                                        + categoryType + "\n");

                            }
                            else if (classMode) {
                                writer.writeMemo(name2, memo);
                                m_log.append("" + lineNumber + ": " + name2 + "\n");
                            }
                            else if (priceMode && date != null) {
                                parseAmount(price);
                                writer.writeSecurity(date, symbol, price);
                            }
                            else if (accountMode) {
                                if (amount != null) {
                                    // tempAmount is the account's L value, or "" when it had none.
                                    tempAmount = amount;
                                }
                                else {
                                    tempAmount = "";
                                }
                                // With auto-switch, records A, B and C give this sequence: A is
                                // only stored (its memo and L value saved, the count becomes 1);
                                // at B, A is written here and then B below; C is written below
                                // alone.
                                if (autoSwitch && accountListMode == 1) {
                                    m_log.append("Processing account list\n");
                                    writer.startFile("Account");
                                    parseAmount(tempAmount);
                                    writer.writeTransaction(accountName,
                                            accountTransfer, accountMemo, accountLimit);
                                    type = "Account";
                                    m_log.append("" + lineNumber + ": " +
                                            "Account" + name2 + "  "
                                            + tradeAmount + "\n");

                                }
                                // Without auto-switch, the first record after each !Account header
                                // is only logged, and each later record in the same block is
                                // written and logged.
                                if ((!autoSwitch || accountListMode > 0)
                                        && recordCount > 0) {
                                    if (accountListMode > 0) {
                                        parseAmount(tempAmount);
                                        writer.writeTransaction(name2, tradeAmount,
                                                memo, tempAmount);
                                    }
                                    m_log.append("" + lineNumber + ": " + "Account "
                                            + name2 + "  " + tradeAmount + "\n");
                                }
                                // accountListMode counts the account records in the current list.
                                // It is 0 before the first one, whose description and limit are
                                // kept with its name.
                                if (accountListMode == 0) {
                                    accountMemo = memo;
                                    accountLimit = tempAmount;
                                }
                                accountListMode++;

                            }
                            else if (type.equals("Invst") && date != null) {

                                //Set amount value
                                if (investmentAmount != null) {
                                    // A $ value takes precedence over the T amount.
                                    amount = investmentAmount;
                                }
                                if (amount != null) {
                                    amountValue = parseAmount(amount);
                                }
                                else {
                                    amountValue = 0.0;
                                }

                                if (price != null) {
                                    priceValue = parseAmount(price);
                                }
                                else {
                                    priceValue = 0.0;
                                }

                                //Commission value
                                if (commission == null) {
                                    commission = "";
                                    commissionValue = 0;
                                }
                                else {
                                    commissionValue = parseAmount(commission);
                                }

                                //Take a missing amount from a "value of" memo
                                if (amount == null
                                        && memo.toLowerCase().contains("value of")) {
                                    int pos = memo.toLowerCase().indexOf("value of");
                                    String[] vals = memo.substring(pos + 8).
                                            split(" ");
                                    for (int vi = 0; vi < vals.length; vi++) {
                                        if ((amountValue = parseAmount(vals[vi])) > 0.0) {
                                            amount = amountFormat.format(
                                                    amountValue);
                                            break;
                                        }
                                    }

                                }


                                //Work out quantity and if necessary price values
                                //if quantity not set
                                if (quantity == null) {
                                    quantityValue = 0.0;
                                    //calculate if price, amount set
                                    if (price != null && amount != null) {
                                        //remove commission
                                        quantityValue = (amountValue
                                                - commissionValue)
                                                / priceValue;
                                        quantity = quantityFormat.format(
                                                quantityValue);

                                    } //set quantity if buy, sell, reinvdiv or reinvint
                                    else if (action.indexOf("Buy") == 0
                                            || action.indexOf("Sell") == 0
                                            || action.compareTo("ReinvDiv") == 0
                                            || action.compareTo("ReinvInt") == 0) {
                                        price = "1.00";
                                        priceValue = 1.0;
                                        quantityValue = amountValue
                                                - commissionValue;
                                        quantity = quantityFormat.format(
                                                quantityValue);
                                    }

                                }
                                else {
                                    quantityValue = parseAmount(quantity);

                                }
                                //calculate price if not set, quantity and amount set
                                if (price == null) {
                                    if (quantity != null && amount != null &&
                                            (Math.abs(amountValue
                                            - commissionValue) > 0.01)) {
                                        priceValue = (amountValue
                                                - commissionValue)
                                                / quantityValue;
                                        price = quantityFormat.format(
                                                priceValue);
                                    }
                                    else {
                                        price = "";

                                    }
                                }
                                else {
                                    priceValue = parseAmount(price);

                                }
                                // From here on quantity is never null, so the log lines show ""
                                // instead of null.
                                if (quantity == null) {
                                    quantity = "";

                                }
                                //Save record

                                //Find type
                                TransactionType iType;
                                boolean skipped = true;

                                // Actions of two characters or fewer are never looked up. They
                                // stay "skipped" and are logged as SKIPPED.
                                if (action.length() > 2) {
                                    // The type found here decides the defaults below and which of
                                    // the two writes receives the record; a null result leaves the
                                    // record skipped.
                                    iType = TransactionTypes.findType(action);
                                    if (iType != null) {

                                        if (iType.keyword.compareToIgnoreCase(
                                                "Cash") == 0) {
                                            // Cash-type records without an amount get non-null
                                            // text, so they reach the first write with the
                                            // amountValue already worked out above.
                                            if (amount == null) {
                                                amount = "0.0:";
                                            }
                                        }

                                        //Add dummy Sell amount if missing
                                        if (iType.keyword.compareToIgnoreCase(
                                                "Sell") == 0) {
                                            // Sell records without an amount get "0.0" and 0.0, so
                                            // they also reach the first write.
                                            if (quantity != null) {
                                                if (amount == null) {
                                                    amount = "0.0";
                                                    amountValue = 0.0;
                                                }
                                            }
                                        }

                                        //Fix missing security name
                                        if (iType.outflow) {
                                            // Outflow types are never written with an empty
                                            // security name.
                                            if (securityName.length() <= 0) {
                                                securityName = "Unknown";
                                            }
                                        }

                                        //Default the price of transfers without a price
                                        if (iType.outflow && iType.transfer) {
                                            // Outflow transfers with no price text are written
                                            // with priceValue 1.0 and logged with price "0.0".
                                            if (price.length() <= 0) {
                                                priceValue = 1.0;
                                                price = "0.0";
                                            }
                                        }


                                        // skipped is left true only for records that reach neither
                                        // write, and those are logged as skipped. Inflow types
                                        // without an amount fall into that case.
                                        if (amount != null) {
                                            // Records with an amount are written with all computed
                                            // values and logged with the full line.
                                            skipped = false;
                                            QifDate lDate = date;
                                            String lSecurityName = securityName;
                                            String lCategory = category;
                                            Boolean lTransfer = false;
                                            String lCleared = cleared;
                                            String lMemo = memo;
                                            double lPriceValue = priceValue;
                                            double lQuantityValue = quantityValue;
                                            double lCommissionValue = commissionValue;
                                            double lAmountValue = amountValue;
                                            writer.writeInvestmentTransaction(
                                                    lDate,
                                                    iType,
                                                    lSecurityName,
                                                    lCategory,
                                                    lCleared,
                                                    lMemo,
                                                    lPriceValue,
                                                    lQuantityValue,
                                                    lCommissionValue,
                                                    lAmountValue);
                                            m_log.append(
                                                    "" + lineNumber + ": " + date.
                                                    formatLong() + "  " + action + "  "
                                                    + securityName + " " + quantity
                                                    + " @ " + price + " = " + amount
                                                    + "\n");

                                        }
                                        else if (!iType.inflow) {
                                            // Records that have no amount and are not inflows are
                                            // written with price and amount forced to zero,
                                            // keeping quantity and commission.
                                            skipped = false;
                                            QifDate lDate = date;
                                            String lSecurityName = securityName;
                                            String lCategory = category;
                                            Boolean lTransfer = false;
                                            String lCleared = cleared;
                                            String lMemo = memo;
                                            double lPriceValue = 0f;
                                            double lQuantityValue = quantityValue;
                                            double lCommissionValue = commissionValue;
                                            double lAmountValue = 0f;
                                            writer.writeInvestmentTransaction(
                                                    lDate,
                                                    iType,
                                                    lSecurityName,
                                                    lCategory,
                                                    lCleared,
                                                    lMemo,
                                                    lPriceValue,
                                                    lQuantityValue,
                                                    lCommissionValue,
                                                    lAmountValue);
                                            m_log.append(
                                                    "" + lineNumber + ": " + date.
                                                    formatLong() + "  " + action + " "
                                                    + securityName + " " + quantity
                                                    + "\n");
                                        }
                                    }
                                }

                                // Logs the skipped record with whatever fields it has; a null
                                // amount is shown as "".
                                if (skipped) {
                                    String transactionText = "" + lineNumber + ": SKIPPED - " + date.formatLong();
                                    transactionText += "  " + action + " ";
                                    transactionText += securityName + " " + quantity + " @ " + price;
                                    transactionText += " = " + (amount == null ? "" : amount) + "\n";
                                    m_log.append(transactionText);
                                    skippedCount++;
                                }

                            }
                            else if ((type.equals("Bank") || type.equals(
                                    "CCard")) && date != null) {
                                // A bank or card record without a usable T value is written with
                                // amount 0.0.
                                if (amount == null) {
                                    amountValue = 0.0;
                                }
                                else {
                                    amountValue = parseAmount(amount);
                                }

                                // Check for a check number which doesn't look valid
                                if (checkNumber.matches("[A-Za-z ]+")) {
                                    checkNumber = "";
                                }

                                // The record is sent to writeInvestment in this argument order,
                                // and it is sent before any split lines.
                                writer.writeInvestment(date, payee,
                                        category, tag, cleared,
                                        checkNumber, memo, amountValue);

                                m_log.append("" + lineNumber + ": " + date.formatLong()
                                        + "  " + checkNumber + " " + payee + " "
                                        + cleared + " " + amountValue
                                        + (writer.writeAmounts
                                        && category.length() > 0 ? " [" + category + "]"
                                        : "") + "\n");
                                // Splits of bank and card records are only written when
                                // writer.writeDates is set; splitCount is the last index, so the
                                // loop runs splitCount + 1 times.
                                if (writer.writeDates && splitCount >= 0) {
                                    for (int i = 0; i <= splitCount; i++) {
                                        writer.writePrice(splitValues[i],
                                                splitCats[i], splitMemos[i]);
                                    }

                                    m_log.append("   .. with " + splitCount
                                            + " splits\n");
                                }
                                // writeEnd follows every bank or card record, after its splits.
                                writer.writeEnd();

                            }
                            else if (memorizedMode) {

                                // Use the total amount for the payee, if no values
                                if (amount == null) {
                                    // Falls back to the U total when no T amount was given, and to
                                    // "" when neither was.
                                    amount = totalAmount;
                                }

                                // Default to an empty amount
                                if (amount == null) {
                                    amount = "";
                                }


                                // The writer's argument names differ from what is passed:
                                // schedule, payee, category, tag, amount and memo are given
                                // in that order.
                                writer.writeSplits(schedule, payee, category, tag,
                                        amount, memo, addressLines);
                                m_log.append("" + lineNumber + ": " + schedule + " " +
                                        (totalAmount == null ? "-" : totalAmount)
                                        + "  " + amount
                                        + " " + payee + (writer.writeAmounts
                                        && category.length() > 0 ? " [" + category + "]"
                                        : "") + "\n");

                                // Write the splits
                                if (splitCount >= 0) {
                                    // Unlike bank records, memorized records always write their
                                    // splits.
                                    for (int i = 0; i <= splitCount; i++) {
                                        writer.writePrice(splitValues[i], splitCats[i], splitMemos[i]);
                                    }
                                }
                                writer.writeEnd();

                            }
                            else if (!skipSection) {
                                // Records that match no section branch, or lack a required date,
                                // are logged here, except inside ignored sections.
                                m_log.append("" + lineNumber +
                                        ": Skipping invalid transaction (" + type
                                        + ")\n");

                            }
                        }

                        // Set after every '^', whether the record was written or not, so the next
                        // line clears the fields.
                        firstLine = true;
                    }

                }
                while (true);

                //Finished
                if ((m_sInputName.length() <= 25) && (writer.entryCount > 10)) {
                    writer.markFinished();
                }
                if (type.equals("") && recordCount > 1) {
                    if (dateProblem == false) {
                        m_log.append("" + lineNumber + ": No QIF Type found, unable to process\n");
                        dateProblem = true;
                    }
                }
                // Ends the last open file before the totals are logged and the writer is finished.
                writer.endFile();
                m_log.append("Total: Processed " + lineNumber + " Lines, "
                        + recordCount + " Records, " + skippedCount + " Skipped.\n\n");
                // A single invalid date does not trigger the date-format hint; two or more do.
                if (m_invalidDateCount > 1) {
                    m_log.append("** Found " + m_invalidDateCount
                            + " invalid dates.\n   Please check the Settings for US/European Dates.\n\n");
                }
                writer.finish(m_log);

                // The array holds only the writer's transaction count.
                return new Integer[]{Integer.valueOf(writer.transactionCount)};

            }
            catch (IOException ex) {
                // A read error is printed to standard output rather than to m_log. On this path
                // endFile and finish are not called before returning the count.
                System.out.println("IOExeception: " + ex.getMessage());
                ex.printStackTrace();
                return new Integer[]{Integer.valueOf(writer.transactionCount)};
            }
        }
    }

    /**
     * Parses a QIF date as either MM/DD'YY or MM/DD/YY, swapping day and month when m_readUsDates is
     * false. Returns null and increments count when the result lies outside months 1-12, days 1-31
     * or years 1960-2060. A string without a slash throws StringIndexOutOfBoundsException from the
     * first substring.
     */
    private QifDate parseDate(String date) {

        int year;
        int month;
        int day;
        int slash;
        int pos;

        // A string without '/' gives -1 here, and substring(0, -1) throws.
        slash = date.indexOf('/');
        month = parseInt(date.substring(0, slash));

        //New year format type MM/DD'YY
        if ((pos = date.indexOf("'")) > 0) {
            //year after the ' is counted from 2000
            year = parseInt(date.substring(pos + 1)) + 2000;
            // A four-digit year after the apostrophe, as in "1/31'2024", first becomes 4024 and is
            // brought back to 2024.
            if (year > 4000) // Full year given
            {
                year -= 2000;
            }
        }
        else {
            //fall back to MM/DD/YY format 
            pos = date.indexOf("/", slash + 1);
            year = parseInt(date.substring(pos + 1));
            if (year < 100) // Not specified in full
            {
                year += 1900; // Add the century
            }
            if (year < 1960) {
                year += 100; // Move to the 2000s

            }
        }

        // The day lies between the first slash and either the apostrophe or the second slash.
        day = parseInt(date.substring(slash + 1, pos));

        // m_readUsDates is the dateFormat flag from the constructor. When it is false, the first field is
        // read as the day and the second as the month.
        if (m_readUsDates == false) {
            // For example, "31/01/24" read with the flag false gives month 31 and day 1, which are
            // swapped to January 31, 2024.
            int remember = month;
            month = day;
            day = remember;
        }

        // Check validity
        if ((day <= 0) || (day > 31) || (month <= 0) || (month > 12)
                || year < 1960 || year > 2060) {
            // The log line uses the line number of the line being read, and the count is reported
            // once at the end of getSplitRanges.
            m_log.append("" + lineNumber + ": Invalid date.\n");
            m_invalidDateCount++;
            return null;
        }

        // QifDate is built with month first, after the US/European swap above.
        return new QifDate(month, day, year);

    }
}
