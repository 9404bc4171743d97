/*
 * Writes an OFX SGML statement file to a buffered stream, driven by the Exporter call sequence.
 * The constructor writes the plain-text header; startAccount opens the OFX root and the sign-on
 * response; setActionType opens a bank, credit-card or investment statement and leaves its
 * transaction list open. writeTransaction and writeBankTransaction add entries to that list,
 * clearActionType closes it (appending the security list for investments), and finish closes the
 * root. All tags go through openTag, writeElement and closeTag, which share one indent counter.
 * The securities list, the running balance and the datesWritten flag carry state between these
 * calls.
 */
package com.cybemex.qif;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDate;

import com.cybemex.text.TextSink;
import com.cybemex.util.DisplayDate;

public final class ConversionSettings extends Exporter {
   private Map values;
   /**
    * Set by startAccount; an investment account is stored as Bank when the footer is disabled, and
    * setActionType reads this to route Invst lists into the bank layout and to decide whether
    * Security lists are accepted.
    */
   private String	 accountType;
   /**
    * True when the file type starts with q in either case; it turns on the FID checks and the
    * INTU.BID element.
    */
   private boolean quicken;
   /**
    * Current tag nesting depth, written as leading tabs by writeLine; openTag raises it and
    * closeTag lowers it.
    */
   private int		 indent;
   /**
    * Taken once at construction and reused for DTSERVER, DTEND and DTASOF.
    */
   private DisplayDate today;
   /**
    * Sum of writeBankTransaction amounts since the last setActionType; clearActionType reports it
    * as LEDGERBAL.
    */
   private double	 balance;
   /**
    * Cleared when an investment list opens, so the first writeTransaction after it writes DTSTART
    * and DTEND exactly once.
    */
   private boolean datesWritten;

   /**
    * The caller's list, kept by reference; findOrAddSecurity appends to it and clearActionType may
    * store a dummy symbol into its entries.
    */
   private ArrayList securities;


   /**
    * Moves the arguments into inherited fields: fid into symbol, routing into memo, the selected
    * account type into address and the account id into category. Later methods read symbol as the
    * FID, memo as the routing number and category as the account number. It then writes the header
    * block, which must come before any tag.
    */
   public ConversionSettings(String title, OutputStream stream, String selectedAccountType, String fid, String routing, String accountId, String defaultAccount, String fileType, ArrayList securityList) {
     super(title, false);
     values = new TreeMap();
     accountType = null;

     output = new BufferedOutputStream(stream);
     symbol = fid;
     memo = routing;
     address = selectedAccountType;
     category = accountId;
     this.defaultAccount = defaultAccount;
     // A type such as qfx or qbo makes quicken true, while only qbo, in any case, disables the
     // footer.
     quicken = fileType.toLowerCase().startsWith("q");
     headerEnabled = false;
     footerEnabled = !fileType.equalsIgnoreCase("qbo");

     securities = securityList;
     LocalDate now = new LocalDate();
     // Built from a Joda LocalDate, which uses the default time zone.
     today = new DisplayDate(now.getMonthOfYear(), now.getDayOfMonth(), now.getYear());

     writeLine("OFXHEADER:100");
     writeLine("DATA:OFXSGML");
     writeLine("VERSION:102");
     // writeRaw and then writeLine put the key and its value on one header line.
     writeRaw("SECURITY:");
     // A header field takes its value from values when an entry exists; values was just created
     // here, so each lookup gives NONE.
     String tmp = (String)this.values.get("SECURITY");
     if (tmp == null) {
       tmp = "NONE";
     }
    writeLine(tmp);
     writeLine("ENCODING:USASCII");
     writeLine("CHARSET:1252");
     writeLine("COMPRESSION:NONE");
     writeRaw("OLDFILEUID:");
     tmp = (String)this.values.get("OLDFILEUID");
     if (tmp == null) {
       tmp = "NONE";
     }
     writeLine(tmp);
     writeRaw("NEWFILEUID:");
     tmp = (String)this.values.get("NEWFILEUID");
     if (tmp == null) {
       tmp = "NONE";
     }
     writeLine(tmp);
     // The blank line ends the header block before the first SGML tag.
     writeLine("");
     indent = 0;
   }

