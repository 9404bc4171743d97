/*
 * Writes QIF text to a buffered stream: sections become "!Type:" headers, accounts can get
 * "!Account" blocks, and each record is a run of one-letter field lines ended by "^". Every record
 * method first checks accountActive or sectionActive from BaseWriter together with disabled, and
 * all bytes go through write, which stops output at the first IOException. finish flushes before
 * the base class closes the stream so that error can still be reported. The AutoSwitch flags track
 * whether an Account section turned the option on and whether an account header repeated it.
 */
package com.cybemex.qif;

import com.cybemex.statement.Action;
import com.cybemex.statement.files.SectionTypes;
import com.cybemex.util.MessageSink;
import com.cybemex.util.SimpleDate;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Allows for the creation of a QIF file
 */
public final class QifWriter extends BaseWriter {
    
    /**
     * autoSwitchSet turns true once an Account section opens; autoSwitchWritten limits the option
     * line written by startAccount to one per Account section and is cleared when that section
     * ends.
     */
    private boolean writeAccountHeaders = false;
    private boolean autoSwitchSet = false;
    private boolean autoSwitchWritten = false;
    private boolean useAccountName = false;
    /**
     * Holds the message of the first IOException from write or from the flush in finish; finish
     * reports it and then leaves out the import hint.
     */
    private String writeError = null;

    /**
     * Only filePath reaches the base class. That path alone decides whether writing is disabled.
     * The writeAccountHeaders flag turns on per-account "!Account" headers, and is separate from
     * the base class's own single-account rule.
     */
    public QifWriter(String filePath, OutputStream out, boolean writeUsDates, boolean writeAccountHeaders, boolean fullRecords, String selectedAccount, String accountType, String fallbackAccount, boolean ratesOnly, boolean debugOption) {
        super(filePath, "QIF", true, false, false);
        this.writeUsDates = writeUsDates;
        // The first name startAccount falls back on, and, because the constructor sets
        // useAccountName, the preferred name in account headers.
        this.defaultAccount = selectedAccount; 

        // The account type chosen for the output decides the section type of input without one. A
        // type of two characters or fewer is ignored, so the type is then found from the data.
        if (accountType != null && accountType.length() > 2) {
            settings.setAccountType(accountType);
        }
        this.fallbackAccount = fallbackAccount;
        this.output = new BufferedOutputStream(out);
        this.writeAccountHeaders = writeAccountHeaders;
        splitsEnabled = true;
        useAccountName = true;
    }
    
    @Override
    public final boolean startAccount(String accountType, String originalAccountName, String amountType, String currencyPrefix, String currencySuffix, String currencyCode, MessageSink logger) {
        
        boolean allowBasicAccount = true;
        // Header lines appear only when the base class accepts the account, header writing is on
        // and the type matches one of five QIF account types; other types still open the account
        // but get no header. The T line writes the type text as passed, not normalized.
        if ((allowBasicAccount = super.startAccount(accountType, originalAccountName, amountType, currencyPrefix, currencySuffix, currencyCode, logger))) {
            if (writeAccountHeaders) {
                if (SectionTypes.matches("CCard", accountType) || SectionTypes.matches("Bank", accountType) || SectionTypes.matches("Invst", accountType) || SectionTypes.matches("Oth A", accountType) || SectionTypes.matches("Oth L", accountType)) {
                    if (autoSwitchSet) {
                        if (!autoSwitchWritten) {
                            write("!Option:AutoSwitch\n");
                        }
                        autoSwitchWritten = true;
                    }
                    write("!Account\n");
                    // A non-empty defaultAccount wins, so every header can carry the selected
                    // account even when the input named the account differently.
                    String accountNameValue = (useAccountName && defaultAccount != null && defaultAccount.length() > 0) ? defaultAccount : accountName;
                    write("N"+accountNameValue+"\n");
                    write("T"+accountType+"\n");
                    write("^\n");
                    entryCount++;
                }
            }
        }
        return allowBasicAccount;
    }

    @Override
    public final void endAccountBase() {
        super.endAccountBase();
    }

    @Override
    public final boolean startSection(String originalSectionName, MessageSink logger) {
        boolean allowBasicSection = true;
        
        if ((allowBasicSection =  super.startSection(originalSectionName, logger))) {
            // An Account section turns AutoSwitch on; Prices and Security get no header here
            // because writePriceRecord and writeSecurityRecord write their own "!Type:" line
            // before each record; any other name becomes "!Type:" followed by the normalized name.
            String sectionName = SectionTypes.normalize(originalSectionName);

            if (sectionName.equals("Account")) {
                write("!Option:AutoSwitch\n!Account\n");
                autoSwitchSet = true;
            } else if (!sectionName.equals("Prices") && !sectionName.equals("Security")) {
                write("!Type:"+sectionName+"\n");
            }
        }
        return allowBasicSection;
    }

