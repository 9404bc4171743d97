/*
 * Turns QIF text into calls on an OutputWriter: lines are read one by one, each line's first
 * character selects which record field its remaining text fills, and a '^' line hands the gathered
 * record to the writer. Lines starting with '!' switch between sections such as investment,
 * security, price, category, tag, memorized payee, account list and bank-style accounts; each
 * switch ends the writer's current file and starts the next one. The record fields are instance
 * fields that are reset when a new record begins, and the section flags live in locals of
 * getSplitRanges. parseDate reads the D and price dates using monthFirst and counts dates that
 * fall out of range.
 */
package com.cybemex.qif;

import com.cybemex.converter.Converter;
import com.cybemex.converter.OutputWriter;
import com.cybemex.converter.TransactionType;
import com.cybemex.converter.TransactionTypes;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.io.InputSource;
import com.cybemex.io.ProgressListener;
import com.cybemex.io.TextSink;
import com.cybemex.qif.support.TextUtil;
import com.cybemex.util.QifDate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Holds the fields of the record being read; they persist between lines until the next record's
 * first line resets most of them.
 */
public final class QifParser extends Converter {

	/**
	 * Starts empty, and a run with more than one record and no Type header reports an error;
	 * "Invst" makes N lines actions and $ lines investment amounts.
	 */
	private String accountType = "";
	private String name;
	private String memo;
	private String accountLimit;
	/**
	 * Seven slots, replaced for each record; when the City, State ZIP pattern matches, slots 2, 3
	 * and 4 hold city, state and ZIP.
	 */
	private String[] address;
	/**
	 * When non-null, the next line is treated as the header "Type:" plus this text, whatever its
	 * first character.
	 */
	private String pendingHeader;
	private String action;
	private String quantity;
	private String price;
	private String uAmount;
	private String amount;
	private String security;
	private String itemType;
	private String investmentAmount;
	private String category;
	private String cStatus;
	private String checkNumber;
	private String payee;
	private String commissionText;
	private String memorizedType;
	private String securityName;
	private String taxSchedule;
	private String taxFlag;
	private String categoryKind;
	private String categoryClass;
	private char recordCode;
	private double value;
	private double shares;
	private double priceValue;
	private double commission;
	private QifDate date;
	/**
	 * Counts A lines in the current record and picks the address slot for each.
	 */
	private int addressLine;
	/**
	 * Counts ended records, plus any single account flushed by an AutoSwitch header.
	 */
	private int records;
	private int lineNumber;
	/**
	 * Result of the last startAccount or startFile; while false, each ended record only adds to
	 * the skipped count.
	 */
	private boolean accepted = false;
	/**
	 * Character count plus two per line for the line ending, used only as an estimate for
	 * progress.
	 */
	private long bytesRead = 0L;
	/**
	 * Account name passed to startAccount for the sections that follow an account list.
	 */
	private String autoSwitchAccount = null;
	private BufferedReader reader;