   @Override
   public final boolean startAccount(String accountType, String accountName, String afn, String memo, String routing, TextSink log) {
     // Nothing below runs unless super leaves accountOpen true, and the same flag is returned.
     super.startAccount(accountType, accountName, afn, memo, routing, log);
     if (accountOpen) {
       if (quicken) {
         // Compares the inherited fileType exactly against QBO, so the case of that field matters
         // here.
         log.append((fileType.equals("QBO")?"QuickBooks":"Quicken") + " FID is ");
         // A FID of four or more characters is kept only when it reads as a number, with an
         // optional minus and decimal part; for example 10898 is kept and AB12 becomes 1234.
         if (symbol != null && symbol.length() >= 4)
         {
           if (!symbol.matches("^-?[0-9]+(\\.[0-9]+)?$")) {
             symbol = "1234";
             log.append(" is ** NOT NUMERIC **, using default value of " + symbol + "\n");
           } else {
             log.append(symbol + "\n");
           }
         } else {
           // A null FID or one shorter than four characters gets a default chosen by the account
           // type and by whether the inherited type is QBO.
           if (accountType.equals("Invst"))
             symbol = "09999";
           else if (accountType.equals("CCard"))
             symbol = fileType.equals("QBO")?"07492":"04894";
           else
             symbol= fileType.equals("QBO")?"02430":"01601";
           log.append("** NOT FOUND **,, using default value of " + symbol + "\n");
         }
       }

       // OFX stays open until finish; the sign-on aggregate is opened and fully closed here.
       openTag("OFX");
       openTag("SIGNONMSGSRSV1");
       openTag("SONRS");
       openTag("STATUS");
       writeElement("CODE", "0", 0);
       writeElement("SEVERITY", "INFO", 0);
       closeTag("STATUS");
       writeElement("DTSERVER", today.toCompactDate(), 0);
       writeElement("LANGUAGE", "ENG", 0);
       openTag("FI");
       writeElement("ORG", "FI", 0);
       // For non-Quicken targets symbol is the FID passed in, unchecked, and the element is left
       // out when it is null.
       if (symbol != null) {
         writeElement("FID", symbol, 0);
       }
       closeTag("FI");
       if (quicken) {
         // INTU.BID repeats the FID, cut to 5 characters.
         writeElement("INTU.BID", symbol, 5);
       }
       closeTag("SONRS");
       closeTag("SIGNONMSGSRSV1");

       this.accountType = accountType;
       // With the footer disabled, an investment account is recorded as Bank, so its Invst list
       // later takes the bank branch of setActionType.
       if ((accountType.equalsIgnoreCase("Invst")) && (!footerEnabled)) {
         log.append("  ** Investment account is not supported.  Converting bank transactions to a bank account\n");
         this.accountType = "Bank";
       }
       entryCount += 1;
     }
     return accountOpen;
   }

