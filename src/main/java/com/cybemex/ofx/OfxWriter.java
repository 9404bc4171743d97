/*
 * Writes an OFX 1.02 SGML statement file from bank, credit card and investment data passed in by a
 * reader through the BaseWriter callbacks. The constructor writes the plain-text header block. The
 * first active startAccount opens the OFX root and sign-on. Each startSection opens one statement
 * aggregate, and the write methods fill in its transaction list. endSectionBase closes that
 * aggregate with a balance, or with investment totals and the security list, and finish closes the
 * root. indentLevel, the running balance, latestDate, the entry counters and the shared securities
 * list carry state between these calls, so they must come in this order.
 */
package com.cybemex.ofx;

import com.cybemex.files.ProfileSettings;
import com.cybemex.ofx.model.Limits;
import com.cybemex.qif.ActionType;
import com.cybemex.qif.BaseWriter;
import com.cybemex.statement.Security;
import com.cybemex.statement.files.SectionTypes;
import com.cybemex.util.DateValue;
import com.cybemex.util.MessageSink;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDate;

public final class OfxWriter extends BaseWriter
{
    /**
     * Looked up by header name when the header block is written; a missing key produces NONE.
     */
    private Map headers = new TreeMap();
    private String accountType = null;
    private String memo;
    private String originalPayee;
    private String checkNumber;
    private String pendingTransactionId;
    private String pendingPayee;
    private boolean quickenMode;
    private int indentLevel;
    private DateValue serverDate;
    /**
     * Starts at 1 January 1900, so the first transaction date always replaces it; it is written as
     * DTASOF in each ledger balance.
     */
    private DateValue latestDate = new DateValue(1, 1, 1900);
    /**
     * Seeded with the opening balance and added to by every bank transaction; reset to zero after
     * each bank or card statement closes, so only the first statement includes the opening
     * balance.
     */
    private double balance;
    /**
     * Makes each investment section write DTSTART/DTEND once, before its first transaction;
     * startSection clears it for each investment statement.
     */
    private boolean startDateWritten;
    /**
     * Shared list that findOrAddSecurity appends to and endSectionBase writes out in full as
     * SECLIST.
     */
    private ArrayList securities;
    /**
     * The pending fields hold one deferred bank transaction between writeBankTransaction and
     * writePendingTransaction; a second deferred transaction overwrites the first.
     */
    private DateValue pendingDate;
    private ProfileSettings source;
    /**
     * writeElement drops null values, so BROKERID is omitted while brokerId is null; a null
     * fitIdBase gives every FITID the T prefix.
     */
    private String bankId, brokerId, fitIdBase;
    private boolean deferPending, sortAccounts, investmentsAllowed, quiet;
    /**
     * Pads the entry index in generated FITIDs to four digits, e.g. 7 becomes 0007.
     */
    private static DecimalFormat indexFormat = new DecimalFormat("0000");
    private MessageSink log;

    /**
     * Everything up to the blank line is the OFX header, written before any tag. quickenMode is
     * true for any format name starting with q, so QFX and QBO both enable it. investmentsAllowed
     * is false only for QBO.
     */
    public OfxWriter(String filePath, OutputStream stream, ProfileSettings accountInfo, String securityId, String format, ArrayList securitiesList, boolean deferPendingTrxns, double openingBalance, boolean includeBom, boolean isQuickenMode)
    {
        super(filePath, format, false, false, false);
        new HashSet();
        // Every later write goes through writeRaw into this buffer.
        this.output = new BufferedOutputStream(stream);
        this.source = accountInfo;
        this.balance = openingBalance;
        this.accountType = accountInfo.getAccountType();
        this.bankId = securityId;
        this.quickenMode = format.toLowerCase().startsWith("q");
        // The same flag controls holding back pending bank transactions, account sorting and
        // whether the reader passes split lines on (each split is then written as a transaction).
        this.deferPending = (this.sortAccounts = this.splitsEnabled = deferPendingTrxns);
        this.investmentsAllowed = (!format.equalsIgnoreCase("qbo"));
        this.securities = securitiesList;
        // Today's date from Joda-Time supplies DTSERVER, every DTEND and the investment DTASOF.
        LocalDate td = new LocalDate();
        this.serverDate = new DateValue(td.getMonthOfYear(), td.getDayOfMonth(), td.getYear());

        writeLine("OFXHEADER:100");
        writeLine("DATA:OFXSGML");
        writeLine("VERSION:102");
        writeRaw("SECURITY:");
        String s;
        if ((s = (String)this.headers.get("SECURITY")) == null) s = "NONE";
        writeLine(s);
        writeLine("ENCODING:USASCII");
        writeLine("CHARSET:1252");
        writeLine("COMPRESSION:NONE");
        writeRaw("OLDFILEUID:");
        if ((s = (String)this.headers.get("OLDFILEUID")) == null) s = "NONE";
        writeLine(s);
        writeRaw("NEWFILEUID:");
        if ((s = (String)this.headers.get("NEWFILEUID")) == null) s = "NONE";
        writeLine(s);
        // The empty line ends the header section; the SGML body starts on the next write, at
        // indent zero.
        writeLine("");
        this.indentLevel = 0;
    }