    @Override
    public final void endSectionBase() {
        // This must run before super.endSectionBase, which clears currentSection; closing an
        // Account section writes "!Clear:AutoSwitch" and lets the next account header write the
        // option again.
        if (currentSection != null && currentSection.equalsIgnoreCase("Account")) {
            if (autoSwitchSet) {
                write("!Clear:AutoSwitch\n");
                autoSwitchWritten = false;
            }
        }
        super.endSectionBase();
    }
        
    @Override
    public final void writeTransaction(SimpleDate date, Action tran, String security, String category, String transferAccount, String clearedStatus, String number, 
                                       double price, double quantity, double commissionFee, double value, String payee) {
        // With no open account or with writing disabled, the record is dropped and no counter
        // changes.
        if (this.accountActive && !disabled) {
            // The category "Transfer" is written as "TransferX".
            if ("Transfer".equalsIgnoreCase(category)) {
                category = "TransferX";
            }
            writeDate(date);
            String typeOfTransaction = tran.name;
            // A Buy is always written with a non-negative amount, so -150.00 becomes 150.00.
            if (typeOfTransaction.equals("Buy") && (value < 0.0)) {
                value = -(value);
            }
            // A MiscExp or MiscInc with an empty security becomes Cash, with the sign set by the
            // action: MiscExp of 25.00 or -25.00 gives -25.00, while MiscInc gives 25.00. security
            // and clearedStatus must not be null in this method.
            if((typeOfTransaction.equals("MiscExp") || typeOfTransaction.equals("MiscInc")) && (security.length()==0)) {
                value = Math.abs(value)*(typeOfTransaction.equals("MiscExp") ? -1 : 1);
                typeOfTransaction = "Cash";
            } else if (typeOfTransaction.equals("StkSplit")) {
                // A split quantity of 2 is written as Q20.0.
                quantity = quantity * 10;
            }
            // With a transfer account and an action that uses a category, the action gets an X
            // suffix, so Buy becomes BuyX, and the L line below writes the account in brackets
            // instead of the category.
            if (transferAccount != null && transferAccount.length() > 0 && tran.usesCategory) {
                typeOfTransaction = typeOfTransaction + "X";
            }
            write("N"+typeOfTransaction+"\n");

            if (payee != null && payee.length() > 0) {
                writeField("P", payee, false);
            }
            if (clearedStatus.length() > 0) {
                write("C"+clearedStatus+"\n"); 
            }            
            if (security.length() > 0) {
                write("Y"+security+"\n");
            }
            // Small values write no line: a price under 0.01, a quantity under 0.001 or a
            // commission of 0.1 or less, so a commission of 0.05 is left out.
            if (price >= 0.01) {
                write("I"+priceFormat.format(price) + "\n");
            }
            if (quantity >= 0.001) {
                write("Q"+quantityFormat.format(quantity)+"\n");
            }
            write("U"+dollarFormat.format(value)+"\n");
            write("T"+dollarFormat.format(value)+"\n");

            if (commissionFee > 0.1) {
                write("O"+dollarFormat.format(commissionFee)+"\n");
            }
            if (number != null && number.trim().length() > 0) {
                writeField("M", number.trim(), false);
            }
            if (transferAccount != null && transferAccount.length() > 0) {
                writeField("L", "[" + transferAccount + "]", false);
            } else if (category != null && category.length() > 0) {
                writeField("L", category, false);
            }
            write("$"+dollarFormat.format(value)+"\n");
            write("^\n");
            entryCount++;
            accountEntryCount++;
            transactionCount++;
        }
    }

    @Override
    public final void writeSplit(String type, String payee, String category, String subCategory, 
                                 String amount, String memo, String[] categorySets) {
        // Gated by sectionActive, unlike writeTransaction; category Food with subCategory Dining
        // is written as "Food/Dining", and no "^" terminator is written.
        if (this.sectionActive && !disabled) {
            if (subCategory != null && subCategory.length() > 0) {
                category = category + "/" + subCategory;
            }
            write("K"+type+"\n");
            // Only the literal text "null" leaves out the T line; a null reference here would
            // throw.
            if (amount.compareTo("null") != 0) {
                write("T"+amount+"\n");
            }
            writeField("P", payee, false);
            writeField("M", memo, false);
            writeField("L", category, false);
            entryCount++;
            accountEntryCount++;
            transactionCount++;
        }
    }

    @Override
    public final void writeInvestmentTransaction(SimpleDate date, String payee, String category, String subCategory, String clearedStatus, String action, String memo, double value) {
        if (this.accountActive && !disabled) {
            if (subCategory != null && subCategory.length() > 0) {
                category = category + "/" + subCategory;
            }
            writeDate(date);
            writeField("C", clearedStatus, false);
            write("T"+dollarFormat.format(value)+"\n");
            // An empty action still writes an N line holding a single space, since writeField
            // would drop empty text.
            if (action.length() == 0) {
                write("N \n");                
            } else {
                writeField("N", action, false);
            }
            writeField("P", payee, false);
            writeField("L", category, false);
            writeField("M", memo, false);
            if (value < 0.0) {
                negativeCount++;
            } else {
                positiveCount++;
            }
            entryCount++;
            accountEntryCount++;
            transactionCount++;
        }
    }
    