   @Override
   public final boolean setActionType(String accountName) {
     super.setActionType(accountName);
     // Resetting here makes LEDGERBAL cover only the list opened by this call.
     balance = 0.0D;
     // Lists that carry no transactions return false and write nothing.
     if ((accountName.equalsIgnoreCase("Account")) || (accountName.equalsIgnoreCase("Prices")) || (accountName.equalsIgnoreCase("Cat")) || (accountName.equalsIgnoreCase("Tag")) || (accountName.equalsIgnoreCase("Memorized"))) {
       return false;
     }
     if (accountName.equalsIgnoreCase("Security")) {
       // Security lists are accepted only while the recorded account type is Invst, so not after
       // the Bank downgrade.
       return (this.accountType != null) && (this.accountType.equals("Invst")) ? true : false;
     }
     if (this.log != null) {
       this.log.append("Account number ");
     }
     // An account number that is null or shorter than 2 characters is replaced by the default
     // before it goes into ACCTID.
     if ((this.category == null) || (this.category.length() < 2)) {
       this.category = "1234567890";
       if (this.log != null) {
         this.log.append("not found, using default value of " + this.category + "\n");
       }
     } else {
       this.log.append(this.category + "\n");
     }
     // The second test sends an Invst list of a downgraded account through the bank layout.
     if ((accountName.equalsIgnoreCase("Bank")) || ((this.accountType.equals("Bank")) && (accountName.equalsIgnoreCase("Invst")))) {
       this.actionType = "Bank";
       if (this.log != null) {
         this.log.append("Bank routing number ");
       }
       // The routing number must have at least 6 characters and be 9 digits whose first two fall
       // in 00–12, 21–32, 61–72 or 80; for example 021000021 passes and 991234567 falls back to
       // the default.
       if ((this.memo == null) || (this.memo.length() < 6)) {
         this.memo = "122000661";
         if (this.log != null) {
           this.log.append("not found, using default value of " + this.memo + "\n");
         }
       } else if (!this.memo.matches("^((0[0-9])|(1[0-2])|(2[1-9])|(3[0-2])|(6[1-9])|(7[0-2])|80)([0-9]{7})$")) {
         this.memo = "122000661";
         if (this.log != null) {
           this.log.append("is not valid, using default value of " + this.memo + "\n");
         }
       } else if (this.log != null) {
         this.log.append(this.memo + "\n");
       }
       // Opens the response wrappers and the account block, then leaves BANKTRANLIST open;
       // clearActionType closes these in reverse order.
       openTag("BANKMSGSRSV1");
       openTag("STMTTRNRS");
       writeElement("TRNUID", "0", 0);
       openTag("STATUS");
       writeElement("CODE", "0", 0);
       writeElement("SEVERITY", "INFO", 0);
       closeTag("STATUS");
       openTag("STMTRS");
       writeElement("CURDEF", "USD", 0);
       openTag("BANKACCTFROM");
       // BANKID is cut to 9 characters and ACCTID to 22.
       writeElement("BANKID", this.memo, 9);
       writeElement("ACCTID", this.category, 22);
       writeElement("ACCTTYPE", "CHECKING", 0);
       closeTag("BANKACCTFROM");
       openTag("BANKTRANLIST");
       return true;
     }
     if (accountName.equalsIgnoreCase("CCard")) {
       // The credit-card statement has only ACCTID in its account block and also leaves
       // BANKTRANLIST open.
       openTag("CREDITCARDMSGSRSV1");
       openTag("CCSTMTTRNRS");
       writeElement("TRNUID", "0", 0);
       openTag("STATUS");
       writeElement("CODE", "0", 0);
       writeElement("SEVERITY", "INFO", 0);
       closeTag("STATUS");
       openTag("CCSTMTRS");
       writeElement("CURDEF", "USD", 0);
       openTag("CCACCTFROM");
       writeElement("ACCTID", this.category, 22);
       closeTag("CCACCTFROM");
       openTag("BANKTRANLIST");
       return true;
     }
     if (accountName.equalsIgnoreCase("Invst")) {
       // BROKERID comes from the inherited accountName; INVTRANLIST stays open for
       // writeTransaction.
       openTag("INVSTMTMSGSRSV1");
       openTag("INVSTMTTRNRS");
       writeElement("TRNUID", "0", 0);
       openTag("STATUS");
       writeElement("CODE", "0", 0);
       writeElement("SEVERITY", "INFO", 0);
       closeTag("STATUS");
       openTag("INVSTMTRS");
       writeElement("DTASOF", this.today.toCompactDate(), 0);
       writeElement("CURDEF", "USD", 0);
       openTag("INVACCTFROM");
       writeElement("BROKERID", this.accountName, 22);
       writeElement("ACCTID", this.category, 22);
       closeTag("INVACCTFROM");
       openTag("INVTRANLIST");
       this.datesWritten = false;
       return true;
     }
     return false;
   }