    @Override
    public final boolean startAccount(String name, String number, String type, String branch, String startDate, String endDate, MessageSink log)
    {
        // The base call runs first; the rest applies only when accountActive is set afterwards.
        super.startAccount(name, number, type, branch, startDate, endDate, log);
        this.log = log;
        String product;
        if (this.accountActive)
        {
            String fid = this.source.getFid();
            // Cash is renamed to Bank before the FID defaults and accountType, so both are treated
            // as bank accounts.
            if ("Cash".equals(name)) name = "Bank";
            String temp;
            if (this.quickenMode)
            {
                product = this.formatName.equalsIgnoreCase("QBO") ? "QuickBooks" : "Quicken";
                // Warns when the account being created differs in kind from the account type in
                // the profile, but still goes on.
                if (!name.equalsIgnoreCase(this.source.getAccountType()))
                {
                    log.reportNotice("Warning - creating a " + SectionTypes.label(name) + " account but " + product + " FID is for a " + SectionTypes.label(this.source.getAccountType()));
                }
                temp = product + " FID is ";
                // A missing FID, or one under four characters, is replaced by a default picked by
                // account kind (investment, card or other) and by whether the format is QBO.
                if ((fid == null) || (fid.length() < 4))
                {
                    if (name.equals("Invst"))
                    {
                        fid = "09999";
                    }
                    else
                    {
                        if (name.equals("CCard"))
                        {
                            fid = this.formatName.equalsIgnoreCase("QBO") ? "07492" : "04894";
                        } else {
                            fid = this.formatName.equalsIgnoreCase("QBO") ? "02430" : "01601";
                        }
                    }
                    log.reportNotice(temp + " Not Found, using default value of " + fid);
                }
                else if (!fid.matches("^-?[0-9]+(\\.[0-9]+)?$"))
                {
                    fid = "1234";
                    log.reportNotice(temp + " is not numeric, using default value of " + fid);
                }
                else
                {
                    log.reportInfo(temp + fid);
                }
            }

            // The OFX root and sign-on are written once, by the first account; every later account
            // adds its statement inside the same root, which finish closes.
            if (this.entryCount == 0)
            {
                openTag("OFX");
                openTag("SIGNONMSGSRSV1");
                openTag("SONRS");
                openTag("STATUS");
                writeElement("CODE", "0");
                writeElement("SEVERITY", "INFO");
                closeTag("STATUS");
                writeElement("DTSERVER", this.serverDate.toOfxDate());
                writeElement("LANGUAGE", "ENG");
                openTag("FI");
                writeElement("ORG", "FI");
                if (fid != null) writeElement("FID", fid);
                closeTag("FI");
                // INTU.BID reuses the FID cut to five characters.
                if (this.quickenMode) writeElement("INTU.BID", fid, 5);
                closeTag("SONRS");
                closeTag("SIGNONMSGSRSV1");
            }
            // startSection reads this to decide whether Security sections are allowed and whether
            // Invst data becomes a bank statement.
            this.accountType = name;
            if ((name.equalsIgnoreCase("Invst")) && (!this.investmentsAllowed))
            {
                // Under QBO the account becomes Bank, so startSection writes Invst sections as
                // bank statements.
                log.reportError("Investment account is not supported.  Converting bank transactions to a bank account");
                this.accountType = "Bank";
            }
            // Because this is non-zero from here on, later accounts skip the root and sign-on.
            this.entryCount += 1;
        }
        return this.accountActive;
    }

