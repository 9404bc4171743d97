/*
 * Writes converted data as comma-separated text in sections. startFile opens a section with a
 * "!Type:" line and a column header. The write methods then add rows whose columns follow that
 * header, and endFile closes the section with a blank line. The methods use OutputWriter's shared
 * state: fileOpen and active decide whether rows are written, currentFile names the section, and
 * each row adds to entryCount, lineCount and, for transactions, transactionCount. All output goes
 * through writeText, which does nothing once finished is set.
 */
package com.cybemex.converter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import com.cybemex.io.TextSink;
import com.cybemex.util.QifDate;

public final class QifWriter extends OutputWriter {
  @Override
  public final boolean startAccount(String sectionType, String accountName, String accountType, String amount, String description, TextSink log) {
    return super.startAccount(sectionType, accountName, accountType, amount, description, log);
  }
  
  @Override
  public final boolean startFile(String fileType) {
    // The parent's startFile runs before the type is checked, so an unknown type still reaches it
    // before false is returned.
    super.startFile(fileType);
    if (fileType.equalsIgnoreCase("Account")) {
      writeText("!Type:Account\nAccount Name,Account Type,Line of Credit,Description\n");
    } else {
      if (fileType.equalsIgnoreCase("Invst")) {
        // The account name, then "^type" and "|description" only when those are non-null, follow
        // the section type on the header line.
        writeText("!Type:" + fileType + ";" + this.accountName + (this.accountType != null ? "^" + this.accountType : "") + (this.accountDescription != null ? "|" + this.accountDescription : "") + "\nDate,Action,Security,Cleared,Units,Price,Total,Commission,Transfer,Memo\n");
      } else {
        if (fileType.equalsIgnoreCase("Security")) {
          // The writer's own fileType field, set in the constructor, decides whether a Cusip
          // column is added; the fileType parameter only names the section.
          writeText("!Type:" + fileType + "\nSecurity Name,Symbol,Type" + (this.fileType.equalsIgnoreCase("OFX") ? ",Cusip" : "") + "\n");
        } else {
          if (fileType.equalsIgnoreCase("Prices")) {
            writeText("!Type:" + fileType + "\nSymbol,Price,Date\n");
          } else {
            if (fileType.equalsIgnoreCase("Cat")) {
              writeText("!Type:" + fileType + "\nCategory Name,Type,Tax Related,Tax Line,Description\n");
            } else {
              if (fileType.equalsIgnoreCase("Tag")) {
                writeText("!Type:" + fileType + "\nTag Name,Description\n");
              } else {
                if (fileType.equalsIgnoreCase("Memorized")) {
                  writeText("!Type:" + fileType + "\n,Type,Payee,,Total,Category,Tag,Memo,Address1,Address2,City,State,Postal Code,Country,Other,Split1C,Split1M,Split1,Split2C,Split2M,Split2,Split3C,Split3M,Split3,Split4C,Split4M,Split4,Split5C,Split5M,Split5,Split6C,Split6M,Split6,Split7C,Split7M,Split7,Split8C,Split8M,Split8,Split9C,Split9M,Split9,Split10C,Split10M,Split10\n");
                } else {
                  if ((fileType.equalsIgnoreCase("Bank")) || (fileType.equalsIgnoreCase("CCard")) || (fileType.equalsIgnoreCase("Cash"))) {
                    writeText("!Type:" + fileType + ";" + this.accountName + (this.accountType != null ? "^" + this.accountType : "") + (this.accountDescription != null ? "|" + this.accountDescription : "") + "\nDate,Number,Payee,Cleared,Amount,Category,Tag,Memo,Split1C,Split1M,Split1,Split2C,Split2M,Split2,Split3C,Split3M,Split3,Split4C,Split4M,Split4,Split5C,Split5M,Split5,Split6C,Split6M,Split6,Split7C,Split7M,Split7,Split8C,Split8M,Split8,Split9C,Split9M,Split9,Split10C,Split10M,Split10\n");
                  } else {
                    // Returns false for any other section type, and no header is written.
                    return false;
                  }
                }
              }
            }
          }
        }
      }
    }
    return true;
  }
  
  @Override
  public final void endFile() {
    // A blank line ends a section only while one is current.
    if (this.currentFile != null) {
      writeText("\n");
    }
    super.endFile();
  }
  
  @Override
  public final void writeMemo(String name, String description) {
    if (this.fileOpen) {
      // Writes two columns, matching the shape of the Tag section header.
      writeText(quoteField(name) + "," + quoteField(description) + "\n");
      this.entryCount += 1;
      this.lineCount += 1;
    }
  }
  
  @Override
  public final void writeTransaction(String name, String type, String description, String creditLimit) {
    if (this.fileOpen) {
      // Writes a row in the column order of the Account header: name, type, credit limit,
      // description.
      writeText(quoteField(name) + "," + quoteField(type) + "," + quoteField(creditLimit) + "," + quoteField(description) + "\n");
      this.entryCount += 1;
      this.lineCount += 1;
    }
  }
  
  @Override
  public final void writeStatement(String name, String symbol, String cusip, String type) {
    if (this.fileOpen) {
      // The Cusip column appears only for OFX writers, and it is left empty there when cusip is
      // null, so rows keep the header's column count.
      writeText(quoteField(name) + "," + quoteField(symbol) + "," + quoteField(type) + (this.fileType.equalsIgnoreCase("OFX") ? "," + (cusip != null ? quoteField(cusip) : "") : "") + "\n");
      this.entryCount += 1;
      this.lineCount += 1;
    }
  }
  