   @Override
   public final void clearActionType()
   {
     // Writes nothing unless a list is open; the branch must match the tags setActionType opened.
     if (this.actionType != null) {
       if (this.actionType.equalsIgnoreCase("Bank")) {
         closeTag("BANKTRANLIST");
         openTag("LEDGERBAL");
         // The balance is the running sum kept by writeBankTransaction.
         writeElement("BALAMT", amountFormat.format(this.balance), 0);
         writeElement("DTASOF", this.today.toCompactDate(), 0);
         closeTag("LEDGERBAL");

         closeTag("STMTRS");
         closeTag("STMTTRNRS");
         closeTag("BANKMSGSRSV1");
       } else if (this.actionType.equalsIgnoreCase("CCard")) {
         closeTag("BANKTRANLIST");
         openTag("LEDGERBAL");
         writeElement("BALAMT", amountFormat.format(this.balance), 0);
         writeElement("DTASOF", this.today.toCompactDate(), 0);
         closeTag("LEDGERBAL");

         closeTag("CCSTMTRS");
         closeTag("CCSTMTTRNRS");
         closeTag("CREDITCARDMSGSRSV1");
       } else if (this.actionType.equalsIgnoreCase("Invst")) {
         closeTag("INVTRANLIST");

         // The position list is written empty and the cash balances as zero.
         openTag("INVPOSLIST");
         closeTag("INVPOSLIST");

         openTag("INVBAL");
         writeElement("AVAILCASH", "0", 0);
         writeElement("MARGINBALANCE", "0", 0);
         writeElement("SHORTBALANCE", "0", 0);
         closeTag("INVBAL");

         closeTag("INVSTMTRS");
         closeTag("INVSTMTTRNRS");
         closeTag("INVSTMTMSGSRSV1");
         // The security list follows the closed investment message set and includes every entry
         // collected, not just those traded in this list.
         openTag("SECLISTMSGSRSV1");
         openTag("SECLIST");
         for (SortableEntry security : (ArrayList<SortableEntry>) securities) {
           SortableEntry se = security;
           openTag("STOCKINFO");
           openTag("SECINFO");
           openTag("SECID");
           // A missing symbol is written back into the shared entry, so later uses of it see the
           // dummy value.
           if (se.symbol == null) {
             this.log.append("ERROR, no Cusip found for " + se.label + ", using dummy value\n");
             se.symbol = "123456789";
           }
           writeElement("UNIQUEID", se.symbol, 9);
           // CUSIP means 3 digits, 5 upper-case letters or digits, then a digit, for example
           // 037833100; an id such as MUTF:VFIAX is labelled TICKER.
           writeElement("UNIQUEIDTYPE", se.symbol.matches("[0-9]{3}[A-Z0-9]{5}[0-9]") ? "CUSIP" : "TICKER", 0);
           closeTag("SECID");
           writeElement("SECNAME", se.label, 120);
           if ((se.code != null) && (se.code.length() > 0)) {
             writeElement("TICKER", se.code, 5);
           }
           closeTag("SECINFO");
           closeTag("STOCKINFO");
         }
         closeTag("SECLIST");
         closeTag("SECLISTMSGSRSV1");
       }
     }
     // The parent runs only after every tag opened for the list is closed.
     super.clearActionType();
   }

   @Override
   public final void addSecurity(String name, String ticker, String cusip, String securityType) {
     // The found or created entry is discarded; a security already in the list is not added twice.
     findOrAddSecurity(name, ticker, cusip, securityType);
   }

   private SortableEntry findOrAddSecurity(String label, String ticker, String cusip, String securityType) {
     SortableEntry se = null;
     // Nulls become empty strings so the length checks below can decide which fields take part in
     // matching.
     if (cusip == null) {
       cusip = "";
     }
     if (ticker == null) {
       ticker = "";
     }
     if (label == null) {
       label = "";
     }
     if (securities != null) {
       int i = 0; for (int iEnd = securities.size(); i < iEnd; i++) {
         se = (SortableEntry)securities.get(i);
         // A label or ticker counts only when non-empty, and a CUSIP only when longer than 5
         // characters; the first entry matching any one of them wins.
         if (((label.length() > 0) && (se.label.equalsIgnoreCase(label))) || ((ticker.length() > 0) && (se.code.equalsIgnoreCase(ticker))) || ((cusip.length() > 5) && (se.symbol.equalsIgnoreCase(cusip)))) {
           break;
         }
         // Clearing se on each miss leaves it null after the loop unless a match caused the break.
         se = null;
       }
       if (se == null) {
         // An identifier shorter than 9 characters is replaced. A 5-character ticker ending in X
         // gives MUTF:VFIAX. Any other ticker gives securityType or OTHER plus the ticker, e.g. OTHER:IBM.
         // With no ticker, the label's hash is used.
         if (cusip.length() < 9) {
           if (ticker.length() > 0) {
             if ((ticker.length() == 5) && (ticker.endsWith("X"))) {
               cusip = "MUTF:" + ticker;
             } else {
               cusip = (securityType == null) || (securityType.length() == 0) ? "OTHER" : securityType;
               cusip = cusip + ":" + ticker;
             }
           } else {
             cusip = "" + Math.abs(label.hashCode());
             this.log.append("    ** No CUSIP or ticker symbol found for " + label + ", creating dummy value\n");
           }
         }
         // Adding a security also raises lineCount, which changes the count embedded in later
         // generated FITIDs.
         securities.add(se = new SortableEntry(label, ticker, cusip, securityType));
         lineCount += 1;
       }
     }
     // Returns null when there is no securities list.
     return se;
   }