    @Override
    public final boolean startSection(String type, MessageSink log)
    {
        super.startSection(type, log);
        String stdType;
        // Security sections are accepted only inside an investment account. Otherwise currentSection
        // is cleared so later writes for the section are ignored.
        if ((stdType = SectionTypes.normalize(type)).equals("Security"))
        {
            if ("Invst".equals(this.accountType)) return true;
            this.currentSection = null;
            return false;
        }
        // Only these four kinds, once normalized, open a statement; any other kind sets
        // errorMessage and clears currentSection so the section is ignored.
        if ((!stdType.equals("Bank")) && (!stdType.equals("CCard")) && (!stdType.equals("Invst")) && (!stdType.equals("Cash")))
        {
            this.errorMessage = ("Invalid Section Type for " + this.formatName);
            this.currentSection = null;
            return false;
        }
        // A section in an inactive account writes nothing and its transactions are ignored.
        if (!this.accountActive)
        {
            this.currentSection = null;
            return false;
        }
        String accountNumber = this.source.getAccountId();
        String partialMsg = "Account number ";
        String currencyMsg = ", Currency " + this.source.getCurrency();
        // An account id missing or under three characters becomes a fixed default. Only this
        // notice honours quiet.
        if ((accountNumber == null) || (accountNumber.length() < 3))
        {
            accountNumber = "1234567890";
            if ((log != null) && (!this.quiet)) log.reportNotice(partialMsg + " not found, using default value of " + accountNumber + currencyMsg);
        } else if (log != null) log.reportInfo(partialMsg + accountNumber + currencyMsg);
        // QBO gets an extra warning for account numbers under six characters, the default
        // included.
        if ((this.formatName.equalsIgnoreCase("QBO")) && (accountNumber.length() < 6)) {
            log.reportNotice("Account number is very short, may generate a QuickBooks error");
        }
        // Cash sections and bank data inside an investment section are written as a bank statement
        boolean createBanking = (stdType.equalsIgnoreCase("Bank")) || (currentSection.equalsIgnoreCase("Cash")) || ((accountType.equals("Bank")) && (stdType.equalsIgnoreCase("Invst")));
        String stUnique = this.source.getRoutingNumber();
        if (createBanking)
        {
            // Set to Bank so endSectionBase closes the bank aggregates rather than the
            // investment ones.
            if (stdType.equalsIgnoreCase("Invst")) currentSection = "Bank";
            String chQuickenMsg = "Bank routing number ";
            // A routing number under six characters, or one failing the pattern, becomes a fixed
            // default. The pattern requires nine digits whose first two fall in 00-12, 21-32,
            // 61-72 or 80, e.g. 021000021 passes while 991234567 fails.
            if ((stUnique == null) || (stUnique.length() < 6))
            {
                stUnique = "122000661";
                if (log != null) log.reportInfo(chQuickenMsg + "not found, using default value of " + stUnique);
            }
            else if (!stUnique.matches("^((0[0-9])|(1[0-2])|(2[1-9])|(3[0-2])|(6[1-9])|(7[0-2])|80)([0-9]{7})$"))
            {
                stUnique = "122000661";
                if (log != null) log.reportNotice(chQuickenMsg + "is not valid, using default value of " + stUnique);
            }
            else if (log != null) log.reportInfo(chQuickenMsg + stUnique);
        }
        // Opens a checking-account statement and leaves BANKTRANLIST open for the transactions;
        // endSectionBase closes everything opened here. BANKID is capped at 9 characters and
        // ACCTID at 22.
        if (createBanking)
        {
            openTag("BANKMSGSRSV1");
            openTag("STMTTRNRS");
            writeElement("TRNUID", "0");
            openTag("STATUS");
            writeElement("CODE", "0");
            writeElement("SEVERITY", "INFO");
            closeTag("STATUS");
            openTag("STMTRS");
            writeElement("CURDEF", this.source.getCurrency());
            openTag("BANKACCTFROM");
            writeElement("BANKID", stUnique, 9);
            writeElement("ACCTID", accountNumber, 22);
            writeElement("ACCTTYPE", "CHECKING");
            closeTag("BANKACCTFROM");
            openTag("BANKTRANLIST");
            return true;
        }
        // Card statements carry only the account id, without a bank id or account type.
        if (stdType.equalsIgnoreCase("CCard"))
        {
            openTag("CREDITCARDMSGSRSV1");
            openTag("CCSTMTTRNRS");
            writeElement("TRNUID", "0");
            openTag("STATUS");
            writeElement("CODE", "0");
            writeElement("SEVERITY", "INFO");
            closeTag("STATUS");
            openTag("CCSTMTRS");
            writeElement("CURDEF", this.source.getCurrency());
            openTag("CCACCTFROM");
            writeElement("ACCTID", accountNumber, 22);
            closeTag("CCACCTFROM");
            openTag("BANKTRANLIST");
            return true;
        }
        // DTASOF is today's date; DTSTART is not written here but by the first investment
        // transaction, because startDateWritten is cleared.
        if (stdType.equalsIgnoreCase("Invst"))
        {
            openTag("INVSTMTMSGSRSV1");
            openTag("INVSTMTTRNRS");
            writeElement("TRNUID", "0");
            openTag("STATUS");
            writeElement("CODE", "0");
            writeElement("SEVERITY", "INFO");
            closeTag("STATUS");
            openTag("INVSTMTRS");
            writeElement("DTASOF", this.serverDate.toOfxDate());
            writeElement("CURDEF", this.source.getCurrency());
            openTag("INVACCTFROM");
            writeElement("BROKERID", this.brokerId, 22);
            writeElement("ACCTID", accountNumber, 22);
            closeTag("INVACCTFROM");
            openTag("INVTRANLIST");
            this.startDateWritten = false;

            return true;
        }
        return false;
    }

