/*
 * Holds the shared state, counters and number formats of a statement writer, and gives every
 * record hook a default that writes nothing, so a subclass overrides only the records its format
 * supports. A caller opens an account with startAccount and a section with startSection, sends
 * records through the hooks, closes with endSectionBase and endAccountBase, and calls finish last.
 * The flags accountActive, sectionActive and disabled are what overriding writers test before
 * emitting anything.
 */
package com.cybemex.qif;

import com.cybemex.files.ProfileSettings;
import com.cybemex.statement.Action;
import com.cybemex.statement.files.SectionTypes;
import com.cybemex.util.DateValue;
import com.cybemex.util.Keywords;
import com.cybemex.util.MessageSink;
import com.cybemex.util.SimpleDate;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseWriter {

    /**
     * Supplied by the subclass; finish flushes and closes it, then sets it to null.
     */
    protected BufferedOutputStream output;
    public String formatName;
    protected String accountName, defaultAccount;
    protected String fallbackAccount;
    /**
     * Built from the upper-cased format name; startAccount passes currency code, account type and
     * field values into it, and getCurrency reads its symbol.
     */
    public ProfileSettings settings;
    protected String currentSection = null;
    public boolean accountActive = false;
    protected boolean sectionActive = false, disabled = false, singleAccount;
    /**
     * When useCustomSymbols is true, startAccount does not pass the amount type to settings; once
     * onlyOneAccount is set, every later startAccount is refused.
     */
    private boolean useCustomSymbols, firstAccount, onlyOneAccount = false;
    
    public String errorMessage = "", warningMessage = "";

    /**
     * entryCount and transactionCount cover the whole output and are not reset here, while
     * accountEntryCount is reset by each startSection.
     */
    public int entryCount, transactionCount;
    public int accountEntryCount;
    protected int negativeCount, positiveCount;

    /**
     * None of these formats groups digits, and each keeps at least one integer digit; the
     * Locale.US ones always use a dot as decimal separator, the plain ones follow the default
     * locale. Examples: dollarFormat writes 1234.5 as 1234.50, quantityFormat writes 2 as 2.0 and
     * 1.23456 as 1.2346, and priceFormat keeps up to six decimals.
     */
    protected static DecimalFormat dollarFormat = new DecimalFormat("############0.00", new DecimalFormatSymbols(Locale.US));
    static DecimalFormat plainFormat = new DecimalFormat("############0.00");
    protected static DecimalFormat quantityFormat = new DecimalFormat("############0.0###", new DecimalFormatSymbols(Locale.US));
    static DecimalFormat plainQuantityFormat = new DecimalFormat("############0.0###");
    static DecimalFormat priceFormat = new DecimalFormat("############0.0#####", new DecimalFormatSymbols(Locale.US));
    static DecimalFormat plainPriceFormat = new DecimalFormat("############0.0#####");

    static {
        new DecimalFormat("##00");
        new DecimalFormat("0000");
        new DecimalFormat("#######,###,##0.00", new DecimalFormatSymbols(Locale.US));
        new DecimalFormat("#######,###,##0.0###", new DecimalFormatSymbols(Locale.US));
        new DecimalFormat("#######,###,##0.0#####", new DecimalFormatSymbols(Locale.US));
    }

    protected boolean allowDates = true, allowMemo = false, writeUsDates = true;
    /** Whether the reader passes split lines on; a writer that can write them turns this on. */
    public boolean splitsEnabled;
    /**
     * Word boundaries on both sides mean only whole words in the output path match.
     */
    private Pattern validatorPattern = Pattern.compile("\\b" + Keywords.toRegex(Keywords.skipWords) + "\\b");

    /**
     * hasBalance becomes singleAccount and allowMemo becomes useCustomSymbols; the path is only
     * tested against validatorPattern, and the stream comes from the subclass.
     */
    public BaseWriter(String filePath, String theFormatName, boolean allowDates, boolean hasBalance, boolean allowMemo) {
        this.firstAccount = true;
        this.singleAccount = hasBalance;
        this.useCustomSymbols = allowMemo;
        formatName = theFormatName.toUpperCase();
        settings = new ProfileSettings(formatName);
        transactionCount = 0;
        accountEntryCount = 0;
        entryCount = 0;
        Matcher m = validatorPattern.matcher(filePath);
        if (m.find()) {
            // a matching output path disables all writing
            this.disabled = true;
        }
    }

    /**
     * The result is also stored in accountActive, which the record writers test; when it is false,
     * errorMessage gives the reason.
     */
    public boolean startAccount(String accountType, String accountName, String amountType, String currencyPrefix, String currencySuffix, String currencyCode, MessageSink logger) {
        errorMessage = "";
        // An empty or null name falls through in order to defaultAccount, fallbackAccount and then
        // a fixed text; for example, a name of "" with defaultAccount null and fallbackAccount
        // "Savings" gives "Savings".
        if (accountName == null || accountName.length() <= 0) {
            accountName = defaultAccount;
        }
        if (accountName == null || accountName.length() <= 0) {
            accountName = fallbackAccount;
        }
        if (accountName == null || accountName.length() <= 0) {
            accountName = "Unamed Account";
        }
        this.accountName = accountName;
        SectionTypes.normalize(accountType);
        logger.reportWarning("Starting account "+accountName+" ("+accountType+").\n");
        // Only a code of exactly three characters is used, so "USD" is passed on while "US" is
        // ignored.
        if (currencyCode != null && currencyCode.length() == 3) {
            settings.setCurrencyCode(currencyCode);
        }
        if (!useCustomSymbols && amountType != null && amountType.length() > 0) {
            settings.setAccountType(amountType);
        }
        if (currencyPrefix != null && currencyPrefix.length() > 0) {
            settings.setField(currencyPrefix);
        }
        if (currencySuffix != null && currencySuffix.length() > 0) {
            settings.setMarketPriceField(currencySuffix);
        }
        // onlyOneAccount is only ever latched by endAccountBase, and nothing here clears it.
        if (onlyOneAccount) {
            errorMessage = "Only one account can be processed.\nNo more transactions will be written.";
            accountActive = false;
        } else {
            accountActive = true;
        }
        return accountActive;
    }

    /**
     * Clearing defaultAccount as well means a later account without a name skips it and resolves
     * to fallbackAccount.
     */
    public void endAccountBase() {
        this.accountName = null;
        this.defaultAccount = null;
        this.accountActive = false;
        if (!this.firstAccount) {
            this.onlyOneAccount = true;
        }
    }

    /**
     * Resets the per-section counters and marks the section open; it always returns true, so any
     * refusal must come from an override.
     */
    public boolean startSection(String originalSectionName, MessageSink logger) {
        warningMessage = "";
        currentSection = SectionTypes.normalize(originalSectionName);
        negativeCount = 0;
        positiveCount = 0;
        accountEntryCount = 0;
        sectionActive = true;
        return true;
    }

    public void endSectionBase() {
        currentSection = null;
        sectionActive = false;
    }

    /**
     * The base versions ignore accountActive and disabled, since they emit nothing.
     */
    public void writeDetailRecord(String recordName, String recordType, String fieldText, String fieldDescription, String recordDetail) {
    }
    public void writeTransaction(SimpleDate date, Action tran, String security, String category, 
                                 String transferAccount, String clearedStatus, String number, double price,
                                 double quantity, double commissionFee, double selectedValue, String payee) {
    }
    public void writeSplit(String type, String payee, String category, String subCategory, String amount, String memo, String[] categories) {
    }
    public void writeInvestmentTransaction(SimpleDate date, String payee, String category, String theClass, String clearedStatus, String action, String memo, double value) {
    }
    /**
     * Returns 1, the value QifWriter also returns when it skips the line.
     */
    public int writeAmountLine(double amount, String fieldDescriptions, String expenseCategory, String memo) {
        return 1;
    }
    public void writeDescription(String recordName, String recordDescription) {
    }
    public void writeMemorizedTransaction(String payee, String typeOfTransaction, boolean isAmountTransaction, String category, String memo) {
    }
    public void writePriceRecord(SimpleDate date, String stockSymbol, String price) {
    }
    public void writeSecurityRecord(String recordName, String stockSymbol, String goal, String securityType) {
    }
    public void endRecord() {
    }
    /** OFX hooks: a bank or card row (held while pending), one split of the held row, an investment row. */
    public void writeBankTransaction(DateValue date, String transactionId, String type, String payee, String accountNumber, String routingNumber,
                                     String originalPayee, String checkNumber, String memo, double amount, boolean pending) {
    }
    public int writePendingTransaction(double amount, String payee, String memo) {
        return 0;
    }
    public void writeInvestmentTransaction(DateValue date, String transactionId, ActionType action, String securityName, String ticker, String cusip,
                                           String securityType, String payee, String category, String className, String memo,
                                           double price, double quantity, double commission, double total, String account) {
    }

    public void writeHeaders(String[] headers) {
    }

    public final void disable() {
        disabled = true;
    }

    /**
     * An IOException from flush or close is dropped here, so a subclass that must report it
     * flushes first, as QifWriter does; with transactionCount at 0 only the invalid-output summary
     * is sent.
     */
    public void finish(MessageSink l) {
        if (l != null) {
            if (transactionCount == 0) {
                l.reportSummary("No transactions written.  Output file will not be valid.");
            } else {
                l.reportWarning("  "+entryCount + " entries, with ");
                l.reportDebug(transactionCount + " transactions were processed.\n");
            }
            l.reset();
        }
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (IOException ex) {
            }
            // Set to null so that a second finish does not touch the closed stream.
            output = null;
        }
    }

    public final String getAccountName() {
        return this.accountName;
    }
    public final String getCurrency() {
        if (settings != null) {
            return settings.getCurrencySymbol();
        }
        return "$";
    }
    
}