   @Override
   public final void writeTransaction(DisplayDate date, String fitid, ActionType type, String securityName, String ticker, String cusip, String securityTypeName, String category, String memo, double unitPrice, double shares, double fee, double total, String payee)
   {
     // DTSTART takes the date of the first transaction written after the list opened, not the
     // earliest date in the list.
     if (!this.datesWritten) {
       writeElement("DTSTART", date.toCompactDate(), 0);
       writeElement("DTEND", this.today.toCompactDate(), 0);
       this.datesWritten = true;
     }
     if (!this.finished) {
       // A type with no OFX name is a cash movement and is written as a plain statement
       // transaction.
       if (type.ofxName == null) {
         if (!this.actionType.equalsIgnoreCase("Bank")) {
           // Inside an investment list the transaction must be wrapped in INVBANKTRAN; a
           // downgraded account is in bank layout and needs no wrapper.
           openTag("INVBANKTRAN");
        }
         openTag("STMTTRN");
         writeElement("TRNTYPE", total < 0.0D ? "DEBIT" : "CREDIT", 0);
         writeElement("DTPOSTED", date.toCompactDate(), 0);
         writeElement("TRNAMT", amountFormat.format(total), 0);
         // The fitid argument is not used on this path. The id is the date, the formatted
         // lineCount and the amount with minus signs, commas, spaces and points removed, so an
         // amount formatted as -1,234.50 adds 123450.
         String result = date.toCompactDate() + this.yearFormat.format(this.lineCount) + amountFormat.format(total).replaceAll("[-, .]", "");
         writeElement("FITID", result, 0);
         // NAME falls back from payee, to category, to the action name.
         result = (payee != null) && (payee.length() > 0) ? payee : (category != null) && (category.length() > 0) ? category : type.actionName;
         writeElement("NAME", result, 0);
         writeElement("MEMO", memo, 255);
         closeTag("STMTTRN");
         writeElement("SUBACCTFUND", "CASH", 0);
         if (!this.actionType.equalsIgnoreCase("Bank")) {
           closeTag("INVBANKTRAN");
         }
       } else if ((securityName != null) && (securityName.length() > 0) || (type.ofxName == "MARGININTEREST")) {
         String securityType = null;
         SortableEntry se = null;
         boolean cash = false;
         if (type.ofxName != "MARGININTEREST") {
        	 // An exact match on name, ticker or CUSIP is tried first; only when none matches does
        	 // findOrAddSecurity create an entry.
        	 for (SortableEntry sometimes : (ArrayList<SortableEntry>) securities) {
        		 SortableEntry se2 = sometimes;
        		 if ((se2.label.equalsIgnoreCase(securityName)) || (se2.code.equalsIgnoreCase(ticker)) || (se2.symbol.equalsIgnoreCase(cusip))) {
        			 se = se2;
        			 break;
        		 }
        	 }
        	 if (se == null) {
        		 se = findOrAddSecurity(securityName, ticker, cusip, securityTypeName);
        	 }
         }
         // Buy and Sell open two nested aggregates, for example BUY plus STOCK gives BUYSTOCK
         // containing INVBUY; securityTypeName, as named in the file, picks the OFX security type.
         if ((type.actionName.equals("Buy")) || (type.actionName.equals("Sell"))) {
           cash = true;
           if (securityTypeName == null) {
             // With no type given, a ticker longer than 4 characters counts as a mutual
             // fund.
             securityType = (ticker != null) && (ticker.length() > 4) ? "MF" : "STOCK";
           }
           else if ((securityTypeName.equalsIgnoreCase("Bond")) || (securityTypeName.equals("CD")) || (securityTypeName.equals("US Savings Bond"))) {
             securityType = "DEBT";
           } else if ((securityTypeName.equalsIgnoreCase("Money Market")) || (securityTypeName.equals("Mutual Fund"))) {
             securityType = "MF";
           } else if ((securityTypeName.equalsIgnoreCase("Option")) || (securityTypeName.equals("Emp. Stock Opt."))) {
             securityType = "OPT";
           } else if ((securityTypeName.equalsIgnoreCase("Stock")) || (securityTypeName.equals("ESPP")) || (securityTypeName.equals("Market Index"))) {
             securityType = "STOCK";
           } else {
             securityType = "OTHER";
           }
           openTag(type.ofxName + securityType);
           openTag("INV" + type.ofxName);
         } else {
           openTag(type.ofxName);
        }

         boolean xfer = false;
         openTag("INVTRAN");
         // A supplied fitid is used only when it is longer than 5 characters. Otherwise the
         // security's symbol, if there is one, is placed into the generated id.
         String result = (fitid != null) && (fitid.length() > 5) ? fitid : date.toCompactDate() + (se == null ? "" : se.symbol) + yearFormat.format(lineCount) + amountFormat.format(total).replaceAll("[-, .]", "");
         writeElement("FITID", result, 255);
         writeElement("DTTRADE", date.toCompactDate(), 0);
         if (memo != null) {
           writeElement("MEMO", memo, 255);
        }
         closeTag("INVTRAN");
         // Margin interest has no security, so SECID is left out.
         if (type.ofxName != "MARGININTEREST") {
           openTag("SECID");
           writeElement("UNIQUEID", se.symbol, 0);
           writeElement("UNIQUEIDTYPE", se.symbol.matches("[0-9]{3}[A-Z0-9]{5}[0-9]") ? "CUSIP" : "TICKER", 0);
           closeTag("SECID");
         }
         if ((type.ofxName.equals("REINVEST")) || (type.ofxName.equals("INCOME"))) {
           // Later tests override earlier ones: an action name ending in Lg but containing Div
           // gives DIV, and any name containing Int gives INTEREST.
           String incomeType = "MISC";
           if (type.actionName.endsWith("Long")) {
             incomeType = "CGLONG";
           } else if (type.actionName.endsWith("Lg")) {
             incomeType = "CGLONG";
           } else if (type.actionName.endsWith("Mid")) {
             incomeType = "CGLONG";
           } else if (type.actionName.endsWith("Md")) {
             incomeType = "CGLONG";
           }
           if (type.actionName.endsWith("Short")) {
             incomeType = "CGSHORT";
           } else if (type.actionName.endsWith("Sh")) {
             incomeType = "CGSHORT";
           }
           if (type.actionName.contains("Div")) {
             incomeType = "DIV";
           }
           if (type.actionName.contains("Int")) {
             incomeType = "INTEREST";
           }
           writeElement("INCOMETYPE", incomeType, 0);
         } else if (type.ofxName.equals("CLOSUREOPT")) {
           // The option action is the action name in upper case.
           writeElement("OPTACTION", type.actionName.toUpperCase(), 0);
         } else if (type.ofxName.equals("TRANSFER")) {
           // Transfers write SUBACCTSEC here, and xfer stops the second one written after TOTAL.
           writeElement("SUBACCTSEC", "CASH", 0);
           xfer = true;
         }
         if ((cash) || (type.ofxName.equals("CLOSUREOPT")) || (type.ofxName.equals("TRANSFER"))) {
           // UNITS is the share count, negated for Sell.
           writeElement("UNITS", priceFormat.format(type.actionName.equals("Sell") ? -shares : shares), 0);
         }
         if (type.ofxName.equals("TRANSFER")) {
           // Drops the first four characters of the action name, so ShrsOut gives OUT; a name
           // shorter than four characters would throw.
           writeElement("TFERACTION", type.actionName.substring(4).toUpperCase(), 0);
           writeElement("POSTYPE", "LONG", 0);
         }
         if (type.ofxName.equals("CLOSUREOPT")) {
           writeElement("SHPERCTRCT", "100", 0);
         }
         // Transfers carry a price only when it is above 0.001.
         if ((cash) || ((type.ofxName.equals("TRANSFER")) && (unitPrice > 0.001D))) {
           writeElement("UNITPRICE", priceFormat.format(unitPrice), 0);
         }
         // Fees under one cent are left out.
         if (fee >= 0.01D) {
           writeElement("COMMISSION", amountFormat.format(fee), 0);
         }
         if ((!type.ofxName.equals("CLOSUREOPT")) && (!type.ofxName.equals("SPLIT")) && (!type.ofxName.equals("TRANSFER"))) {
           // Buys are written as outflows, so a total of 250 becomes -250.
           writeElement("TOTAL", amountFormat.format(type.actionName.equals("Buy") ? -total : total), 0);
         }
         if (!xfer) {
           writeElement("SUBACCTSEC", "CASH", 0);
         }
         if (type.ofxName.equals("REINVEST")) {
           writeElement("UNITS", priceFormat.format(shares), 0);
           writeElement("UNITPRICE", priceFormat.format(unitPrice), 0);
         }
         else if (type.ofxName.equals("SPLIT")) {
           // OLDUNITS takes the unit price field when it is positive and otherwise repeats the
           // share count.
           String s = unitPrice > 0.0D ? priceFormat.format(unitPrice) : priceFormat.format(shares);
           writeElement("OLDUNITS", s, 0);
           writeElement("NEWUNITS", priceFormat.format(shares), 0);
           writeElement("NUMERATOR", "1", 0);
           writeElement("DENOMINATOR", "1", 0);
         }
         // SUBACCTFUND is written only for types whose cashDirection is non-zero.
         if (type.cashDirection != 0) {
           writeElement("SUBACCTFUND", "CASH", 0);
         }
         if (cash) {
           // Closes the inner INV aggregate, writes the trade type the security type requires,
           // then closes the outer one, for example INVBUY, then BUYTYPE, then BUYSTOCK.
           closeTag("INV" + type.ofxName);
           if ((securityType == "MF") || (securityType == "STOCK")) {
             writeElement(type.ofxName + "TYPE", type.actionName.equals("ShtSell") ? "SELLSHORT" : type.ofxName, 0);
           } else if (securityType == "OPT") {
             // An option buy becomes BUYTOOPEN; a sell keeps SELL.
             writeElement("OPT" + type.ofxName + "TYPE", type.ofxName.equals("BUY") ? "BUYTOOPEN" : type.ofxName, 0);
             writeElement("SHPERCTRCT", "100", 0);
           } else if ((securityType == "DEBT") && (type.ofxName.equals("SELL"))) {
             writeElement("SELLREASON", "SELL", 0);
           }
           closeTag(type.ofxName + securityType);
         } else {
           closeTag(type.ofxName);
        }
       } else {
         // The transaction is dropped, but the counters below still advance.
         this.log.append("    ** No security name found, skipping transaction\n");
      }
     }
     // The counters advance even when finished is set or the entry was skipped.
     this.entryCount += 1;
     this.lineCount += 1;
     this.transactionCount += 1;
   }