    @Override
    public final void endSectionBase()
    {
        // A null currentSection means the open was refused, so no statement aggregates are open to
        // close.
        if (this.currentSection != null)
        {
            // Closes what startSection opened for a bank statement, adding a ledger balance from
            // the running total and the latest date seen.
            if ((this.currentSection.equalsIgnoreCase("Bank")) || (this.currentSection.equalsIgnoreCase("Cash")))
            {
                closeTag("BANKTRANLIST");
                openTag("LEDGERBAL");
                writeElement("BALAMT", dollarFormat.format(this.balance));
                writeElement("DTASOF", this.latestDate.toOfxDate());
                closeTag("LEDGERBAL");
                closeTag("STMTRS");
                closeTag("STMTTRNRS");
                closeTag("BANKMSGSRSV1");
                // Zeroing here keeps one statement's total out of the next statement's ledger
                // balance.
                this.balance = 0.0D;
            }
            else if (this.currentSection.equalsIgnoreCase("CCard"))
            {
                closeTag("BANKTRANLIST");
                openTag("LEDGERBAL");
                writeElement("BALAMT", dollarFormat.format(this.balance));
                writeElement("DTASOF", this.latestDate.toOfxDate());
                closeTag("LEDGERBAL");
                closeTag("CCSTMTRS");
                closeTag("CCSTMTTRNRS");
                closeTag("CREDITCARDMSGSRSV1");
                this.balance = 0.0D;
            }
            else if (this.currentSection.equalsIgnoreCase("Invst"))
            {
                closeTag("INVTRANLIST");
                openTag("INVPOSLIST");
                closeTag("INVPOSLIST");
                openTag("INVBAL");
                writeElement("AVAILCASH", "0");
                writeElement("MARGINBALANCE", "0");
                writeElement("SHORTBALANCE", "0");
                closeTag("INVBAL");
                closeTag("INVSTMTRS");
                closeTag("INVSTMTTRNRS");
                closeTag("INVSTMTMSGSRSV1");
                openTag("SECLISTMSGSRSV1");
                openTag("SECLIST");
                for (Iterator securityIt = this.securities.iterator();securityIt.hasNext();)
                {
                    Security security = (Security)securityIt.next();
                    openTag("STOCKINFO");

                    openTag("SECINFO");
                    openTag("SECID");

                    // The dummy id is stored back on the Security, so later writes and
                    // transactions see it too.
                    if (security.id == null)
                    {
                        this.log.reportError("No Cusip found for " + security.name + ", using dummy value");
                        security.id = "123456789";
                    }

                    writeElement("UNIQUEID", security.id, 32);
                    // The CUSIP check needs nine characters: three digits, five letters or digits,
                    // then a digit, e.g. 037833100 is CUSIP while OTHER:XYZ is TICKER.
                    writeElement("UNIQUEIDTYPE", security.id.matches("[0-9]{3}[A-Z0-9]{5}[0-9]") ? "CUSIP" : "TICKER");
                    closeTag("SECID");
                    writeElement("SECNAME", security.name, 120);
                    // TICKER is written only when a non-empty ticker exists.
                    if ((security.ticker != null) && (security.ticker.length() > 0)) writeElement("TICKER", security.ticker, FieldSizes.TICKER_LENGTH);
                    closeTag("SECINFO");
                    closeTag("STOCKINFO");
                }
                closeTag("SECLIST");
                closeTag("SECLISTMSGSRSV1");
            }
        }
        // The base method runs only after this class has written its closing tags.
        super.endSectionBase();
    }

    @Override
    public final void writeSecurityRecord(String name, String ticker, String cusip, String secType)
    {
        // Only registers the security; nothing is written until the investment section closes and
        // SECLIST lists it.
        findOrAddSecurity(name, ticker, cusip, secType);
    }

    /**
     * Returns null when there is no securities list. Otherwise it returns the first entry matching
     * by name, by ticker, or by a cusip longer than five characters, and adds a new entry when
     * none matches.
     */
    private Security findOrAddSecurity(String name, String ticker, String cusip, String secType)
    {
        Security security = null;
        // Null arguments become empty strings, so the length checks below need no null tests and
        // empty values never match.
        if (cusip == null) cusip = "";
        if (ticker == null) ticker = "";
        if (name == null) name = "";
        if (this.securities != null)
        {
            for (Iterator securityIt = this.securities.iterator();securityIt.hasNext();)
            {
                Security candidate = (Security)securityIt.next();
                if (((name.length() > 0) && (candidate.name.equalsIgnoreCase(name))) || ((ticker.length() > 0) && (candidate.ticker.equalsIgnoreCase(ticker))) || ((cusip.length() > 5) && (candidate.id.equalsIgnoreCase(cusip))))
                {
                    security = candidate;
                    break;
                }
            }
            if (security == null)
            {
                // A cusip under nine characters is not used as the id. A five-character ticker
                // ending in X gives MUTF:ABCDX. Any other ticker is prefixed by the security type,
                // or by OTHER when there is none, e.g. OTHER:XYZ.
                if (cusip.length() < 9)
                {
                    if (ticker.length() > 0)
                    {
                        if ((ticker.length() == 5) && (ticker.endsWith("X")))
                        {
                            cusip = "MUTF:" + ticker;
                        }
                        else
                        {
                            cusip = ((secType == null) || (secType.length() == 0) ? "OTHER" : secType) + ":" + ticker;
                        }
                    }
                    else
                    {
                        // With neither cusip nor ticker, the id is the absolute hash of the name,
                        // so the same name always gives the same id.
                        cusip = Math.abs(name.hashCode()) + "";
                        this.log.reportError("No CUSIP or ticker symbol found for " + name + ", creating dummy value");
                    }
                }
                this.securities.add(security = new Security(name, ticker, cusip, secType));
                // Adding a security also advances accountEntryCount, which feeds FITIDs and the
                // DTSTART check in writeBankTransaction.
                this.accountEntryCount += 1;
            }
            return security;
        }
        return security;
    }