    @Override
    public final int writeAmountLine(double amount, String fieldDescriptions, String category, String memo) {
        if (this.accountActive && !disabled) {
            // The S line is written even when blank; the method returns 0 after writing and 1 when
            // the account is closed or writing is disabled.
            writeField("S", fieldDescriptions, true);
            if (memo != null && memo.length() > 0) {
                writeField("E", memo, false);
            }
            write("$"+dollarFormat.format(amount)+"\n");
            return 0;
        }
        return 1;
    }

    @Override
    public final void writePriceRecord(SimpleDate date, String security, String price) {
        if (this.sectionActive && !disabled) {
            // Each price record carries its own "!Type:Prices" header; the line holds the quoted
            // security, the price text as given and the quoted date from SimpleDate formatted with
            // writeUsDates.
            write("!Type:Prices\n");
            write("\""+security+"\","+price+",\""+date.formatDate(this.writeUsDates)+"\"\n");
            write("^\n");
            entryCount++;
            accountEntryCount++;
        }
    }

    @Override
    public final void writeMemorizedTransaction(String payee, String typeOfTransaction, boolean isAmountTransaction, String category, String memo) {
        if (this.sectionActive && !disabled) {
            writeField("N", payee, false);
            if (typeOfTransaction.indexOf("I") == 0) {
                write("I\n");
            } else if (typeOfTransaction.indexOf("E") == 0) {
                write("E\n");
            }
            if (isAmountTransaction) {
                write("T\n");
            }
            writeField("R", category, false);
            writeField("D", memo, false);
            write("^\n");
            entryCount++;
            accountEntryCount++;
        }
    }
    
    @Override
    public final void writeDetailRecord(String recordName, String recordType, String fieldText, String fieldDescription, String recordDetail) {
        if (this.sectionActive && !disabled) {
            writeField("N", recordName, false);
            writeField("T", recordType, false);
            writeField("L", fieldText, false);
            writeField("D", fieldDescription, false);
            write("^\n");
            entryCount++;
            accountEntryCount++;
        }
    }

    @Override
    public final void writeDescription(String recordName, String recordDescription) {
        if (this.sectionActive && !disabled) {
            writeField("N", recordName, false);
            writeField("D", recordDescription, false);
            write("^\n");
            entryCount++;
            accountEntryCount++;
        }
    }
    
    @Override
    public final void writeSecurityRecord(String recordName, String stockSymbol, String unused, String securityType) {
        if (this.sectionActive && !disabled) {
            // Like prices, each security record repeats its own "!Type:Security" header.
            write("!Type:Security\n");
            writeField("N", recordName, false);
            writeField("S", stockSymbol, false);
            writeField("T", securityType, false);
            write("^\n");
            entryCount++;
            accountEntryCount++;
        }
    }
    
    @Override
    public final void endRecord() {
        if (this.sectionActive) {
            write("^\n");
        }
    }
    
    @Override
    public final void finish(MessageSink l) {
        // Flushed here so that an error writing the buffered output is reported.
        try {
            // The flush happens here because super.finish flushes again but drops any IOException
            // while closing.
            if (output != null) output.flush();
        } catch (IOException e) {
            writeError = e.getMessage();
        }
        if (l != null && writeError != null) {
            l.reportSummary("ERROR writing the output file: " + writeError + "\n");
        }
        super.finish(l);
        if (l != null) {
            // The import hint appears only when transactions were written and no write failed.
            if (transactionCount > 0 && writeError == null) { 
                l.reportDebug("To import QIF files into Quicken, be sure to follow the procedure under Help.\n");
            }
        }
    }
    
    private void writeDate(SimpleDate theDate) {
        write("D"+theDate.formatDate(this.writeUsDates)+"\n");
    }
    
    /**
     * Null becomes empty and the text is trimmed; blank text writes nothing unless writeIfEmpty is
     * true, and text over 64 characters is cut to its first 63, so a 70-character payee is written
     * with 63.
     */
    private void writeField(String code, String text, boolean writeIfEmpty) {
        if (text == null) {
            text = "";
        }
        text = text.trim();
        if (writeIfEmpty || (text.length() > 0)) {
            if (text.length() > 64) {
                text = text.substring(0, 63);
            }
            write(code+text+"\n");
        }
    }
    
    /**
     * This uses the platform default charset. The first write error stops all output, and finish
     * reports it.
     */
    private void write(String data) {
        // Calls are ignored once finish has set output to null or disable has run; a failure is
        // also printed to standard output with its stack trace.
        if (output != null && !disabled) {
            try {
                output.write(data.getBytes());
            } catch (IOException e) {
                System.out.println("FileNotFoundExeception: " + e.getMessage());
                e.printStackTrace();
                writeError = e.getMessage();
                disabled = true;
            }
        }
    }
}