	/**
	 * A null charsetName uses the platform default; an unknown name makes Charset.forName throw
	 * here, before any line is read.
	 */
	public QifParser(InputSource source, String log, boolean monthFirst, String charsetName) {
		super(source, log);
		this.monthFirst = monthFirst;
		reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(m_ins),
				charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName)));
		pendingHeader = null;
	}

	/**
	 * Reads the QIF data line by line. Header lines starting with '!' select how the following records are
	 * interpreted; the fields of a record are collected until '^' ends it, and the record is then passed to the
	 * writer as a security, category, tag, price, account, memorized payee or transaction.
	 */
	@Override
	public final Integer[] getSplitRanges(OutputWriter writer, ProgressListener progress, TextSink log) {
		reporter = context.reporter;
		date = new QifDate();
		// Split arrays start at 50 entries and are doubled when an S line needs more.
		String[] splitCats = new String[50];
		String[] splitMemos = new String[50];
		double[] splitAmounts = new double[50];
		boolean memorized = false;
		// True so that the first line read resets the record fields.
		boolean newRecord = true;
		boolean securityList = false;
		boolean categoryList = false;
		boolean accountList = false;
		boolean priceList = false;
		boolean autoSwitch = false;
		boolean cashAsBank = false;
		boolean hasSplit = false;
		boolean noTypeReported = false;
		boolean tagList = false;
		String autoSwitchName = null;
		String autoSwitchType = null;
		String autoSwitchMemo = "";
		String autoSwitchLimit = "";
		int accountCount = 0;
		int splitIndex = 0;
		// Set for unsupported Type headers; while set, D lines are kept as memo text and the
		// invalid-transaction warning is not issued.
		boolean ignoringType = false;
		int skippedCount = 0;
		lineNumber = 0;
		records = 0;
		// The outer loop never repeats: the inner loop only ends through the break at end of input
		// or an IOException, and the return follows either way.
		while (true) {
			try {
				while (true) {
					// 0 while reading, 1 at the end of a record, -1 at the end of the input
					int recordEnd = 0;
					while (recordEnd == 0) {
						String qifLine = reader.readLine();
						lineNumber++;
						if (qifLine == null) {
							recordEnd = -1;
							break;
						}
						// Example: a 48-character line adds 50; progress is reported every 250
						// lines and is capped at 100.
						bytesRead += qifLine.length() + 2;
						if (lineNumber % 250 == 0 && progress != null) {
							progress.reportProgress(bytesRead >= m_len ? 100 : (int) (bytesRead * 100L / m_len));
						}

						// The date is not reset here, so a record without a D line reuses the date
						// of the record before it; splitIndex -1 means the record has no splits
						// yet.
						if (newRecord) {
							quantity = null;
							investmentAmount = null;
							commissionText = null;
							price = null;
							uAmount = null;
							amount = null;
							itemType = "";
							taxFlag = "";
							taxSchedule = "";
							categoryKind = "";
							categoryClass = "";
							checkNumber = "";
							category = "";
							payee = "";
							memo = "";
							cStatus = "";
							action = "";
							securityName = "";
							name = "";
							security = "";
							splitIndex = -1;
							newRecord = false;
							hasSplit = false;
							address = new String[7];
							addressLine = 0;
						}

						// An empty line gets the code ' ', which no branch handles, so it is
						// ignored.
						if (qifLine.length() > 0) {
							recordCode = qifLine.charAt(0);
							qifLine = qifLine.substring(1);
						} else {
							recordCode = ' ';
						}

						if (recordCode != '!' && pendingHeader == null) {
							if (recordCode == 'A') { // A address line
								addressLine++;
								// Example "Springfield, IL 62704": the comma split gives
								// "Springfield" and " IL 62704", whose space split is "", "IL",
								// "62704", so indexes 1 and 2 pick state and ZIP; addressLine 5
								// sends the next line to slot 5.
								if (qifLine.matches("^[\\w\\s]*, \\w{2} \\d{5}")) { // City, State ZIP
									String[] parts = qifLine.split(",");
									address[2] = parts[0];
									String[] sublineparts = parts[1].split(" ");
									address[3] = sublineparts[1];
									address[4] = sublineparts[2];
									addressLine = 5;
								} else if (qifLine.length() > 0 && addressLine > 1 && addressLine <= 7) {
									// slot 2 is kept for the city line
									address[addressLine <= 3 ? addressLine - 2 : addressLine - 1] = qifLine;
								}
							} else if (recordCode == 'C') { // c cleared status
								cStatus = qifLine;
							} else if (recordCode == 'D') { // d date
								// In list sections or an ignored type, the D text is a description
								// and is kept as memo.
								if (!categoryList && !accountList && !ignoringType && !tagList) {
									date = parseDate(qifLine);
								} else {
									memo = qifLine;
								}
							} else if (recordCode == 'E') { // e memo line for split
								// In a category list E marks an expense category; elsewhere it is
								// the memo of the current split, once an S or $ line has started
								// one.
								if (categoryList) {
									categoryKind = "Expense";
								} else if (hasSplit) {
									splitMemos[splitIndex] = qifLine;
								}
							} else if (recordCode == 'I') {
								if (categoryList) {
									categoryKind = "Income";
								} else if (qifLine.length() > 0 && qifLine.compareTo("0") != 0
										&& qifLine.compareTo("0.0") != 0 && qifLine.compareTo("0.00") != 0) {
									price = qifLine;
									if (price.compareTo("1") == 0 || price.compareTo("1.0") == 0) {
										price = "1.00";
									}
								}
							} else if (recordCode == 'K') {
								memorizedType = qifLine;
							} else if (recordCode == 'L') {
								// In an account list L holds the credit limit, which is kept in
								// amount.
								if (accountList) {
									amount = qifLine;
								} else {
									category = qifLine;
								}
								// Example "Groceries/Home" becomes category "Groceries" and class
								// "Home"; a bracketed transfer such as "[Savings]" is left whole.
								if (!category.startsWith("[") && category.indexOf('/') > 0) {
									final String[] parts = category.split("/");
									category = parts[0];
									categoryClass = parts[1];
								}
							} else if (recordCode == 'M') { // m memo
								// Quoted memo text is unwrapped and doubled quotes "" become a
								// single quote.
								if (qifLine.length() > 1 && qifLine.startsWith("\"") && qifLine.endsWith("\"")) {
									String data = qifLine.substring(1, qifLine.length() - 1); // get the memo field
									data = data.replaceAll("\"\"", "\""); // replace double quotes with a single quote
									data = data.replaceAll("\\\"", "\"");
									data = data.replaceAll("\\t", "\t");
									memo = data;
								} else {
									memo = qifLine;
								}
								// A leading '-' is removed from the memo.
								if (memo.startsWith("-")) {
									memo = memo.substring(1);
								}
							} else if (recordCode == 'N') { // n check number, security action or list entry name
								// N is a check number in bank-style sections, an action in
								// investment sections, and the entry name in security, category,
								// account and tag lists.
								if (!securityList && !categoryList && !accountList && !tagList) {
									if (accountType.equals("Invst")) {
										action = qifLine;
									} else {
										checkNumber = qifLine;
									}
								} else {
									name = qifLine;
									// With AutoSwitch the name of the first account-list entry is
									// remembered for its deferred write.
									if (accountList && autoSwitch && accountCount == 0) {
										autoSwitchName = qifLine;
									}
								}
							} else if (recordCode == 'O') {
								commissionText = qifLine;
							} else if (recordCode == 'P') { // P payee
								payee = qifLine;
							} else if (recordCode == 'Q') {
								// Zero spellings are ignored, so quantity stays null and may be
								// derived from amount and price.
								if (qifLine.length() > 0 && qifLine.compareTo("0") != 0 && qifLine.compareTo("0.0") != 0
										&& qifLine.compareTo("0.00") != 0) {
									quantity = qifLine;
								}
							} else if (recordCode == 'R') {
								if (categoryList) {
									taxSchedule = qifLine;
								}
							} else if (recordCode == 'S') { // S split
								if (securityList) {
									securityName = qifLine;
								} else {
									// Each S line starts a new split with a zero amount and an
									// empty memo; at 50 entries the arrays grow to 100.
									splitIndex++;
									if (splitIndex >= splitCats.length) {
										int newLength = splitCats.length * 2;
										splitCats = Arrays.copyOf(splitCats, newLength);
										splitMemos = Arrays.copyOf(splitMemos, newLength);
										splitAmounts = Arrays.copyOf(splitAmounts, newLength);
									}
									splitCats[splitIndex] = qifLine;
									splitAmounts[splitIndex] = 0.0;
									splitMemos[splitIndex] = "";
									hasSplit = true;
								}
							} else if (recordCode == 'T') { // T transaction amount
								// T is the tax flag in a category list, the amount in transactions
								// (zero spellings ignored) and the item type in security and
								// account lists.
								if (categoryList) {
									taxFlag = "Tax";
								} else if (!securityList && !accountList) {
									if (qifLine.length() > 0 && qifLine.compareTo("0") != 0
											&& qifLine.compareTo("0.0") != 0 && qifLine.compareTo("0.00") != 0) {
										amount = qifLine;
									}
								} else {
									itemType = qifLine;
									if (accountList && autoSwitch && accountCount == 0) {
										autoSwitchType = qifLine;
									}
								}
							} else if (recordCode == 'U') {
								uAmount = qifLine;
							} else if (recordCode == 'Y') {
								security = qifLine;
							} else if (recordCode == '$') { // dollar amount
								// Outside investment sections $ is a split amount; a $ with no S
								// before it opens a split whose category is a single space.
								if (accountType.equals("Invst")) {
									investmentAmount = qifLine;
								} else {
									if (!hasSplit) {
										splitIndex++;
										splitCats[splitIndex] = " ";
										hasSplit = true;
									}
									splitAmounts[splitIndex] = parseAmount(qifLine);
								}
							} else if (recordCode == '"') { // stock prices
								// Example line `"XYZ",10 1/4,"3/15/21"`: after the leading quote
								// is gone the comma split gives `XYZ"`, `10 1/4` and `"3/15/21"`,
								// so the name loses its last character and the date its
								// surrounding quotes.
								if (priceList) {
									final String[] parts = qifLine.split(",");
									securityName = parts[0].substring(0, parts[0].length() - 1);
									price = parts[1];
									date = parseDate(parts[2].substring(1, parts[2].length() - 1));
									int pos;
									if ((pos = price.indexOf('/')) > 0) {
										// Fraction prices: "10 1/4" gives 10 + 1/4 = 10.25 and
										// "3/8" gives 0.375, then the value is reformatted with
										// amountFormat.
										int space = price.indexOf(' ');
										priceValue = space <= 0
												? (double) parseInt(price.substring(0, pos)) / parseInt(price.substring(pos + 1))
												: parseInt(price.substring(0, space)) + (double) parseInt(price.substring(space + 1,
												pos)) / parseInt(price.substring(pos + 1));
										price = OutputWriter.amountFormat.format(priceValue);
									}
								}
							} else if (recordCode == '^') {
								// end of record found
								recordEnd = 1;
							}
						} else {
							ignoringType = false;
							// Example "!Type:Bank": header "Type" and arg "Bank", trimmed and
							// passed through TextUtil.normalize; text without a colon after its
							// first character is all header and arg stays empty.
							String header = recordCode == '!' ? qifLine : "Type:" + pendingHeader;
							pendingHeader = null;
							int pos = header.indexOf(':');
							String arg = "";
							if (pos > 0) {
								arg = TextUtil.normalize(header.substring(pos + 1).trim());
								header = header.substring(0, pos);
							}

							// A header that ends an account list of exactly one AutoSwitch entry,
							// containing "AutoSwitch" past its first character, flushes that single
							// buffered account as a short account list.
							if (accountList && accountCount == 1 && qifLine.indexOf("AutoSwitch") > 0) {
								if (accepted = writer.startFile("Account")) {
									reporter.reportDetail("Processing short account list at line " + lineNumber + "\n");
									writer.writeTransaction(autoSwitchName, autoSwitchType, autoSwitchMemo, autoSwitchLimit);
									accountType = "Account";
									reporter.reportDetail(lineNumber + ": " + autoSwitchName + "  " + autoSwitchType + "\n");
								}
								// The flushed account counts as a record and the account list
								// restarts its count.
								records++;
								accountCount = 0;
							}

							if (header.compareToIgnoreCase("Type") == 0) {
								accountType = arg;
								// A new section starts unless the security, price or cash-as-bank
								// mode is on and the type equals the writer's current file, in
								// which case a repeated header such as a second Type:Security
								// keeps the same section.
								if (!securityList && !priceList && !cashAsBank || !accountType.equals(writer.currentFile)) {
									if (accepted) {
										if (writer.active) {
											reporter.reportProgress("Finished " + writer.accountName + ", created "
													+ writer.lineCount + " transactions\n");
										} else {
											reporter.reportProgress("Finished "
													+ (writer.currentFile != null ? writer.currentFile : accountType)
													+ " section, created " + writer.lineCount + " entries\n");
										}
									}
									// The previous section is closed before any list flag is
									// changed, and an active writer is reset for the next account.
									writer.endFile();
									if (writer.active) {
										writer.reset();
									}
									// The AutoSwitch account name becomes the account that the new
									// section is opened for.
									if (autoSwitch && autoSwitchName != null) {
										autoSwitchAccount = autoSwitchName;
									}
									// All section flags are cleared so that only the branch below
									// sets the one that fits the new type.
									securityList = false;
									priceList = false;
									categoryList = false;
									memorized = false;
									ignoringType = false;
									accountList = false;
									tagList = false;

									if (accountType.equals("Invst")) {
										if ((accepted = writer.startAccount("Invst", autoSwitchAccount, null, null, null, reporter))
												&& (accepted = writer.startFile("Invst"))) {
											reporter.reportProgress("Processing investment account " + writer.getAccountName());
										}
									} else if (accountType.equals("Security")) {
										if (accepted = writer.startFile("Security")) {
											reporter.reportProgress("Processing security list");
										}
										securityList = true;
									} else if (accountType.equals("Prices")) {
										if (accepted = writer.startFile("Prices")) {
											reporter.reportProgress("Processing Prices");
										}
										priceList = true;
									} else if (accountType.equals("Cat")) {
										if (accepted = writer.startFile("Cat")) {
											reporter.reportProgress("Processing category list");
										}
										categoryList = true;
									} else if (accountType.equals("Tag")) {
										if (accepted = writer.startFile("Tag")) {
											reporter.reportProgress("Processing tag list");
										}
										tagList = true;
									} else if (accountType.equals("Memorized")) {
										if (accepted = writer.startFile("Memorized")) {
											reporter.reportProgress("Processing memorized payees");
										}
										memorized = true;
									} else if (!accountType.equals("Bank") && !accountType.equals("CCard")
											&& !accountType.equals("Cash") && !accountType.equals("Oth L")
											&& !accountType.equals("Oth A")) {
										reporter.reportWarning("Ignoring type: " + accountType);
										writer.lineCount = 0;
										ignoringType = true;
									} else {
										if (!accountType.equals("Cash") && !accountType.equals("Oth L")
												&& !accountType.equals("Oth A")) {
											accountType = accountType.equals("Bank") ? "Bank" : "CCard";
										} else {
											// cashAsBank is announced once and is not cleared
											// again in this method.
											if (!cashAsBank) {
												reporter.reportProgress("Processing Cash, Asset or Liability account as Bank account");
											}
											cashAsBank = true;
										}
										// The account name comes from autoSwitchAccount when set,
										// otherwise from the current record's name field.
										if ((accepted = writer.startAccount(accountType,
												autoSwitchAccount != null ? autoSwitchAccount : name, null, null, null, reporter))
												&& (accepted = writer.startFile(accountType))) {
											reporter.reportProgress((accountType.equals("CCard") ? "Processing credit card account "
													: "Processing bank account ") + writer.getAccountName());
										}
									}
									// The warning uses the writer's message, then its notice, then
									// a generic text.
									if (!accepted) {
										reporter.reportWarning(writer.message != null ? writer.message
												: writer.notice != null ? writer.notice
												: "Transaction not writeable");
									}
								}
							} else if (header.equals("Account")) {
								writer.endFile();
								if (autoSwitch) {
									autoSwitchName = null;
									autoSwitchType = null;
								}
								accountList = true;
								tagList = false;
								categoryList = false;
								securityList = false;
								accountCount = 0;
							} else if (header.compareToIgnoreCase("Option") == 0) {
								writer.endFile();
								if (arg.compareToIgnoreCase("AutoSwitch") == 0) {
									autoSwitch = true;
									autoSwitchName = null;
									autoSwitchType = null;
									tagList = false;
									categoryList = false;
									securityList = false;
								}
							} else if (header.compareToIgnoreCase("Clear") == 0) {
								writer.endFile();
								if (arg.compareToIgnoreCase("AutoSwitch") == 0) {
									autoSwitchName = null;
									autoSwitchType = null;
									tagList = false;
									categoryList = false;
									securityList = false;
									accountList = false;
								}
							} else {
								// Any other header is only warned about and changes no section
								// state.
								reporter.reportWarning("Unrecognized directive: " + header + "\n");
							}
						}
					}

					// When the input name does not match registrationPattern and the writer has
					// passed PreferenceHelper.maxRecentFiles transactions, the writer is marked
					// finished.
					if (!registrationPattern.matcher(m_sInputName).find()
							&& writer.transactionCount > PreferenceHelper.maxRecentFiles) {
						writer.markFinished();
					}

					// One record without a type is tolerated; from the second on the error is
					// reported once.
					if (accountType.equals("") && records > 1) {
						if (!noTypeReported) {
							reporter.reportError(lineNumber + ": No QIF Type found, unable to process");
						}
						noTypeReported = true;
					}

					// At the end of input the last section is closed, and the summary and date
					// warning are issued before the writer finishes.
					if (recordEnd == -1) {
						writer.endFile();
						reporter.reportSummary("Total: Processed " + lineNumber + " Lines, " + records + " Records, "
								+ skippedCount + " Skipped.\n");
						// A single invalid date gives no warning; two or more do.
						if (invalidDateCount > 1) {
							reporter.reportWarning("Found " + invalidDateCount
									+ " invalid dates.\n   Please check the Settings for US/European Dates.\n");
						}
						writer.finish(reporter);
						break;
					}

					// Records are dispatched in this order: not accepted, security, category, tag,
					// price, account list, investment, non-bank or undated, then bank-style
					// transactions.
					records++;
					if (!accepted) {
						skippedCount++;
					} else if (securityList) {
						if (name != null && name.length() > 0) {
							writer.writeStatement(name, securityName, null, itemType);
							reporter.reportDetail(lineNumber + ": " + name + "  " + securityName + " " + itemType + "\n");
						} else {
							reporter.reportWarning(lineNumber + ": Skipping empty security");
							skippedCount++;
						}
					} else if (categoryList) {
						writer.writeCategory(name, categoryKind, taxFlag.equals("Tax"), taxSchedule, memo);
						reporter.reportDetail(lineNumber + ": " + name + "  " + categoryKind + "\n");
					} else if (tagList) {
						writer.writeMemo(name, memo);
						reporter.reportDetail(lineNumber + ": " + name + "\n");
					} else if (priceList && date != null) {
						parseAmount(price);
						writer.writeSecurity(date, securityName, price);
					} else if (accountList) {
						// The limit is the L value of the account entry, or empty without one.
						if (amount != null) {
							accountLimit = amount;
						} else {
							accountLimit = "";
						}
						// With AutoSwitch, the first account is added when the second entry
						// arrives, using its remembered name, type, description and limit. Each
						// entry from the second onward is then added as itself.
						if (autoSwitch && accountCount == 1) {
							reporter.reportDetail("Processing account list\n");
							writer.startFile("Account");
							parseAmount(accountLimit);
							writer.writeTransaction(autoSwitchName, autoSwitchType, autoSwitchMemo, autoSwitchLimit);
							accountType = "Account";
							reporter.reportDetail(lineNumber + ": Account" + name + "  " + itemType + "\n");
						}
						// Example with AutoSwitch and entries A, B, C: A only has its name, memo
						// and limit remembered; B writes A then B; C writes C. An AutoSwitch
						// header after A alone flushes A instead.
						if ((!autoSwitch || accountCount > 0) && records > 0) {
							if (accountCount > 0) {
								parseAmount(accountLimit);
								writer.writeTransaction(name, itemType, memo, accountLimit);
							} else {
								// Without AutoSwitch the entry names the account of the section
								// that follows.
								autoSwitchAccount = name;
							}
							reporter.reportDetail(lineNumber + ": Account " + name + "  " + itemType + "\n");
						}
						// Only the first entry's memo and limit are kept for its deferred write.
						if (accountCount == 0) {
							autoSwitchMemo = memo;
							autoSwitchLimit = accountLimit;
						}
						accountCount++;
					} else if (accountType.equals("Invst") && date != null) {
						// A $ line overrides a T amount in investment records.
						if (investmentAmount != null) {
							amount = investmentAmount;
						}
						if (amount != null) {
							value = parseAmount(amount);
						} else {
							value = 0.0;
						}
						if (price != null) {
							priceValue = parseAmount(price);
						} else {
							priceValue = 0.0;
						}
						// A missing commission counts as zero, with empty text.
						if (commissionText == null) {
							commission = 0.0;
							commissionText = "";
						} else {
							commission = parseAmount(commissionText);
						}

						// Without an amount, the first token after "value of" in the memo that
						// parses as positive becomes the amount and value.
						if (amount == null && memo.toLowerCase().contains("value of")) {
							int pos = memo.toLowerCase().indexOf("value of");
							final String[] parts = memo.substring(pos + 8).split(" ");
							for (int i = 0; i < parts.length; i++) {
								if ((value = parseAmount(parts[i])) > 0.0) {
									amount = OutputWriter.amountFormat.format(value);
									break;
								}
							}
						}

						// Example: amount 1010, commission 10 and price 50 give (1010 - 10) / 50 =
						// 20 shares; a Buy, Sell, ReinvDiv or ReinvInt with no price uses price
						// 1.00, so 500 with no commission is 500 shares.
						if (quantity == null) {
							shares = 0.0;
							if (price != null && amount != null) {
								shares = (value - commission) / priceValue;
								quantity = OutputWriter.quantityFormat.format(shares);
							} else if (action.indexOf("Buy") == 0 || action.indexOf("Sell") == 0
									|| action.compareTo("ReinvDiv") == 0 || action.compareTo("ReinvInt") == 0) {
								price = "1.00";
								priceValue = 1.0;
								shares = value - commission;
								quantity = OutputWriter.quantityFormat.format(shares);
							}
						} else {
							shares = parseAmount(quantity);
						}

						if (price == null) {
							// Example: 20 shares, amount 1010 and commission 10 give 1000 / 20 =
							// 50; the price is only derived when value minus commission exceeds
							// 0.01 in size.
							if (quantity != null && amount != null && Math.abs(value - commission) > 0.01) {
								priceValue = (value - commission) / shares;
								price = OutputWriter.quantityFormat.format(priceValue);
							} else {
								price = "";
							}
						} else {
							priceValue = parseAmount(price);
						}
						if (quantity == null) {
							quantity = "";
						}

						boolean skipped = true;
						TransactionType investAction;
						// Actions of two characters or fewer, or ones TransactionTypes.findType
						// does not know, stay skipped.
						if (action.length() > 2 && (investAction = TransactionTypes.findType(action)) != null) {
							if (investAction.keyword.compareToIgnoreCase("Cash") == 0 && amount == null) {
								amount = "0.0:";
							}
							if (investAction.keyword.compareToIgnoreCase("Sell") == 0 && quantity != null && amount == null) {
								amount = "0.0";
								value = 0.0;
							}

							// add a placeholder security for actions that need one
							if (investAction.outflow && security.length() <= 0) {
								security = "Unknown";
							}

							if (investAction.outflow && investAction.transfer && price.length() <= 0) {
								price = "0.0";
								priceValue = 1.0;
							}

							String transferAccount = "";

							// a bracketed category names a transfer account
							if (category.startsWith("[") && category.endsWith("]")) {
								transferAccount = category.substring(1, category.length() - 1);
								category = "";
							}

							// A StkSplit record's share count is divided by ten before writing, so
							// a Q of 20 is written as 2.
							if (investAction.keyword.equals("StkSplit")) {
								shares /= 10.0;
							}

							// With an amount the full values are written; without one, only
							// non-inflow actions are written, with zero price and value.
							if (amount != null) {
								skipped = false;
								writer.writeInvestmentTransaction(date, investAction, security, category + transferAccount, cStatus, memo,
										priceValue, shares, commission, value);
								reporter.reportDetail(lineNumber + ": " + date.format() + "  " + action + "  " + security + " "
										+ quantity + " @ " + price + " = " + amount + "\n");
							} else if (!investAction.inflow) {
								skipped = false;
								writer.writeInvestmentTransaction(date, investAction, security, category + transferAccount, cStatus, memo,
										0.0, shares, commission, 0.0);
								reporter.reportDetail(lineNumber + ": " + date.format() + "  " + action + " " + security + " "
										+ quantity + "\n");
							}
						}

						if (skipped) {
							reporter.reportWarning(lineNumber + ": SKIPPED - " + date.format() + "  " + action + " " + security
									+ " " + quantity + " @ " + price + " = " + (amount == null ? "" : amount) + "\n");
							skippedCount++;
						}
					} else if (!accountType.equals("Bank") && !accountType.equals("CCard") && !accountType.equals("Cash")
							&& !accountType.equals("Oth A") && !accountType.equals("Oth L") || date == null) {
						if (memorized) {
							if (amount == null) {
								// The U amount is used when no T amount was given.
								amount = uAmount;
							}
							if (amount == null) {
								amount = "";
							}
							writer.writeSplits(memorizedType, payee, category, categoryClass, amount, memo, address);
							reporter.reportDetail(lineNumber + ": " + memorizedType + " " + (uAmount == null ? "-" : uAmount)
									+ "  " + amount + " " + payee
									+ (writer.writeAmounts && category.length() > 0 ? " (" + category + ")" : "") + "\n");
							// Splits follow the memorized payee and writeEnd closes it.
							if (splitIndex >= 0) {
								for (int i = 0; i <= splitIndex; i++) {
									writer.writePrice(splitAmounts[i], splitCats[i], splitMemos[i]);
								}
							}
							writer.writeEnd();
						} else if (!ignoringType) {
							reporter.reportWarning(lineNumber + ": Skipping invalid transaction (" + accountType + ")\n");
						}
					} else {
						if (amount == null) {
							value = 0.0;
						} else {
							value = parseAmount(amount);
						}

						// Check numbers of letters and spaces only, such as "DEP", are blanked;
						// "1001" or "A12" are kept.
						if (checkNumber.matches("[A-Za-z ]+")) {
							checkNumber = "";
						}

						writer.writeInvestment(date, payee, category, categoryClass, cStatus, checkNumber, memo, value);

						reporter.reportDetail(lineNumber + ": " + date.format() + "  " + checkNumber + " " + payee + " "
								+ writer.currencySymbol() + value
								+ (writer.writeAmounts && category.length() > 0 ? " (" + category + ")" : "") + "\n");

						int numSplits = 0;
						// Splits are only written when the writer's writeDates flag is set.
						if (splitIndex >= 0 && writer.writeDates) {
							for (int i = 0; i <= splitIndex; i++) {
								// a small negative "Fee" split against a positive amount becomes a transaction fee split
								if (Math.abs(splitAmounts[i]) > 0.005 && splitIndex == 1 && i == 1 && splitAmounts[0] > 0.0
										&& splitCats[1].equals("Fee") && splitAmounts[1] < 0.0
										&& -splitAmounts[1] <= splitAmounts[0] / 10.0) {
									splitMemos[i] = "Transaction Fee - " + payee;
									splitCats[i] = "Transaction Fee";
								}
								writer.writePrice(splitAmounts[i], splitCats[i], splitMemos[i]);
								numSplits++;
							}
							// The split count is only reported when there are two or more.
							if (numSplits > 1) {
								reporter.reportDetail("   .. " + ("with " + numSplits + " splits\n"));
							}
						}
						writer.writeEnd();
					}
					// The next line read resets the record fields.
					newRecord = true;
				}
			} catch (final IOException e1) {
				// A read error, such as an input that could not be opened, ends the run.
				System.out.println("IOExeception: " + e1.getMessage());
			}
			// The result holds one element, the writer's transaction count.
			return new Integer[] { writer.transactionCount };
		}
	}

	/**
	 * The first of '-', '/' and '.' found after position 0 splits the first part, and the same
	 * character is searched for the year. Example "3/15/21": first 3, second 15, year 21 + 1900 =
	 * 1921, which is below 1960 so 2021; monthFirst gives March 15. An apostrophe year such as
	 * "1/15'05" gives 5 + 2000 = 2005, and a four-digit one above 1999 is brought back by
	 * subtracting 2000. Out-of-range results warn and count; any exception returns null with
	 * neither.
	 */
	private QifDate parseDate(final String s) {

		final char[] delimiters = { '-', '/', '.' };
		int d1 = 0;
		try {

			int i;
			for (i = 0; i < 3; ++i)
				if ((d1 = s.indexOf(delimiters[i])) > 0) {
					break;
				}

			int first = parseInt(s.substring(0, d1));
			int d2;
			int year;
			if ((d2 = s.indexOf("'")) > 0) { // apostrophe
				if ((year = parseInt(s.substring(d2 + 1)) + 2000) >= 4000) {
					year -= 2000;
				}
			} else {
				d2 = s.indexOf(delimiters[i], d1 + 1);
				if ((year = parseInt(s.substring(d2 + 1))) < 100) {
					year += 1900;
				}
				if (year < 1960) {
					year += 100;
				}
			}

			int second = parseInt(s.substring(d1 + 1, d2));

			final int day;
			final int month;
			// monthFirst reads "3/15/21" as month 3, day 15; otherwise "15.03.2021" is day 15,
			// month 3.
			if (monthFirst) {
				day = second;
				month = first;
			} else {
				day = first;
				month = second;
			}
			// Days above a month's length, such as 31 in February, pass this check.
			if (day > 0 && day <= 31 && month > 0 && month <= 12 && year >= 1960 && year <= 2060) {
				return new QifDate(month, day, year);
			}
			reporter.reportWarning(lineNumber + ": Invalid date.\n");
			invalidDateCount++;
			return null;
		} catch (final Exception ignore) {
			return null;
		}
	}
}