    @Override
    public final void writeInvestmentTransaction(DateValue date, String transCode, ActionType acctIomType, String regularSecurityName, String ticker, String cusip, String secType, String payee, String category, String className, String memo, double pricePerShare, double numShares, double transCost, double totalAmount, String account)
    {
        // A refused section leaves currentSection null, so its transactions are dropped.
        if (this.currentSection == null) return;
        // The first transaction of the section supplies DTSTART, even when output is disabled.
        if (!this.startDateWritten)
        {
            writeElement("DTSTART", date.toOfxDate());
            writeElement("DTEND", this.serverDate.toOfxDate());
            this.startDateWritten = true;
        }
        // latestDate is tracked even when disabled suppresses output.
        if (this.latestDate.isBefore(date)) this.latestDate = date;
        if (this.disabled) return;
        Security security = null;
        // The lookup runs only when at least one identifier is given. If no entry matches,
        // findOrAddSecurity searches again with its own rules and registers a new security.
        if (((regularSecurityName != null) && (regularSecurityName.length() > 0)) || ((ticker != null) && (ticker.length() > 0)) || ((cusip != null) && (cusip.length() > 0)))
        {
            for (Iterator securityIt = this.securities.iterator();securityIt.hasNext();)
            {
                Security candidate = (Security)securityIt.next();
                // Null arguments, and empty names and tickers, never match here, so a lookup by ticker
                // alone still works.
                if (((regularSecurityName != null) && (regularSecurityName.length() > 0) && (candidate.name.equalsIgnoreCase(regularSecurityName))) || ((ticker != null) && (ticker.length() > 0) && (candidate.ticker.equalsIgnoreCase(ticker))) || (candidate.id.equalsIgnoreCase(cusip)))
                {
                    security = candidate;
                    break;
                }
            }
            if (security == null) security = findOrAddSecurity(regularSecurityName, ticker, cusip, secType);
        }
        // Without an OFX investment type, or an income/expense without a security, write a plain cash transaction
        if ((acctIomType.ofxName == null) || (((acctIomType.ofxName.equals("INVEXPENSE")) || (acctIomType.ofxName.equals("INCOME"))) && (security == null)))
        {
            // Outside a Bank section the cash line is wrapped in INVBANKTRAN with SUBACCTFUND
            // CASH. In a Bank section (an investment account converted to bank) it stays a plain
            // STMTTRN.
            if (!this.currentSection.equalsIgnoreCase("Bank")) openTag("INVBANKTRAN");
            // Actions that take cash out force a negative amount, e.g. cashDirection -1 with
            // 250.00 gives -250.00 and therefore DEBIT.
            if ((acctIomType.cashDirection < 0) && (totalAmount > 0.0D)) totalAmount = -totalAmount;
            openTag("STMTTRN");
            String trnType = totalAmount < 0.0D ? "DEBIT" : "CREDIT";
            writeElement("TRNTYPE", trnType);
            writeElement("DTPOSTED", date.toOfxDate());
            writeElement("TRNAMT", dollarFormat.format(totalAmount));
            writeElement("FITID", makeFitId(transCode, date, null, this.accountEntryCount, totalAmount), 255);
            // NAME prefers the transfer account, then the payee, then the action name.
            String merchant = (account != null) && (account.length() > 0) ? account : ((payee != null) && (payee.length() > 0) ? payee : acctIomType.actionName);
            writeElement("NAME", merchant);
            writeElement("MEMO", memo, 255);
            closeTag("STMTTRN");
            if (!this.currentSection.equalsIgnoreCase("Bank"))
            {
                writeElement("SUBACCTFUND", "CASH");
                closeTag("INVBANKTRAN");
            }
        }
        else if ((security == null) && (acctIomType.ofxName != "MARGININTEREST"))
        {
            this.log.reportError("  No security name found, skipping transaction\n");
        }
        else
        {
            String assetType = null;
            boolean isBuySell = false;
            // Buy and Sell need an asset type for their wrapper tags. With no security type, a
            // ticker of four characters or fewer (or none) means STOCK and a longer one means MF,
            // e.g. ABCDX gives MF.
            if ((acctIomType.actionName.equals("Buy")) || (acctIomType.actionName.equals("Sell")))
            {
                isBuySell = true;
                if (secType == null)
                {
                    assetType = (ticker == null) || (ticker.length() <= 4) ? "STOCK" : "MF";
                }
                else if ((secType.equalsIgnoreCase("Bond")) || (secType.equals("CD")) || (secType.equals("US Savings Bond")))
                {
                    assetType = "DEBT";
                }
                else if ((secType.equalsIgnoreCase("Money Market")) || (secType.equals("Mutual Fund")))
                {
                    assetType = "MF";
                }
                else if ((secType.equalsIgnoreCase("Option")) || (secType.equals("Emp. Stock Opt.")))
                {
                    assetType = "OPT";
                }
                else if ((secType.equalsIgnoreCase("Stock")) || (secType.equals("ESPP")) || (secType.equals("Market Index")))
                {
                    assetType = "STOCK";
                }
                else
                {
                    assetType = "OTHER";
                }
                // The wrapper joins the OFX name and asset type, e.g. BUY and STOCK give BUYSTOCK
                // around an INVBUY aggregate.
                openTag(acctIomType.ofxName + assetType);
                openTag("INV" + acctIomType.ofxName);
            }
            else
            {
                openTag(acctIomType.ofxName);
            }
            boolean cashspecial = false;
            openTag("INVTRAN");
            // Passing the security puts its id into any generated FITID, so identical cash entries
            // for different securities still get distinct ids.
            writeElement("FITID", makeFitId(transCode, date, security, this.accountEntryCount, totalAmount), 255);
            writeElement("DTTRADE", date.toOfxDate());

            if (memo != null) writeElement("MEMO", memo, 255);

            closeTag("INVTRAN");
            // Margin interest is the one type written without a SECID.
            if (acctIomType.ofxName != "MARGININTEREST")
            {
                openTag("SECID");
                writeElement("UNIQUEID", security.id);
                writeElement("UNIQUEIDTYPE", security.id.matches("[0-9]{3}[A-Z0-9]{5}[0-9]") ? "CUSIP" : "TICKER");
                closeTag("SECID");
            }
            // Later tests override earlier ones: an action ending in Long or Lg gives CGLONG, one
            // containing Div gives DIV, and one containing both Div and Int ends as INTEREST.
            if ((acctIomType.ofxName.equals("REINVEST")) || (acctIomType.ofxName.equals("INCOME")))
            {
                String common = "MISC";
                if ((acctIomType.actionName.endsWith("Long")) || (acctIomType.actionName.endsWith("Lg")) || (acctIomType.actionName.endsWith("Mid")) || (acctIomType.actionName.endsWith("Md"))) common = "CGLONG";
                if ((acctIomType.actionName.endsWith("Short")) || (acctIomType.actionName.endsWith("Sh"))) common = "CGSHORT";
                if (acctIomType.actionName.contains("Div")) common = "DIV";
                if (acctIomType.actionName.contains("Int")) common = "INTEREST";
                writeElement("INCOMETYPE", common);
            }
            else if (acctIomType.ofxName.equals("CLOSUREOPT"))
            {
                writeElement("OPTACTION", acctIomType.actionName.toUpperCase());
            }
            else if (acctIomType.ofxName.equals("TRANSFER"))
            {
                // Transfers write SUBACCTSEC here, before UNITS; cashspecial stops the second
                // SUBACCTSEC further down.
                writeElement("SUBACCTSEC", "CASH");
                cashspecial = true;
            }
            if ((isBuySell) || (acctIomType.ofxName.equals("CLOSUREOPT")) || (acctIomType.ofxName.equals("TRANSFER")))
            {
                // Units are negated for Sell only, e.g. 10 shares become -10.
                String shares = quantityFormat.format(acctIomType.actionName.equals("Sell") ? -numShares : numShares);
                writeElement("UNITS", shares);
            }
            if (acctIomType.ofxName.equals("TRANSFER"))
            {
                // TFERACTION is the action name minus its first four characters, uppercased, e.g.
                // ShrsIn gives IN.
                writeElement("TFERACTION", acctIomType.actionName.substring(4).toUpperCase());
                writeElement("POSTYPE", "LONG");
            }
            if (acctIomType.ofxName.equals("CLOSUREOPT")) writeElement("SHPERCTRCT", "100");
            // Buy and Sell always carry UNITPRICE; transfers do only when the price is above
            // 0.001.
            if ((isBuySell) || ((acctIomType.ofxName.equals("TRANSFER")) && (pricePerShare > 0.001D)))
            {
                String pps = quantityFormat.format(pricePerShare);
                writeElement("UNITPRICE", pps);
            }
            // Commissions below one cent are left out.
            if (transCost >= 0.01D) writeElement("COMMISSION", dollarFormat.format(transCost));
            // Option closures, splits and transfers have no TOTAL. A Buy is negated, e.g. 1000
            // becomes -1000.
            if ((!acctIomType.ofxName.equals("CLOSUREOPT")) && (!acctIomType.ofxName.equals("SPLIT")) && (!acctIomType.ofxName.equals("TRANSFER")))
            {
                writeElement("TOTAL", dollarFormat.format(acctIomType.actionName.equals("Buy") ? -totalAmount : totalAmount));
            }
            if (!cashspecial) writeElement("SUBACCTSEC", "CASH");
            // Reinvestments get UNITS and UNITPRICE after TOTAL and SUBACCTSEC, unlike buys and
            // sells.
            if (acctIomType.ofxName.equals("REINVEST"))
            {
                writeElement("UNITS", quantityFormat.format(numShares));
                writeElement("UNITPRICE", quantityFormat.format(pricePerShare));
            }
            else if (acctIomType.ofxName.equals("SPLIT"))
            {
                // A split of less than 0.001 is treated as 1. For 1.5, Double.toString gives 1.5,
                // which splits into 1 and 5, so DENOMINATOR is 10 and NUMERATOR 15. A whole number
                // such as 2.0 gives 20 over 10.
                if (numShares < 0.001D) numShares = 1.0D;
                // Express the split ratio as an integer fraction from its decimal digits
                String tmp = Double.toString(numShares);
                String[] oN = tmp.split("\\.");
                long oD = (long) Math.pow(10.0D, oN[1].length());
                long nN = Long.parseLong(oN[0] + oN[1]);
                writeElement("OLDUNITS", "100");
                writeElement("NEWUNITS", quantityFormat.format(numShares * 100.0D));
                writeElement("NUMERATOR", String.valueOf(nN));
                writeElement("DENOMINATOR", String.valueOf(oD));
            }
            // Only actions that move cash name the cash sub-account.
            if (acctIomType.cashDirection != 0) writeElement("SUBACCTFUND", "CASH");
            // Buy/Sell closes the inner INV aggregate before the type element. Stocks and funds
            // write BUYTYPE or SELLTYPE, with short sells and covers renamed. Options turn BUY
            // into BUYTOOPEN and add the contract size. Debt sales give a reason.
            if (isBuySell)
            {
                closeTag("INV" + acctIomType.ofxName);
                if ((assetType == "MF") || (assetType == "STOCK"))
                {
                    String tO = acctIomType.ofxName;
                    if (acctIomType.actionName.equals("ShtSell")) tO = "SELLSHORT";
                    if (acctIomType.actionName.equals("CvrShrt")) tO = "BUYTOCOVER";
                    writeElement(acctIomType.ofxName + "TYPE", tO);
                }
                else if (assetType == "OPT")
                {
                    writeElement("OPT" + acctIomType.ofxName + "TYPE", acctIomType.ofxName.equals("BUY") ? "BUYTOOPEN" : acctIomType.ofxName);
                    writeElement("SHPERCTRCT", "100");
                }
                else if ((assetType == "DEBT") && (acctIomType.ofxName.equals("SELL")))
                {
                    writeElement("SELLREASON", "SELL");
                }
                closeTag(acctIomType.ofxName + assetType);
            }
            else
            {
                closeTag(acctIomType.ofxName);
            }
        }
        // These counters advance on every call that gets past the disabled check, including
        // skipped transactions; accountEntryCount also feeds the next generated FITID.
        this.entryCount += 1;
        this.accountEntryCount += 1;
        this.transactionCount += 1;
    }