  @Override
  public final void writeCategory(String category, String type, boolean taxRelated, String taxLine, String description) {
    if (this.fileOpen) {
      writeText(quoteField(category) + "," + quoteField(type) + "," + (taxRelated ? "Tax" : "") + "," + quoteField(taxLine) + "," + quoteField(description) + "\n");
      this.entryCount += 1;
      this.lineCount += 1;
    }
  }
  
  @Override
  public final void writeSecurity(QifDate date, String symbol, String price) {
    if (this.fileOpen) {
      // Writes columns in Prices header order: symbol, price, then the date formatted by QifDate
      // using writeHeader.
      writeText(quoteField(symbol) + "," + quoteField(price) + "," + date.formatDate(this.writeHeader) + "\n");
      this.entryCount += 1;
      this.lineCount += 1;
    }
  }
  
  @Override
  public final void writeInvestment(QifDate date, String payee, String category, String tag, String cleared, String number, String memo, double amount) {
    if (this.active) {
      // No newline ends this row, so writePrice can add split columns to the same line; writeEnd
      // supplies the newline.
      writeText(date.formatDate(this.writeHeader) + "," + (number != null ? number : "") + "," + quoteField(payee != null ? payee : "") + "," + (cleared != null ? cleared : "") + "," + this.formatMoney.format(amount) + "," + quoteField(category != null ? category : "") + "," + quoteField(tag != null ? tag : "") + "," + quoteField(memo != null ? memo : ""));
      
      this.entryCount += 1;
      this.lineCount += 1;
      this.transactionCount += 1;
    }
  }
  
  @Override
  public final void writeInvestmentTransaction(QifDate date, TransactionType transType, String security, String transfer, String cleared, String memo, double price, double units, double commission, double total)
  {
    if (this.active) {
      // Values of 0.01 or less, including zero and negatives, are written as empty columns; units
      // use formatRate and price uses the more precise formatRatePrecise.
      writeText(date.formatDate(this.writeHeader) + "," + transType.keyword + "," + quoteField(security) + "," + (cleared != null ? cleared : "") + "," + quoteField(units > 0.01D ? this.formatRate.format(units) : "") + "," + quoteField(price > 0.01D ? this.formatRatePrecise.format(price) : "") + "," + quoteField(total > 0.01D ? this.formatMoney.format(total) : "") + "," + quoteField(commission > 0.01D ? this.formatMoney.format(commission) : "") + "," + quoteField(transfer != null ? transfer : "") + "," + quoteField(memo != null ? memo : "") + "\n");
      
      this.entryCount += 1;
      this.lineCount += 1;
      this.transactionCount += 1;
    }
  }
  
  @Override
  public final void writePrice(double amount, String category, String memo) {
    // Appends category, memo and amount to the open row; this is also allowed in an open Memorized
    // section, and no counters change.
    if ((this.active) || ((this.fileOpen) && ("Memorized".equals(this.currentFile)))) {
      writeText("," + quoteField(category != null ? category : "") + "," + quoteField(memo != null ? memo : "") + "," + this.formatMoney.format(amount));
    }
  }
  
  @Override
  public final void writeSplits(String type, String payee, String category, String tag, String total, String memo, String[] addressLines)
  {
    if (this.fileOpen) {
      // Leaves an empty column between payee and total to match the Memorized header; addressLines
      // must have at least seven entries, filling Address1 through Other.
      writeText("," + quoteField(type) + "," + quoteField(payee != null ? payee : "") + "," + "," + quoteField(total) + "," + quoteField(category != null ? category : "") + "," + quoteField(tag != null ? tag : "") + "," + quoteField(memo != null ? memo : "") + "," + quoteField(addressLines[0] != null ? addressLines[0] : "") + "," + quoteField(addressLines[1] != null ? addressLines[1] : "") + "," + quoteField(addressLines[2] != null ? addressLines[2] : "") + "," + quoteField(addressLines[3] != null ? addressLines[3] : "") + "," + quoteField(addressLines[4] != null ? addressLines[4] : "") + "," + quoteField(addressLines[5] != null ? addressLines[5] : "") + "," + quoteField(addressLines[6] != null ? addressLines[6] : ""));
      
      this.entryCount += 1;
      this.lineCount += 1;
      this.transactionCount += 1;
    }
  }
  
  @Override
  public final void writeEnd() {
    writeText("\n");
  }
  
  public QifWriter(String fileType, OutputStream outputStream, boolean writeHeader) {
    // Writes are buffered, so output appears only once the stream is flushed or closed.
    super(fileType, true);
    this.output = new BufferedOutputStream(outputStream);
    this.writeHeader = writeHeader;
  }
  
  private static String quoteField(String text) {
    // Only text with a comma is quoted; other text, even with quotes, passes unchanged, and null
    // throws, which is why callers replace nullable values with "".
    if (!text.contains(",")) {
      return text;
    }
    // Example: a,"b" becomes "a,""b""" once quotes are doubled and the text is wrapped.
    String val = text.replace("\"", "\"\"");
    val = val.replace("\t", "\\t");
    return "\"" + val + "\"";
  }
  
  /**
   * Text is dropped when there is no output stream or the writer is finished.
   */
  private void writeText(String text) { if ((this.output == null) || (this.finished)) {
      return;
    }
    
    try {
      // getBytes uses the platform's default charset.
      this.output.write(text.getBytes());
    } catch (IOException e) {
      // I/O failures are printed and then thrown on, so the conversion stops.
      System.out.println("FileNotFoundExeception: " + e.getMessage());
      e.printStackTrace();
      throw new UncheckedIOException(e); }
  }
}