   @Override
   public final void writeBankTransaction(DisplayDate date, String fitid, String transactionType, String payee, String checkNumber, String memo, double amount)
   {
     // The post-increment means the test sees the old count, and lineCount rises again at the end,
     // so each call adds 2; the start and end dates are written only when lineCount is zero on
     // entry.
     if (this.lineCount++ == 0) {
       writeElement("DTSTART", date.toCompactDate(), 0);
       writeElement("DTEND", this.today.toCompactDate(), 0);
     }
     if (!finished) {
       openTag("STMTTRN");
       String s = null;
       if (transactionType != null) {
         // Standard OFX type codes pass through unchanged but must match exactly in upper case.
         if ((transactionType.equals("CREDIT")) || (transactionType.equals("DEBIT")) || (transactionType.equals("INT")) || (transactionType.equals("DIV")) || (transactionType.equals("FEE")) || (transactionType.equals("SRVCHG")) || (transactionType.equals("DEP")) || (transactionType.equals("ATM")) || (transactionType.equals("POS")) || (transactionType.equals("XFER")) || (transactionType.equals("CHECK")) || (transactionType.equals("PAYMENT")) || (transactionType.equals("CASH")) || (transactionType.equals("DIRECTDEP")) || (transactionType.equals("DIRECTDEBIT")) || (transactionType.equals("REPEATPMT")) || (transactionType.equals("OTHER"))) {
           s = transactionType;
         }
         // deposit and TXFR are matched in any case and mapped to DEP and XFER.
         if (transactionType.equalsIgnoreCase("deposit")) {
           s = "DEP";
         }
         if (transactionType.equalsIgnoreCase("TXFR")) {
           s = "XFER";
         }
       }
       // Without a recognised code the sign decides: -5 gives DEBIT and 0 gives CREDIT.
       if (s == null) {
         s = amount < 0.0D ? "DEBIT" : "CREDIT";
       }
       writeElement("TRNTYPE", s, 0);
       writeElement("DTPOSTED", date.toCompactDate(), 0);
       writeElement("TRNAMT", amountFormat.format(amount), 0);
       // A supplied fitid is used only when longer than 5 characters; otherwise the id is built
       // from the date, the count and the amount digits.
       String result = (fitid != null) && (fitid.length() > 5) ? fitid : date.toCompactDate() + yearFormat.format(lineCount) + amountFormat.format(amount).replaceAll("[-, .]", "");
       writeElement("FITID", result, 255);
       // Check numbers are written only in bank statements, not credit-card ones.
       if (actionType.equalsIgnoreCase("Bank")) {
         writeElement("CHECKNUM", checkNumber, 0);
       }
       writeElement("NAME", payee, 32);
       writeElement("MEMO", memo, 255);
       closeTag("STMTTRN");
     }
     // The amount is added even when finished is set, so LEDGERBAL includes it.
     balance += amount;
     entryCount += 1;
     lineCount += 1;
     transactionCount += 1;
   }