    @Override
    public final void writeBankTransaction(DateValue date, String transactionId, String transCode, String payeeName, String accountNumber, String routingNumber, String originalPayee, String checkNumber, String s_memo, double trnNetAmount, boolean pending)
    {
        if (this.currentSection == null) return;
        // latestDate is updated before deferral, so a held pending date still counts toward
        // DTASOF.
        if (this.latestDate.isBefore(date)) this.latestDate = date;
        // Hold the pending transaction until writePendingTransaction supplies its amount
        if ((pending) && (this.deferPending))
        {
            this.pendingDate = date;
            this.originalPayee = originalPayee;
            this.checkNumber = checkNumber;
            this.memo = s_memo;
            this.pendingTransactionId = transactionId;
            this.pendingPayee = payeeName;
            return;
        }
        // DTSTART and DTEND are written only while accountEntryCount is zero, so the first
        // transaction's date becomes DTSTART. This also happens when output is disabled.
        if (this.accountEntryCount == 0)
        {
            writeElement("DTSTART", date.toOfxDate());
            writeElement("DTEND", this.serverDate.toOfxDate());
        }
        if (!this.disabled)
        {
            openTag("STMTTRN");
            String trnType = null;
            // Known OFX transaction types pass through uppercased, e.g. pos becomes POS. DEPOSIT
            // and TXFR are mapped to DEP and XFER. Anything else, or no code, falls back to the
            // sign, e.g. refund with -12.50 becomes DEBIT.
            if (transCode != null)
            {
                String tc = transCode.toUpperCase();
                if ((tc.equals("CREDIT")) || (tc.equals("DEBIT")) || (tc.equals("INT")) || (tc.equals("DIV")) || (tc.equals("FEE")) || (tc.equals("SRVCHG")) || (tc.equals("DEP")) || (tc.equals("ATM")) || (tc.equals("POS")) || (tc.equals("XFER")) || (tc.equals("CHECK")) || (tc.equals("PAYMENT")) || (tc.equals("CASH")) || (tc.equals("DIRECTDEP")) || (tc.equals("DIRECTDEBIT")) || (tc.equals("REPEATPMT")) || (tc.equals("OTHER"))) trnType = tc;
                if (tc.equals("DEPOSIT")) trnType = "DEP";
                if (tc.equals("TXFR")) trnType = "XFER";
            }
            if (trnType == null) trnType = trnNetAmount < 0.0D ? "DEBIT" : "CREDIT";
            // DEBIT and CREDIT force the sign of the amount, e.g. CREDIT with -20 is written as
            // 20. Other types keep the sign they were given.
            if (trnType.equals("DEBIT"))
            {
                this.negativeCount += 1;
                trnNetAmount = -Math.abs(trnNetAmount); }
            if (trnType.equals("CREDIT"))
            {
                this.positiveCount += 1;
                trnNetAmount = Math.abs(trnNetAmount);
            }
            writeElement("TRNTYPE", trnType);
            writeElement("DTPOSTED", date.toOfxDate());
            writeElement("TRNAMT", dollarFormat.format(trnNetAmount));
            writeElement("FITID", makeFitId(transactionId, date, null, this.accountEntryCount, trnNetAmount), 255);
            // Check numbers appear only in Bank sections, capped at 12 characters.
            if (this.currentSection.equalsIgnoreCase("Bank")) writeElement("CHECKNUM", checkNumber, 12);
            // The trimmed payee, capped at 32 characters, is used as NAME; a blank payee falls
            // back to the transaction type.
            writeElement("NAME", payeeName.trim().length() > 0 ? payeeName.trim() : trnType, 32);
            writeElement("MEMO", s_memo, 255);
            closeTag("STMTTRN");
            this.entryCount += 1;
            this.accountEntryCount += 1;
            this.transactionCount += 1;
        }

        // The ledger balance includes transactions suppressed by disabled.
        this.balance += trnNetAmount;
    }

    /**
     * Returns 1 after writing the held transaction with the amount supplied now, or 0 when the
     * amount is within half a cent of zero, e.g. 0.004, leaving the held fields unchanged.
     */
    @Override
    public final int writePendingTransaction(double amount, String payee, String memo)
    {
        if (Math.abs(amount) > 0.005D)
        {
            // Passing pending as false writes the transaction at once instead of deferring it
            // again. A null code lets the sign pick DEBIT or CREDIT. The held payee wins over the
            // given one, and a non-empty given memo wins over the held one.
            writeBankTransaction(this.pendingDate, this.pendingTransactionId, null, (this.pendingPayee != null) && (this.pendingPayee.length() > 0) ? this.pendingPayee : payee, "", "", this.originalPayee, this.checkNumber, memo.length() > 0 ? memo : this.memo, amount, false);

            // Only the payee, check number and id are cleared; the held date, original payee and
            // memo stay. An empty id makes makeFitId build the FITID from date, index and amount.
            this.pendingPayee = (this.checkNumber = this.pendingTransactionId = "");
            return 1;
        }
        return 0;
    }

    @Override
    public final void finish(MessageSink log)
    {
        // Closes the OFX aggregate opened by the first startAccount.
        closeTag("OFX");
        super.finish(log);
        // Import hints are logged only for QFX or QBO files that got at least one transaction.
        if ((log != null) && (this.transactionCount > 0))
        {
            if ("QFX".equalsIgnoreCase(this.formatName)) log.reportDebug("Open QFX file by selecting Import or opening in Quicken as a Web Connect File\n"); else if ("QBO".equalsIgnoreCase(this.formatName)) { log.reportDebug("Open QBO file in QuickBooks as a Web Connect File\n");
            }
        }
    }