   @Override
   public final void finish(TextSink log)
   {
     // The root opened in startAccount must be closed before the parent finishes the output.
     closeTag("OFX");
     super.finish(log);
   }

   @Override
   public final boolean isSupported() {
     return false;
   }

   private void openTag(String tagName) {
     // The tag is written before indent rises, so it sits at its parent's depth and its children
     // go one tab deeper.
     writeLine("<" + tagName + ">");
     indent += 1;
   }

   private void writeElement(String tagName, String value, int length) {
     // A null or empty value writes nothing, not even the tag.
     if ((value == null) || (value.equals(""))) {
       return;
     }
     // Escaping comes before truncation, so the limit counts the escaped characters; a length of 0
     // means no limit.
     value = value.replaceAll("\\&", "&amp;");
     value = value.replaceAll("<", "&lt;");
     value = value.replaceAll(">", "&gt;");
     if ((length > 0) && (value.length() > length)) {
       value = value.substring(0, length);
     }
     // SGML leaf elements are written without an end tag.
     writeLine("<" + tagName + ">" + value);
   }

   private void closeTag(String tagName) {
     // Lowering indent first puts the end tag at the same depth as its start tag; indent never
     // drops below zero.
     if (indent > 0) {
       indent -= 1;
     }
     writeLine("</" + tagName + ">");
   }

   private void writeRaw(String str) {
     if (output != null)
       try {
         // Bytes use the platform default charset; an IOException is printed and not rethrown, and
         // a null stream writes nothing.
         output.write(str.getBytes());
       } catch (IOException ex) {
         System.out.println("IOExeception: " + ex.getMessage());
         ex.printStackTrace();
       }
   }

   private void writeLine(String str)
   {
     String tabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
     // Each line ends in CRLF; a depth greater than the length of the tab string would make
     // substring throw.
     writeRaw(tabs.substring(0, this.indent) + str + "\r\n");
   }
}