    /**
     * Writes the tag at the current depth, then indents its children one tab further.
     */
    private void openTag(String tag)
    {
        writeLine("<" + tag + ">");
        this.indentLevel += 1;
    }

    /**
     * Gives a T prefix while fitIdBase is null or within Limits.FITID_BASE_MAX. An id longer than
     * five characters is reused with spaces and non-word characters removed, e.g. AB-12 34 gives
     * TAB1234. Otherwise the id joins date, security id, four-digit index and amount: index 7
     * gives 0007, an amount rendered as -12.50 gives 1250, and M marks the negative sign.
     */
    private String makeFitId(String transId, DateValue date, Security security, int index, double amount)
    {
        String prefix = (this.fitIdBase == null) || (this.fitIdBase.length() <= Limits.FITID_BASE_MAX) ? "T" : "";

        if ((transId != null) && (transId.length() > 5)) return prefix + transId.replaceAll("[ \\W]", "");
        transId = date.toOfxDate() + (security != null ? security.id : "") + this.indexFormat.format(index) + this.dollarFormat.format(amount);

        return prefix + transId.replaceAll("[-, .:]", "") + (amount < 0.0D ? "M" : "");
    }

    private void writeElement(String tag, String value)
    {
        writeElement(tag, value, 0);
    }

    /**
     * Null or empty values drop the whole element. Values are cut to maxlen before escaping, so
     * the escaped text can be longer than maxlen. Ampersands are escaped first so the entities
     * added next are not escaped again. OFX SGML leaf elements need no closing tag.
     */
    private void writeElement(String tag, String value, int maxlen)
    {
        if ((value == null) || (value.length() <= 0)) return;
        if ((maxlen > 0) && (value.length() > maxlen)) value = value.substring(0, maxlen);
        value = value.replaceAll("\\&", "&amp;");
        value = value.replaceAll("<", "&lt;");
        value = value.replaceAll(">", "&gt;");
        writeLine("<" + tag + ">" + value);
    }

    /**
     * The depth drops before writing, so the closing tag lines up with its opening tag; it never
     * goes below zero.
     */
    private void closeTag(String tag)
    {
        if (this.indentLevel > 0) this.indentLevel -= 1;
        writeLine("</" + tag + ">");
    }

    /**
     * Encodes as windows-1252 to match the CHARSET header; String.getBytes replaces characters
     * that code page cannot hold. Nothing is written without an output stream, and an IOException
     * is printed while writing goes on.
     */
    private void writeRaw(String input)
    {
        if (this.output != null)
        {
            try
            {
                this.output.write(input.getBytes("windows-1252"));
            }
            catch (IOException e)
            {
                System.out.println("IOExeception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Indents with one tab per level and ends each line with CRLF; the depth must stay within the
     * length of the tab string, or substring throws.
     */
    private void writeLine(String txt)
    {
        String TABS = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
        writeRaw(TABS.substring(0, this.indentLevel) + txt + "\r\n");
    }
}
