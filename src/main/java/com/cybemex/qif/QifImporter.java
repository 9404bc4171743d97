/*
 * Reads a comma-separated statement export one line at a time and turns it into accounts,
 * transactions, prices, categories, tags and securities handed to an Exporter. A section begins at
 * a "!Type:" line, at one of a few fixed account header lines, or at a column-name line whose
 * names suggest a section type. The first line of a section is matched against column-name
 * patterns to fill the column index fields, and later lines are read as data through those
 * indexes. resetState clears those indexes before a section, startSection asks the exporter to
 * open it, and finishSection logs counts and closes it at a blank line, a new "!Type:" line or the
 * end of the input. parseCsvLine, parseDate and parseAmount feed the main loop, and parseDate
 * leaves its result in parsedDate for the data-line code to use.
 */
package com.cybemex.qif;

import com.cybemex.io.InputSource;
import com.cybemex.io.ProgressListener;
import com.cybemex.text.TextSink;
import com.cybemex.util.DisplayDate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parseRecord, resetState, startSection, finishSection and parseDate share the per-section state
 * kept in these fields, so one instance reads its input once, from start to end, through the
 * reader built in the constructor.
 */
public final class QifImporter extends StatementReader
{
	/**
	 * Values of the current data line; most are reset to "" before each line's fields are
	 * assigned, so an empty cell reads as "" and never as null.
	 */
	private String date, action, security, memo, memoAddOn, quantity, price, amount, commission,
		securityName, securityType, tag, payee, number, category, cleared;
	/**
	 * Compared case-insensitively everywhere; resetState sets it to "", and a length below 2 is
	 * treated as "no type chosen yet".
	 */
	private String sectionType;				// "Invst","CCard","Memorized","Prices","Bank","Account","Cat","Tag","Security"
	private String abbreviation, cusip, referenceId, rating;
	private String accountHeader;			// account name taken from a known header line
	private String cashAccountName;			// cash account of a security account
	private String transferAccount;
	/**
	 * Copied from the accepted header line, so the split code can skip columns whose header is
	 * "ignore" or "other".
	 */
	private String[] columnFlags;			// header names, used to find ignored/other columns
	/**
	 * A fresh seven-slot array is made for each data line and filled only in Memorized sections,
	 * from the columns listed in memorizedColumns.
	 */
	private String[] splitValues;
	private String accountName;				// from the !Type line
	private String accountType, accountDescription;		// from the !Type line
	private String previewTemplate, previewHint;
	/**
	 * sectionStartLine and skippedAtSectionStart are snapshots of lineNumber2 and skippedCount, so
	 * finishSection can report a section's lines and skips as differences.
	 */
	private int sectionStartLine, lineNumber2, skippedCount, skippedAtSectionStart;
	private double shares, unitPrice, amountValue, commissionAmount;
	/**
	 * Set by startSection from the exporter; while it is false, data lines are still parsed and
	 * checked but nothing is written.
	 */
	private boolean sectionAccepted = false;
	private boolean headerFound;			// only true if all required headers found
	private boolean securityAccount = false;	// used to set the cash account name
	private boolean reverseSign = false;	// flip the sign of bank and card amounts
	/**
	 * Column indexes are zero-based, and -1 means "no such column", as set by resetState.
	 */
	private int numberColumn, payeeColumn, clearedColumn, categoryColumn;
	private int[] memorizedColumns;
	private int splitCount, dateColumn, actionColumn, securityColumn, quantityColumn, priceColumn,
		amountColumn, abbreviationColumn, ratingColumn, cusipColumn, referenceIdColumn, creditDebitColumn,
		tagColumn, commissionColumn, memoColumn, memoAddOnColumn, transferColumn, utotalColumn, typeColumn;
	/**
	 * Starts at 0; during header matching it becomes the largest of the memo, memo add-on, amount,
	 * balance, cleared and type columns.
	 */
	private int lastDataColumn;				// columns after this one hold splits
	private int balanceColumn, creditsColumn, debitsColumn, descriptionColumn, securityNameColumn;
	/**
	 * Estimated from line lengths and only used for the progress percentage.
	 */
	private long bytesRead = 0L;
	private Exporter importer;
	private DisplayDate parsedDate;
	private TextSink log;
	private BufferedReader reader;
	/**
	 * Security strings longer than this are treated as names rather than symbols when the
	 * investment code picks a symbol.
	 */
	private static int maxSymbolLength;
	/**
	 * Indexed from 0 to splitCount; since splitCount starts at -1, the first "split<...>" header
	 * is stored at index 0.
	 */
	private int[] splitColumns = new int[50];	// columns of the "split<...>" headers

	static
	{
		new DecimalFormat("############0.00");
		new DecimalFormat("############0.0000");
		new DecimalFormat("############0.000000");
		new DecimalFormat("##00");
		new DecimalFormat("0000");
		// The symbol length limit is fixed here once for all instances.
		maxSymbolLength = 6;
	}

	/**
	 * Wraps the base class input in a buffered reader that uses the platform default character
	 * set; readUsDates false makes parseDate swap day and month for numeric dates.
	 */
	public QifImporter(
		InputSource ctx,
		String fileName,
		boolean readUsDates, 	// Use Dates as Given - M/D/Y or D/M/Y
		boolean reverseSign, 	// Check Amounts Sign
		ArrayList symbolInfo,
		String template)
	{
		super(ctx, fileName, symbolInfo);
		// The hint appended to header errors depends on whether ctx.registration is positive.
		previewHint = (ctx.registration > 0L) ? "\n..Rerun using Preview Mode\n\n" : "\n..Run trial version with Preview Mode\n\n";
		previewTemplate = template;
		this.readUsDates = readUsDates;
		this.reverseSign = reverseSign;			// Check Amounts Sign reversed
		reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(input)));
	}

	/**
	 * Reads the whole input in one loop, one line per pass, and returns the exporter's transaction
	 * count and the number of invalid dates; the reader is consumed, so a second call finds no
	 * lines.
	 */
	@Override
	public final Integer[] parseRecord(
		Exporter imp,
		ProgressListener progress,
		TextSink output)
	{
		importer = imp;
		log = output;
		// Every pattern is matched against lowercased text (header names, memos or actions), so
		// all of them are written in lowercase and anchored on word boundaries.
		Pattern Memo = Pattern.compile("\\b(memo|comment|item\\s*title)\\b");
		Pattern MemoAddOn = Pattern.compile("\\bmemo\\s*add[-| ]*on\\b");
		Pattern Description = Pattern.compile("\\b(description|descr|address)\\b");
		Pattern Credits = Pattern.compile("\\b(credit|credits|deposit|payment|cr)\\b");
		Pattern Debits = Pattern.compile("\\b(debit|debits|withdrawal|charge|dr)\\b");
		// The "^amount" alternative only matches when the header text starts with "amount", so
		// "Debit Amount" is not taken as a total.
		Pattern Total = Pattern.compile("\\b(total|^amount|net|basis|settlement\\s*amount)\\b");
		Pattern Commission = Pattern.compile("\\b(commission|fees)\\b");
		Pattern Balance = Pattern.compile("\\b(balance|running)\\b");
		Pattern Symbol = Pattern.compile("\\b(symbol|security|stock)\\b");
		Pattern SecurityName = Pattern.compile("(stock|security)\\s*name");
		Pattern Units = Pattern.compile("\\b(units|quantity|shares)\\b");
		Pattern Price = Pattern.compile("\\b(price|quote)\\b");
		Pattern Cleared = Pattern.compile("\\b(cleared|clr)\\b");
		Pattern Payee = Pattern.compile("\\b(payee|name|merchant)\\b");
		Pattern Number = Pattern.compile("\\b(number|reference|num|numb|no\\.)\\b");
		Pattern Abbrev = Pattern.compile("\\b(abbrev|abbreviation)\\b");
		Pattern Rating = Pattern.compile("\\brating\\b");
		Pattern LineOfCredit = Pattern.compile("\\b(line\\s*of\\s*credit|credit\\s*line)\\b");
		Pattern ReferenceId = Pattern.compile("\\b(reference\\s*id|transaction\\s*id|fitid)\\b");
		// A header such as "split<Groceries>" names a split column; the text between the angle
		// brackets becomes that split's category.
		Pattern Split = Pattern.compile("^split<.+>");
		Pattern InAccount = Pattern.compile("\\b(in|into|xin|incoming|from|frm|fm)\\b");
		Pattern OutAccount = Pattern.compile("\\b(out|xout|to|outgoing)\\b");
		Pattern XAccount = Pattern.compile("\\b(transfer|transf|txfr|txf|tfr|trnsfr|wire)\\b");
		Pattern InShares = Pattern.compile("\\b(transfer\\s*in|add|added|received|receipt)\\b");
		Pattern OutShares = Pattern.compile("\\b(transfer\\s*out|remove|removed|delivered)\\b");
		Pattern XShares = Pattern.compile("\\b(journal|jrnl|reorganization)\\b");
		Pattern Sell = Pattern.compile("\\b(sold|sell|redemption|redeem)\\b");
		Pattern Buy = Pattern.compile("\\b(buy|bought|purchase|purchased|purch|prch)\\b");
		Pattern Reinvest = Pattern.compile("\\b(reinvest|reinvested|reinvestment|reinv|reinvst|reinvdiv)\\b");
		Pattern Dividend = Pattern.compile("\\b(special\\s*div\\w*|qualified\\s*div\\w*|ordinary\\s*div\\w*|dividend|div|dvdnd|dvnd|stockdiv|dist|distribution)\\b");
		Pattern Interest = Pattern.compile("\\b(interest|int|intrst)\\b");
		Pattern LongTerm = Pattern.compile("\\b(longterm|long\\s*term|lt gain|lt\\s*cap|l/t\\s*cap|l/t\\s*gain)\\b");
		Pattern ShortTerm = Pattern.compile("\\b(shorterm|shortterm|short\\s*term|st\\s*gain|st\\s*cap|s/t\\s*cap|s/t\\s*gain)\\b");
		Pattern Cash = Pattern.compile("\\b(cash|adj|adjustment|adjust|misc|wire|wired|disburse|disbursed)\\b");
		Pattern Fee = Pattern.compile("\\b(fee|expense|charge|paid)\\b");
		Pattern IncCashBasis = Pattern.compile("\\b(adj|adjustment|adjust|refund|income|credit|rebate|reimbursement)\\b");
		Pattern Margin = Pattern.compile("\\b(margin|marg|margn|margint)\\b");
		Pattern MoneyMarket = Pattern.compile("\\b(money\\s*market|cash|sweep|mm)\\b");
		// ActualDate, ActualAmount and Noise find the text around a security name inside a memo,
		// so that name can be cut out.
		Pattern ActualDate = Pattern.compile("\\b\\d{1,4}[-/]\\d{1,2}[-/]\\d{1,4}\\b");
		Pattern ActualAmount = Pattern.compile("\\b[\\$#]?\\d+.?\\d*\\b");
		Pattern Noise = Pattern.compile("\\b(as|on|of|account|shs|rec|record|recorded|dist|pay|per|shares|share|cash|conf|into|in|out|at| a|type|rate|:)\\b");

		lineNumber2 = 0;
		skippedAtSectionStart = 0;
		skippedCount = 0;
		// Split arrays hold at most 50 entries and fields holds at most 200 columns per line;
		// longer input raises ArrayIndexOutOfBoundsException.
		String[] splitCategory = new String[50];		// category of each packed split
		String[] splitHeaderCategory = new String[50];	// category named in a "split<...>" header
		String[] splitText = new String[50];
		double[] splitAmount = new double[50];
		String[] fields = new String[200];
		int numFields = 0;			// negative while a quoted field continues on the next line
		// Local to the whole call: it suppresses repeated header messages and is cleared only when
		// a header is accepted.
		boolean headerError = false;
		boolean sectionStarted = false;
		// previewStart is true while the preview template is being handled as a header line; on
		// the next pass it turns into previewMode, which stops blank lines from ending the
		// section.
		boolean previewStart = false;
		boolean previewMode = false;
		// Must be allocated before the loop, because resetState writes into it on the first pass.
		memorizedColumns = new int[7];

		// Read the file
		while (true)
		{
			// While no section is open, every pass starts from cleared column indexes, so a line
			// that failed to start a section leaves no guessed columns behind.
			if(!sectionStarted) resetState();

			try
			{
				if(previewStart)
				{
					previewStart = false;
					previewMode = true;
				}
				String line;
				// The template has the form "type,header...": the text before the first comma
				// becomes sectionType and the rest is processed as this pass's header line.
				if(previewTemplate != null)
				{
					sectionType = previewTemplate.substring(0, previewTemplate.indexOf(","));
					sectionStarted = true;
					lineNumber2++;
					startSection();
					// Traced from 0: the increment gives 1 for the startSection log, minus 2 gives
					// -1, and the common increment below gives 0, so the first real file line is
					// still numbered 1.
					lineNumber2 -= 2;
					line = previewTemplate.substring(previewTemplate.indexOf(",") + 1);
					// Auto-scroll is switched off only for the template message and then put back
					// as it was.
					boolean savedAutoScroll = log.isAutoScroll();
					log.setAutoScroll(false);
					log.append("Using Preview Template of: " + line + "\n");
					log.setAutoScroll(savedAutoScroll);
					previewTemplate = null;
					previewStart = true;
				}
				else
				{
					// stripTrailingCommas passes null through, so the end of input reaches the
					// break below.
					line = stripTrailingCommas(reader.readLine());
				}
				if (line == null) break;

				++lineNumber2;
				// Two bytes are added per line for the line terminator that readLine removes, so
				// the total is an estimate that can pass fileLength.
				bytesRead += line.length() + 2;
				if (lineNumber2 % 100 == 0 && progress != null)
				{
					// Reported every 100 lines; the cap keeps an overshooting estimate at 100, and
					// when fileLength is 0 the comparison is already true so no division takes
					// place.
					progress.reportProgress(bytesRead >= fileLength ? 100 : (int) (bytesRead * 100L / fileLength));
				}

				if (line.length() == 0)
				{	// an empty line ends a section that already has entries
					// A blank line ends the section only once the exporter has counted lines in
					// it, so blank lines before the first entry keep the section open, and in
					// preview mode they never end it.
					if(!previewMode && sectionStarted && importer.lineCount > 0)
					{
						finishSection();
						sectionStarted = false;
					}
					continue;
				}

				if (line.startsWith("!Type:"))
				{
					// start of a new section
					finishSection();
					// A "!Type:" line always closes the current section, even in the middle of
					// one, and clears all column indexes.
					sectionStarted = false;
					resetState();
				}

				if (!sectionStarted)
				{
					if (line.startsWith("!Type:"))
					{
						// Text after the last '|' is the description, text after the last '^' is
						// the account type, and the rest is split at the first ';', ',', '-' or
						// space. For "Bank;Checking^Savings|My acct" that gives description "My
						// acct", type "Savings", section "Bank" and name "Checking".
						String lineSection = line.substring(6);
						// optional account description after the last pipe
						int p = lineSection.lastIndexOf('|');
						// Tests use p > 0, so a separator in the first position is not treated as
						// one.
						if(p > 0)
						{
							accountDescription = lineSection.substring(p + 1).trim();
							lineSection = lineSection.substring(0, p);
						}
						// optional account type after the last caret
						p = lineSection.lastIndexOf('^');
						if(p > 0)
						{
							accountType = lineSection.substring(p + 1).trim();
							lineSection = lineSection.substring(0, p);
						}
						// account name may be separated by semicolon, comma, dash or space
						p = lineSection.indexOf(';');
						if(p < 0) p = lineSection.indexOf(',');
						if(p < 0) p = lineSection.indexOf('-');
						if(p < 0) p = lineSection.indexOf(' ');
						if (p > 0)
						{
							String lineName = lineSection.substring(p + 1).trim();
							lineSection = lineSection.substring(0, p);
							if(lineName.length() > 0) accountName = lineName;
							// The characters : ] / [ | and ^ in the name become underscores; this
							// also runs on a name kept from earlier when this line's name is
							// empty.
							if(accountName != null) accountName = accountName.replaceAll("[:\\]/\\[|\\^]", "_");
						}
						sectionType = lineSection;
						// An empty type leaves the section closed, and the line then goes on to be
						// matched as a column-name line.
						if (sectionType.length() > 0) sectionStarted = true;
					}
					// Known account header lines
					if(line.indexOf("Brokerage XXXX-0001") >= 0)
					{
						// Each of six fixed header substrings sets a fixed account name; the first
						// three also mark a security account, so a matching cash account name is
						// built below.
						accountHeader = "Schwab Brokerage Pers\\Index";
						securityAccount = true;
					}
					if(line.indexOf("Family Trust XXXX-0002") >= 0)
					{
						accountHeader = "Schwab Family Trust\\Sample";
						securityAccount = true;
					}
					if(line.indexOf("Charitable Trust XXXX-0003") >= 0)
					{
						accountHeader = "Schwab Charitable Trust\\Sample";
						securityAccount = true;
					}
					if(line.indexOf("Alex Roth XXXX-0004") >= 0)
					{
						accountHeader = "Schwab Alex Roth\\Sample";
					}
					if(line.indexOf("Jamie Roth XXXX-0005") >= 0)
					{
						accountHeader = "Schwab Jamie Roth\\Sample";
					}
					if(line.indexOf("Jamie Roth Stocks XXXX-0006") >= 0)
					{
						accountHeader = "Schwab Jamie Roth Stocks";
					}
					// accountHeader is "" after resetState, so a length above 2 means a known
					// header line matched on this line; such accounts are always investment
					// sections.
					if(accountHeader.length() > 2)
					{
						accountName = accountHeader;
						sectionType = "Invst";
						sectionStarted = true;
						if(securityAccount)
						{	// same name used to get cash transfers
							cashAccountName = accountHeader + " (Cash)";
						}
					}
					if(sectionStarted)
					{
						startSection();
						// The line that opened the section is not also parsed as CSV.
						continue;
					}
				}

				// The previous result is passed back in so that a quoted field left open on the
				// last line is continued here.
				numFields = parseCsvLine(line, fields, numFields);		// parse the line w/multi-line records
				if(numFields < 0) continue;								// quoted field continues on the next line

				// Trial: with the short (unlicensed) title, output stops once more than ten
				// entries have been written.
				if(fileName.length() <= 25 && importer.entryCount > 10) importer.markFinished();
				// associate fields with columns
				referenceId = transferAccount = rating = abbreviation = price = quantity = memoAddOn = memo =
					security = amount = cleared = tag = category = number = securityName = payee =
					commission = action = date = "";
				// Per-line values are cleared before the fields are assigned, so nothing carries
				// over from the previous data line.
				splitValues = new String[7];
				cusip = null;
				// Index of the last packed split amount found on this line; -1 means none yet.
				int amountIndex = -1;
				// NaN marks a split slot with no amount, which the split code tests with
				// Double.isNaN.
				for(int k = 0; k < 50; k++)
				{
					splitAmount[k] = Double.NaN;
					splitCategory[k] = null;
					splitText[k] = null;
				}
				for(int k = 0; k < numFields; k++)
				{
					// Empty cells are skipped in both header and data lines, so an empty header
					// name leaves that column unassigned.
					if(fields[k].length() <= 0) continue;		//  skip empty fields

					// Headerless form: date, payee, amount of a credit card
					if (!headerFound && numFields == 3 && k == 0 && parseDate(fields[k]))
					{
						// A three-field line whose first field is a date, before any header, is
						// taken as Date, Payee, Amount of a card account; headerFound is set at
						// once, so the rest of this same pass reads the line as data and it is
						// imported.
						log.append("No account header found.\nUsing default account header of \"Date, Payee, Amount\".\n Or.." + previewHint);
						dateColumn = 0;
						payeeColumn = 1;
						amountColumn = 2;
						sectionType = "CCard";
						headerFound = true;
						startSection();
						sectionStarted = true;
						sectionStartLine = 0;
					}
					if(!headerFound)
					{
						if(!sectionType.equalsIgnoreCase("Tag") || numFields >= 2 || numFields >= 3)
						{
							// a date where a header is expected means no header line
							if((k == 0 || k == 2) && parseDate(fields[k]))
							{
								// A date in the first or third field where a header is expected
								// means the file has no header, and the line is skipped; the
								// message is logged only once.
								if(!headerError)
									log.append(lineNumber2 + ": No account header found, unable to process.\n" + previewHint);
								skippedCount++;
								headerError = true;
								break;
							}
							// Each header name is lowercased and tested against the chain below in
							// a fixed order; the first test that matches decides the column's
							// role, so the order settles overlaps.
							String field = fields[k].toLowerCase();
							if(field.indexOf("date") >= 0)
							{
								// Only the first column whose name contains "date" is used.
								if(dateColumn < 0) dateColumn = k;
							}
							else if(Split.matcher(field).find())
							{
								// Matching is done on the lowercased name, but the category is
								// taken from the original field, so "split<Food>" splits into
								// "split" and "Food" and keeps "Food" as written.
								splitCount++;
								splitColumns[splitCount] = k;
								String[] splitInfo = fields[k].split("[<>]");
								splitHeaderCategory[splitCount] = splitInfo[1];
							}
							else if(SecurityName.matcher(field).find())		// before the Symbol test
							{
								// Tested before Symbol because "security name" would also match
								// the Symbol pattern's "security".
								securityNameColumn = k;
							}
							else if(LineOfCredit.matcher(field).find())
							{
								// Tested before Credits so that a "credit line" header becomes the
								// amount column and not the credits column.
								amountColumn = k;
							}
							else if(ReferenceId.matcher(field).find())
							{
								// Tested before Number because "reference id" would also match the
								// Number pattern's "reference".
								referenceIdColumn = k;
							}
							else if(field.contains("action"))
							{
								// Later action headers are ignored once one is set.
								if(actionColumn < 0) actionColumn = k;		// use the first action column
							}
							else if(Symbol.matcher(field).find())
							{
								securityColumn = k;
							}
							else if(Units.matcher(field).find())
							{
								quantityColumn = k;
							}
							else if(Price.matcher(field).find())
							{
								priceColumn = k;
							}
							else if(Credits.matcher(field).find() && Debits.matcher(field).find())
							{
								// A single header naming both sides, such as "Credit/Debit",
								// becomes the type column; creditDebitColumn remembers it so it is
								// not later used as the category.
								typeColumn = k;
								creditDebitColumn = k;
							}
							else if(Credits.matcher(field).find() || field.indexOf("(+)") >= 0)
							{
								// Headers marked "(+)" or "(-)" count as credits or debits even
								// without one of the listed words.
								creditsColumn = k;
							}
							else if(Debits.matcher(field).find() || field.indexOf("(-)") >= 0)
							{	// debits take priority over total
								debitsColumn = k;
							}
							else if(Total.matcher(field).find())
							{
								amountColumn = k;
							}
							else if(Commission.matcher(field).find())
							{
								commissionColumn = k;
							}
							else if(Description.matcher(field).find())
							{
								// Only the first description-like column is kept.
								if (descriptionColumn < 0) descriptionColumn = k;
							}
							else if(MemoAddOn.matcher(field).find())
							{
								// Tested before Memo because "memo add-on" also contains the word
								// "memo".
								memoAddOnColumn = k;
							}
							else if(Memo.matcher(field).find())
							{
								memoColumn = k;
							}
							else if(Abbrev.matcher(field).find())
							{
								abbreviationColumn = k;
							}
							else if(Rating.matcher(field).find())
							{
								ratingColumn = k;
							}
							else if(field.contains("transfer"))
							{
								transferColumn = k;
							}
							else if(field.contains("cusip"))
							{
								cusipColumn = k;
							}
							else if(field.equals("tag"))
							{
								tagColumn = k;
							}
							else if(Number.matcher(field).find())
							{
								numberColumn = k;
							}
							else if(Payee.matcher(field).find())
							{
								if(payeeColumn < 0) payeeColumn = k;
							}
							else if(Cleared.matcher(field).find())
							{
								clearedColumn = k;
							}
							else if(field.startsWith("category"))
							{
								categoryColumn = k;
							}
							else if(Balance.matcher(field).find())
							{
								balanceColumn = k;
							}
							else if(field.startsWith("utotal"))
							{
								utotalColumn = k;
							}
							else if(field.startsWith("type"))
							{
								typeColumn = k;
							}
							else if(field.startsWith("tax related"))
							{
								// A "tax related" column is read into the cleared value.
								clearedColumn = k;
							}
							else if(field.startsWith("tax line"))
							{
								securityColumn = k;		// tax line used as the security
							}
							else if(field.equals("split1c"))
							{
								// A "split1c" header marks where split columns start, so the last
								// data column is the one before it.
								lastDataColumn = k - 1;
							}
							// Recomputed after every header name as a running maximum; absent
							// columns are -1 and never raise it.
							lastDataColumn = Math.max(lastDataColumn, memoColumn);
							lastDataColumn = Math.max(lastDataColumn, memoAddOnColumn);
							lastDataColumn = Math.max(lastDataColumn, amountColumn);
							lastDataColumn = Math.max(lastDataColumn, balanceColumn);
							lastDataColumn = Math.max(lastDataColumn, clearedColumn);
							lastDataColumn = Math.max(lastDataColumn, typeColumn);
							// With ten or fewer header fields every column counts as data, so for
							// example 8 fields give a last data column of 7 and no packed splits
							// are looked for.
							if(numFields <= 10 && lastDataColumn < numFields) lastDataColumn = numFields - 1;
						}
					}
					else // Header found
					{
						// Set only for a non-empty cell past the last data column that matched no
						// known column; it triggers packed split handling below.
						boolean anythingFound = false;		// a value past the last data column
						if(sectionType.equalsIgnoreCase("Invst"))
						{
							// Within each chain the first matching index wins, so when two roles
							// share one column index only the earlier role gets the value.
							if(k == dateColumn) date = fields[k];
							else if(k == actionColumn) action = fields[k];
							else if(k == securityColumn) security = fields[k];
							else if(k == securityNameColumn) securityName = fields[k];
							else if(k == clearedColumn) cleared = fields[k];
							else if(k == quantityColumn) quantity = fields[k];
							else if(k == priceColumn) price = removeChar(fields[k], '$');
							else if(k == amountColumn) amount = removeChar(fields[k], '$');
							else if(k == commissionColumn) commission = removeChar(fields[k], '$');
							else if(k == categoryColumn) category = fields[k];
							else if(k == memoColumn) memo = fields[k];
							else if(k == memoAddOnColumn) memoAddOn = fields[k];
							else if(k == transferColumn) transferAccount = fields[k];
							else if(k == cusipColumn) cusip = fields[k];
							else if(k == referenceIdColumn) referenceId = fields[k];
						}
						else if(sectionType.equalsIgnoreCase("Memorized"))
						{
							if(k == typeColumn) action = fields[k];
							else if(k == utotalColumn) removeChar(fields[k], '$');
							else if(k == amountColumn) amount = removeChar(fields[k], '$');
							else if(k == payeeColumn) payee = fields[k];
							else if(k == categoryColumn) category = fields[k];
							else if(k == tagColumn) tag = fields[k];
							else if(k == memoColumn) memo = fields[k];
							else if(k == memoAddOnColumn) memoAddOn = fields[k];
							else if(k == memorizedColumns[0]) splitValues[0] = fields[k];
							else if(k == memorizedColumns[1]) splitValues[1] = fields[k];
							else if(k == memorizedColumns[2]) splitValues[2] = fields[k];
							else if(k == memorizedColumns[3]) splitValues[3] = fields[k];
							else if(k == memorizedColumns[4]) splitValues[4] = fields[k];
							else if(k == memorizedColumns[5]) splitValues[5] = fields[k];
							else if(k == memorizedColumns[6]) splitValues[6] = fields[k];
							else if(k > lastDataColumn && fields[k].length() > 0) anythingFound = true;
						}
						else if(!sectionType.equalsIgnoreCase("CCard") && !sectionType.equalsIgnoreCase("Bank"))
						{
							// List sections (prices, securities, accounts, tags, categories) read
							// only the few columns they use and ignore the rest.
							if(sectionType.equalsIgnoreCase("Prices"))
							{
								if(k == dateColumn) date = fields[k];
								else if(k == securityColumn) security = fields[k];
								else if(k == priceColumn) price = fields[k];
							}
							else if(sectionType.equalsIgnoreCase("Security"))
							{
								// Symbols are uppercased here because symbol table entries are
								// later found by exact, case-sensitive comparison.
								if(k == securityNameColumn) securityName = fields[k];
								else if(k == securityColumn) security = fields[k].toUpperCase();
								else if(k == typeColumn) action = fields[k];
								else if(k == abbreviationColumn) abbreviation = fields[k];
								else if(k == ratingColumn) rating = fields[k];
								else if(k == cusipColumn) cusip = fields[k];
								else if(k == quantityColumn) quantity = fields[k];
								else if(k == amountColumn) amount = fields[k];
							}
							else if(sectionType.equalsIgnoreCase("Account"))
							{
								if(k == payeeColumn) payee = fields[k];
								else if(k == typeColumn) action = fields[k];
								else if(k == amountColumn) amount = fields[k];
								else if(k == memoColumn) memo = fields[k];
							}
							else if(sectionType.equalsIgnoreCase("Tag"))
							{
								if(k == payeeColumn) payee = fields[k];
								else if(k == memoColumn) memo = fields[k];
							}
							else if(sectionType.equalsIgnoreCase("Cat"))
							{
								// Category types are uppercased.
								if(k == payeeColumn) payee = fields[k];
								else if(k == typeColumn) action = fields[k].toUpperCase();
								else if(k == securityColumn) security = fields[k];
								else if(k == memoColumn) memo = fields[k];
							}
						}
						else
						{	// CCard or Bank data lines
							// Amount, credits and debits all write the same amount value, so if a
							// line has both a credit and a debit cell, the later column wins.
							if(k == dateColumn) date = fields[k];
							else if(k == numberColumn) number = fields[k];
							else if(k == payeeColumn) payee = fields[k];
							else if(k == clearedColumn) cleared = fields[k];
							else if(k == amountColumn) amount = removeChar(fields[k], '$').trim();
							else if(k == creditsColumn) amount = removeChar(fields[k], '$').trim();
							else if(k == debitsColumn)
							{
								// A debit cell is made negative unless it already has a minus
								// sign: "$12.50" becomes "-12.50", while "-3" stays "-3".
								amount = removeChar(fields[k], '$').trim();
								if(!amount.startsWith("-")) amount = "-" + amount;
							}
							else if(k == categoryColumn) category = fields[k];
							else if(k == tagColumn) tag = fields[k];
							else if(k == memoColumn) memo = fields[k];
							else if(k == memoAddOnColumn) memoAddOn = fields[k];
							else if(k == typeColumn) action = fields[k];
							else if(k == referenceIdColumn) referenceId = fields[k];
							else if(splitCount >= 0)
							{	// amounts of the "split<...>" columns
								// Once split headers exist, every unmatched column comes here, so
								// packed split detection is never reached in that case.
								for(int m = 0; m <= splitCount; m++)
								{
									if(k == splitColumns[m] && fields[k].length() > 0)
									{
										splitAmount[m] = parseAmount(fields[k]);
									}
								}
							}
							else if(k > lastDataColumn && fields[k].length() > 0) anythingFound = true;
						}

						// Packed splits come in groups of three after the last data column: offset
						// 1 is the category, 2 the text and 0 the amount. With a last data column
						// of 5, columns 6, 7 and 8 hold category, text and amount, and the amount
						// moves amountIndex to 0.
						if(anythingFound && (columnFlags[k] == null
							|| !columnFlags[k].equalsIgnoreCase("ignore") && !columnFlags[k].equalsIgnoreCase("other")))
						{	// splits packed in groups of three columns after the last data column
							int m = (k - lastDataColumn) % 3;
							// Category and text are written to amountIndex + 1, so they attach to
							// the amount that closes the same group.
							if(m == 1) splitCategory[amountIndex + 1] = fields[k];
							else if(m == 2) splitText[amountIndex + 1] = fields[k];
							else if(m == 0 && fields[k].matches("^\\$?(-?|\\+?)[\\d]*\\.?\\d{0,2}$"))
							{
								amountIndex++;
								splitAmount[amountIndex] = parseAmount(fields[k]);
							}
						}
					}
				}

				// No !Type line: guess the section type from the header names
				if(numFields >= 3 && !sectionStarted)
				{
					// With no "!Type:" line, the section type is guessed from the column indexes
					// just filled from this line. An account type set on the exporter comes first,
					// then quantity with price means investment and symbol with price means
					// prices, and after that the header words decide between bank and card.
					String lowerLine = line.toLowerCase();
					if(dateColumn >= 0)
					{
						if(numFields >= 3)
						{
							// An account type given by the exporter takes priority over guessing
							// from the column names; an empty one (none chosen) is not given.
							if(importer.address != null && importer.address.length() > 0)
							{
								if(importer.address.equalsIgnoreCase("CCard") || importer.address.equalsIgnoreCase("Credit Card"))
								{
									sectionType = "CCard";
								}
								else if(importer.address.equalsIgnoreCase("Invst") || importer.address.equalsIgnoreCase("Investment"))
								{
									sectionType = "Invst";
								}
								else if(importer.address.equalsIgnoreCase("Bank"))
								{
									sectionType = "Bank";
								}
							}
							else if(quantityColumn >= 0 && priceColumn >= 0)
							{
								// An investment header with neither an action nor a type column is
								// dropped and its type cleared, so the next line starts the guess
								// again.
								if(actionColumn < 0) actionColumn = typeColumn;
								if(actionColumn < 0)
								{
									sectionType = "";
									continue;
								}
								sectionType = "Invst";
							}
							else if(securityColumn > 0 && priceColumn > 0)
							{
								sectionType = "Prices";
							}
							if(sectionType.length() < 2)
							{
								// Compiled only when guessing between bank and card.
								Pattern CheckNumber = Pattern.compile("\\b(check *#|check *no|check *num.*)\\b");
								Pattern RefNumber = Pattern.compile("\\b(ref *#|ref *no|ref *num.*|reference *#|reference *no|reference *num.*)\\b");
								Pattern DepositWithdraw = Pattern.compile("\\b(deposit|withdraw.*)\\b");
								if(CheckNumber.matcher(lowerLine).find() || DepositWithdraw.matcher(lowerLine).find())
								{
									sectionType = "Bank";
								}
								else if(RefNumber.matcher(lowerLine).find())
								{
									sectionType = "CCard";
								}
								if(sectionType.length() < 2)
								{
									// For "Date,Description,Amount" none of the check, deposit,
									// withdraw or reference words, nor "transaction", "type" or
									// "name", appears, so the section becomes a card account.
									if(lowerLine.contains("transaction") || lowerLine.contains("type") || lowerLine.contains("name"))
										sectionType = "Bank";
									else
										sectionType = "CCard";
								}
							}
						}
					}
					else if(securityColumn >= 0)
					{
						// Without a date column, a symbol column means a security list, and the
						// payee column stands in for a missing name column.
						sectionType = "Security";
						if(securityNameColumn < 0 && payeeColumn >= 0) securityNameColumn = payeeColumn;
					}
					else if(amountColumn >= 0)
					{
						// Without a date or symbol column, an amount column means memorized
						// transactions, "category" means a category list and "name" an account
						// list; tag lists are only started by a "!Type:" line.
						sectionType = "Memorized";
					}
					else if(lowerLine.contains("category"))
					{
						sectionType = "Cat";
					}
					else if(lowerLine.contains("name"))
					{
						sectionType = "Account";
					}
					if(sectionType.length() > 1)
					{
						sectionStarted = true;
						startSection();
					}
					else if(!headerError)
					{
						// The unknown-type message is not logged once a header error has been
						// reported.
						log.append(lineNumber2 + ": Unknown section header type\n");
					}
				}

				// Check the header line for required columns
				if(!headerFound && numFields >= 2)
				{
					// headerError is set before the checks, so each failing check below rejects
					// the header once; while the flag stays set, any later line reaching this
					// point is skipped without a message.
					if(headerError) continue;
					headerError = true;
					if(sectionType.equalsIgnoreCase("Invst"))
					{
						// An investment header needs a date and at least two of quantity, amount
						// and price: date, quantity and price pass with a count of 2, while date
						// and amount alone give 1 and fail.
						if(dateColumn < 0 || ((quantityColumn >= 0) ? 1 : 0) + ((amountColumn >= 0) ? 1 : 0) + ((priceColumn >= 0) ? 1 : 0) < 2)
						{
							log.append("Incomplete header for investment account.\n" + previewHint);
							continue;
						}
						// The action falls back to the type column and then the description; an
						// investment header with neither an action nor a memo column is rejected.
						if(actionColumn < 0 && typeColumn >= 0) actionColumn = typeColumn;
						if(actionColumn < 0 && descriptionColumn >= 0) actionColumn = descriptionColumn;
						if(actionColumn < 0 && memoColumn < 0)
						{
							log.append(lineNumber2 + ": Incomplete header for investment account.\n" + previewHint);
							continue;
						}
						// A missing security name falls back to the payee column, and a missing
						// symbol to the name column; both tests need index > 0, so the first
						// column is never borrowed.
						if(securityNameColumn < 0 && payeeColumn > 0) securityNameColumn = payeeColumn;
						if(securityColumn < 0 && securityNameColumn > 0) securityColumn = securityNameColumn;
						// When the description also supplies the action, the same column is used
						// for the memo as well.
						if(memoColumn < 0 && actionColumn >= 0 && descriptionColumn >= 0) memoColumn = descriptionColumn;
					}
					if(sectionType.equalsIgnoreCase("Prices") && (dateColumn < 0 || securityColumn < 0 || priceColumn < 0))
					{
						log.append("Incomplete header for security prices.\n" + previewHint);
						continue;
					}
					if(sectionType.equalsIgnoreCase("Security") && (securityColumn < 0 || securityNameColumn < 0))
					{
						log.append(lineNumber2 + ": Incomplete header for security list.\n" + previewHint);
						continue;
					}
					if(sectionType.equalsIgnoreCase("Account") && payeeColumn < 0)
					{
						log.append(lineNumber2 + ": Incomplete header for account list.\n" + previewHint);
						continue;
					}
					if(sectionType.equalsIgnoreCase("Cat") && payeeColumn < 0)
					{
						if(categoryColumn < 0)
						{
							log.append(lineNumber2 + ": Incomplete header for category list.\n" + previewHint);
							continue;
						}
						// A category list without a name column uses its category column as the
						// name.
						payeeColumn = categoryColumn;
					}
					if(sectionType.equalsIgnoreCase("Account") && payeeColumn < 0)
					{
						log.append(lineNumber2 + ": Incomplete header for account list.\n" + previewHint);
						continue;
					}
					if(sectionType.equalsIgnoreCase("Memorized") && amountColumn < 0)
					{
						log.append(lineNumber2 + ": Incomplete header for memorized transactionst.\n" + previewHint);
						continue;
					}
					// Non-bank, non-card sections are accepted here; card and bank sections also
					// need a date and either an amount column or both credits and debits, so date
					// plus credits alone is rejected.
					if(!sectionType.equalsIgnoreCase("CCard") && !sectionType.equalsIgnoreCase("Bank")
						|| dateColumn >= 0 && (amountColumn >= 0 || creditsColumn >= 0 && debitsColumn >= 0))
					{
						headerFound = true;
						headerError = false;
						if(sectionType.equalsIgnoreCase("CCard") || sectionType.equalsIgnoreCase("Bank") ||
							sectionType.equalsIgnoreCase("Memorized"))
						{
							// A missing payee borrows the description column, or failing that the
							// memo column, and the borrowed column is cleared from its old role so
							// one cell does not fill two values.
							if (payeeColumn < 0)
							{
								payeeColumn = descriptionColumn;		// use the description as payee
								descriptionColumn = -1; 				// so two columns are not the same
								if (payeeColumn < 0)
								{
									payeeColumn = memoColumn;
									memoColumn = -1;
								}
							}
							// Type falls back to an action column after the first; the category
							// falls back to the type column only if it is not the combined
							// credit/debit column and the exporter reports support.
							if (typeColumn < 0 && actionColumn > 0) typeColumn = actionColumn;
							if (categoryColumn < 0 && typeColumn >= 0 && typeColumn != creditDebitColumn && importer.isSupported())
								categoryColumn = typeColumn;
						}
						// A missing memo takes the description column, or in a card section the
						// number column, which is then cleared.
						if(memoColumn < 0)
						{
							if(descriptionColumn > 0)
							{
								memoColumn = descriptionColumn;
								descriptionColumn = -1;
							}
							else if(sectionType.equalsIgnoreCase("CCard") && numberColumn > 0)
							{
								memoColumn = numberColumn;
								numberColumn = -1;
							}
						}
						if(headerFound)
						{
							// fields is reused for every following line, so the header names must
							// be copied to stay available to the data lines.
							columnFlags = fields.clone(); 	// header names by position
							if (!sectionType.equalsIgnoreCase("CCard") && !sectionType.equalsIgnoreCase("Bank") &&
								!sectionType.equalsIgnoreCase("Memorized"))
							{
								if(sectionType.equalsIgnoreCase("Invst"))
								{
									log.append("    Using column " + (dateColumn + 1) + " (" + fields[dateColumn] + ") for Date\n");
									if(actionColumn >= 0) log.append("    Using column " + (actionColumn + 1) + " (" + fields[actionColumn] + ") for Action\n");
									if(securityNameColumn >= 0) log.append("    Using column " + (securityNameColumn + 1) + " (" +
										fields[securityNameColumn] + ") for Security\n");
									if(securityColumn >= 0) log.append("    Using column " + (securityColumn + 1) + " (" +
										fields[securityColumn] + ") for Security\n");
									if(quantityColumn >= 0) log.append("    Using column " + (quantityColumn + 1) + " (" + fields[quantityColumn] + ") for Quantity\n");
									if(priceColumn >= 0) log.append("    Using column " + (priceColumn + 1) + " (" + fields[priceColumn] + ") for Price\n");
									if(commissionColumn >= 0) log.append("    Using column " + (commissionColumn + 1) + " (" + fields[commissionColumn] + ") for Commission\n");
									if(amountColumn >= 0) log.append("    Using column " + (amountColumn + 1) + " (" + fields[amountColumn] + ") for Total\n");
									if(memoColumn >= 0) log.append("    Using column " + (memoColumn + 1) + " (" + fields[memoColumn] + ") for Memo\n");
									if(memoAddOnColumn >= 0) log.append("    Using column " + (memoAddOnColumn + 1) + " (" + fields[memoAddOnColumn] + ") for Memo Add-on\n");
								}
								continue;
							}
							// Column numbers are logged one-based, so index 0 is reported as
							// column 1.
							if(dateColumn >= 0)
								log.append("    Using column " + (dateColumn + 1) +
									" (" + fields[dateColumn] + ") for Date\n");
							if(typeColumn >= 0)
								log.append("    Using column " + (typeColumn + 1) +
									" (" + fields[typeColumn] + ") for Type\n");
							if(numberColumn >= 0)
								log.append("    Using column " + (numberColumn + 1) +
									" (" + fields[numberColumn] + ") for Number\n");
							if(payeeColumn >= 0)
								log.append("    Using column " + (payeeColumn + 1) +
									" (" + fields[payeeColumn] + ") for Payee\n");
							if(categoryColumn >= 0)
								log.append("    Using column " + (categoryColumn + 1) +
									" (" + fields[categoryColumn] + ") for Category\n");
							if(tagColumn >= 0)
								log.append("    Using column " + (tagColumn + 1) +
									" (" + fields[tagColumn] + ") for Tag\n");
							if(amountColumn >= 0)
								log.append("    Using column " + (amountColumn + 1) +
									" (" + fields[amountColumn] + ") for Amount\n");
							if(creditsColumn >= 0)
								log.append("    Using column " + (creditsColumn + 1) +
									" (" + fields[creditsColumn] + ") for Credits\n");
							if(debitsColumn >= 0)
								log.append("    Using column " + (debitsColumn + 1) +
									" (" + fields[debitsColumn] + ") for Debits\n");
							if(clearedColumn >= 0)
								log.append("    Using column " + (clearedColumn + 1) +
									" (" + fields[clearedColumn] + ") for Cleared\n");
							if(memoColumn >= 0)
								log.append("    Using column " + (memoColumn + 1) +
									" (" + fields[memoColumn] + ") for Memo\n");
							if(memoAddOnColumn >= 0)
								log.append("    Using column " + (memoAddOnColumn + 1) +
									" (" + fields[memoAddOnColumn] + ") for Memo Add-on\n");
							// Split columns are not logged for the preview template line.
							if(!previewStart)		// not logged for the preview template line
							{
								// splitCount counts from 0, so this branch needs at least two
								// split headers; with exactly one, the generic message below is
								// logged instead.
								if(splitCount > 0)
								{
									for(int i = 0; i <= splitCount; i++)
										log.append("    Using column " + (splitColumns[i] + 1) +
											" (" + fields[splitColumns[i]] + ") for Category " + splitHeaderCategory[i] + "\n");
									continue;
								}
								// lastDataColumn + 2 is the one-based number of the first column
								// after the last data column.
								log.append("    Using column " + (lastDataColumn + 2) +
									" as the start of any Splits\n");
							}
						}
						// The accepted header line is never also imported as data.
						continue;
					}
					// Reached for card or bank sections that lack a date or a usable amount
					// column.
					log.append(lineNumber2 + ": Incomplete header for transaction list.\n" + previewHint);
					continue;
				}

				// From here the line is data for the section whose header has been accepted.
				if(headerFound)						// DATA LINE
				{
					if(sectionType.equalsIgnoreCase("CCard") || sectionType.equalsIgnoreCase("Bank") ||
						sectionType.equalsIgnoreCase("Invst") || sectionType.equalsIgnoreCase("Prices"))
					{
						// parseDate also fills parsedDate, which every later log line and write on
						// this pass uses.
						if(!parseDate(date))
						{
							log.append(lineNumber2
								+ " SKIPPED - "
								+ (previewMode && lineNumber2 <= 1
									? "Using Preview settings instead of header"
									: "No transaction found")
								+ "\n");
							skippedCount++;
							continue;
						}
						// parseAmount returns 0.0 for an empty amount and NaN only for text it
						// cannot read, so only malformed amounts are skipped here.
						amountValue = parseAmount(amount);
						if(Double.isNaN(amountValue))
						{
							log.append(lineNumber2 + " SKIPPED - No valid amount found\n");
							skippedCount++;
							continue;
						}
					}

					// Lines of a rejected section are neither written nor counted as skipped.
					if (!sectionAccepted) continue;
					if(memoAddOn.length() > 0) memo = memo + " " + memoAddOn;
					if(sectionType.equalsIgnoreCase("Invst"))
					{
						// An empty quantity means zero shares.
						shares = (quantity.length() > 0) ? parseAmount(quantity) : 0.0;
						// An all-digit action is cleared so that the action is inferred from the
						// memo below.
						if (action.matches("^\\d+$"))		// a number is not an action
						{
							action = "";
						}
						// remove * to avoid wildcard match
						memo = memo.replaceAll("^\\*+", "");
						// lowerMemo is used for every pattern test, while the original memo keeps
						// its case for a security name cut from it.
						String lowerMemo = memo.toLowerCase();
						// The reinvest flag comes from the memo or from the exact action "reinv",
						// and changes later results to their reinvest forms.
						boolean isReinvest = Reinvest.matcher(lowerMemo).find() || action.toLowerCase().equals("reinv");
						// Short actions or "other" are inferred from memo words in a fixed order:
						// buy, sell, dividend, fee, income, then reinvest or cash for
						// non-transfers, and transfer direction for transfers; a transfer with no
						// direction is skipped.
						if(action.length() < 3 || action.toLowerCase().equals("other"))
						{	// find the action from the memo
							action = "";
							if(Buy.matcher(lowerMemo).find()) action = "Buy";
							else if(Sell.matcher(lowerMemo).find()) action = "Sell";
							else if(Dividend.matcher(lowerMemo).find()) action = isReinvest ? "ReinvDiv" : "Div";
							else if(Fee.matcher(lowerMemo).find()) action = "MiscExp";
							else if(IncCashBasis.matcher(lowerMemo).find()) action = "MiscInc";
							else if(!XShares.matcher(lowerMemo).find() && !XAccount.matcher(lowerMemo).find())
							{
								if(isReinvest) action = "ReinvDiv";
								else if(Cash.matcher(lowerMemo).find() || Margin.matcher(lowerMemo).find()
									|| Fee.matcher(lowerMemo).find() || IncCashBasis.matcher(lowerMemo).find())
								{
									action = "Cash";
								}
							}
							else if(XShares.matcher(lowerMemo).find() && security.length() == 0)
							{
								action = "Cash";			// for transfers from cash
							}
							else if(OutAccount.matcher(lowerMemo).find() || OutShares.matcher(lowerMemo).find())
							{
								action = security.length() == 0 ? "XOut" : "ShrsOut";
							}
							else if(InAccount.matcher(lowerMemo).find() || InShares.matcher(lowerMemo).find())
							{
								action = security.length() == 0 ? "XIn" : "ShrsIn";
							}
							else
							{
								log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - No transfer direction found\n");
								skippedCount++;
								continue;
							}
							// Capital gain words override the inferred action: a memo of "long
							// term cap gain reinvest" first yields ReinvDiv and then ReinvLG.
							if(LongTerm.matcher(lowerMemo).find()) action = isReinvest ? "ReinvLG" : "CGLong";
							else if(ShortTerm.matcher(lowerMemo).find()) action = isReinvest ? "ReinvSh" : "CGShort";
							if(action.length() < 3)
							{
								log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - No investment action found\n");
								skippedCount++;
								continue;
							}
						}
						// Given or inferred actions are mapped to fixed names by the first pattern
						// that matches, for example "Bought" to Buy; names that match none of
						// them, such as ReinvDiv or CGLong, pass through unchanged.
						String cAction = action.toLowerCase();
						boolean hasSecurityName = (securityName.length() > 0 || security.length() > 0);
						if(Buy.matcher(cAction).find()) action = "Buy";
						else if(Sell.matcher(cAction).find()) action = "Sell";
						else if(Dividend.matcher(cAction).find()) action = isReinvest ? "ReinvDiv" : "Div";
						else if(Interest.matcher(cAction).find()) action = isReinvest ? "ReinvInt" : "IntInc";
						else if(OutAccount.matcher(cAction).find() || OutShares.matcher(cAction).find())
						{
							// Transfers with a security name or symbol move shares; without one
							// they move cash.
							action = hasSecurityName ? "ShrsOut" : "XOut";
						}
						else if(InAccount.matcher(cAction).find() || InShares.matcher(cAction).find())
						{
							action = hasSecurityName ? "ShrsIn" : "XIn";
						}
						else if(Cash.matcher(cAction).find()) action = "Cash";
						else if(Margin.matcher(cAction).find()) action = "MargInt";
						else if(IncCashBasis.matcher(cAction).find()) action = "MiscInc";
						else if(Fee.matcher(cAction).find()) action = "MiscExp";
						else if(XShares.matcher(cAction).find() || XAccount.matcher(cAction).find())
						{	// generic transfer: direction from the memo
							// A generic transfer takes its direction from the memo first, then
							// income or fee words, and then the sign of the shares for a security
							// other than "cash"; anything else becomes Cash.
							if(OutAccount.matcher(lowerMemo).find()) action = hasSecurityName ? "ShrsOut" : "XOut";
							else if(InAccount.matcher(lowerMemo).find()) action = hasSecurityName ? "ShrsIn" : "XIn";
							else if(IncCashBasis.matcher(lowerMemo).find()) action = "MiscInc";
							else if(Fee.matcher(lowerMemo).find()) action = "MiscExp";
							else if(hasSecurityName && !security.equalsIgnoreCase("cash"))
							{	// direction from the sign of the shares
								if(shares == 0.0 || !hasSecurityName)
								{
									log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - No transfer direction found\n");
									skippedCount++;
									continue;
								}
								// Negative shares mean shares out; for example -10 gives ShrsOut.
								action = (shares < 0.0 ? "ShrsOut" : "ShrsIn");
							}
							else action = "Cash";
						}
						// A Cash action is refined by fee or income words in the memo.
						if(action.equals("Cash"))
						{
							if(Fee.matcher(lowerMemo).find()) action = "MiscExp";
							else if(IncCashBasis.matcher(lowerMemo).find()) action = "MiscInc";
						}
						// Dividend actions become capital gains when long or short term words
						// appear, and a dividend with more than 0.01 shares but zero amount is
						// taken as reinvested.
						if(action.indexOf("Div") >= 0)
						{	// Dividend types
							if(LongTerm.matcher(cAction).find() || LongTerm.matcher(lowerMemo).find())
							{
								action = isReinvest ? "ReinvLG" : "CGLong";
							}
							else if(ShortTerm.matcher(cAction).find() || ShortTerm.matcher(lowerMemo).find())
							{
								action = isReinvest ? "ReinvSh" : "CGShort";
							}
							else if(!isReinvest && shares > 0.01 && amountValue == 0.0)
							{	// shares but no cash
								action = "ReinvDiv";
							}
						}
						String lowerAction = action.toLowerCase();
						// Money market check
						if((lowerAction.indexOf("buy") == 0 || lowerAction.indexOf("sell") == 0) &&
							security.length() == 0 &&
							(MoneyMarket.matcher(lowerMemo).find() || MoneyMarket.matcher(cAction).find()))
						{
							security = "Money Market";
						}
						// Correct negative amounts
						if(amountValue < 0.0 && !action.equals("Cash")) amountValue = -amountValue;
						// A missing price counts as 1.0 for money market actions or memos and 0.0
						// otherwise.
						if (price.length() > 0) unitPrice = parseAmount(price);
						else if (MoneyMarket.matcher(lowerAction).find() || MoneyMarket.matcher(lowerMemo).find()) unitPrice = 1.0;
						else unitPrice = 0.0;
						// Assume commission if difference larger than $1
						if (commission.length() > 0) commissionAmount = parseAmount(commission);
						else if(shares > 0.05 && unitPrice > 0.01 && amountValue > 1.00)
						{
							commissionAmount = shares * unitPrice - amountValue;
							if(commissionAmount < 1.00) commissionAmount = 0.0; // Ignore round-off errors less than $1
						}
						else commissionAmount = 0.0;

						// Actions of two characters or fewer are not looked up and are therefore
						// skipped as invalid.
						ActionType adef = null;
						if(lowerAction.length() > 2) adef = ActionLookup.findAction(lowerAction);
						if(adef == null)
						{
							log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - Invalid investment action '" + action + "'\n");
							skippedCount++;
							continue;
						}
						// The share direction of the action type decides the sign, so a negative
						// count is flipped for those types.
						if(shares < 0.0 && adef.shareDirection < 0) shares = -shares;	// some files have unsigned shares
						// Calculate missing numbers
						if (unitPrice <= 0.0 && shares > 0.0 && amountValue > 0.0) unitPrice = (amountValue - commissionAmount) / shares;
						if (shares <= 0.0 && unitPrice > 0.0 && amountValue > 0.0) shares = (amountValue - commissionAmount) / unitPrice;
						if (amountValue <= 0.0 && shares > 0.0 && unitPrice > 0.0) amountValue = shares * unitPrice;
						// Actions that move shares need a security, so a missing name is cut out
						// of a memo of at least six characters.
						if(adef.usesShares)
						{
							if(securityName.length() <= 0 && memo.length() >= maxSymbolLength)
							{	// take the security name from the memo
								// pos0 becomes the start of the word that gave the current action,
								// found with that action's own pattern.
								Matcher matchAction = null;
								int pos0 = -1;
								if(action.equalsIgnoreCase("Buy") && (matchAction = Buy.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if(action.equalsIgnoreCase("Sell") && (matchAction = Sell.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if((action.equalsIgnoreCase("Div") || action.equalsIgnoreCase("ReinvDiv"))
									&& (matchAction = Dividend.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if(action.equalsIgnoreCase("ReinvDiv") && (matchAction = Reinvest.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if((action.equalsIgnoreCase("ShrsIn") || action.equalsIgnoreCase("ShrsOut"))
									&& (matchAction = XAccount.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if(action.equalsIgnoreCase("ShrsIn") && (matchAction = InShares.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if(action.equalsIgnoreCase("ShrsOut") && (matchAction = OutShares.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if((action.equalsIgnoreCase("CGShort") || action.equalsIgnoreCase("ReinvSh"))
									&& (matchAction = ShortTerm.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								else if((action.equalsIgnoreCase("CGLong") || action.equalsIgnoreCase("ReinvLg"))
									&& (matchAction = LongTerm.matcher(lowerMemo)).find())
								{
									pos0 = matchAction.start();
								}
								// pos1, pos2 and pos3 are the first date, amount and noise word in
								// the memo, or -1.
								Matcher matchDate = ActualDate.matcher(lowerMemo);
								int pos1 = matchDate.find() ? matchDate.start() : -1;
								Matcher matchAmount = ActualAmount.matcher(lowerMemo);
								int pos2 = matchAmount.find() ? matchAmount.start() : -1;
								Matcher matchNoise = Noise.matcher(lowerMemo);
								int pos3 = matchNoise.find() ? matchNoise.start() : -1;
								// When the memo starts with the action word, the name is what
								// remains after removing action, reinvest, date, amount and noise
								// words: "buy acme 100" leaves " acme ", which becomes "ACME"
								// after uppercasing and the trim below.
								if (pos0 == 0)			// Looks like "Buy name 900"
								{
									securityName = matchAction.replaceAll("");
									Matcher matchReinvest = Reinvest.matcher(securityName);
									if (matchReinvest.find()) securityName = matchReinvest.replaceAll("");
									matchDate = ActualDate.matcher(securityName);
									if (matchDate.find()) securityName = matchDate.replaceAll("");
									matchAmount = ActualAmount.matcher(securityName);
									if (matchAmount.find()) securityName = matchAmount.replaceAll("");
									matchNoise = Noise.matcher(securityName);
									if (matchNoise.find()) securityName = matchNoise.replaceAll("");
									securityName = securityName.toUpperCase();
								}
								else if((pos0 < 0 || pos0 > 2) && (pos1 < 0 || pos1 > 2) && (pos2 < 0 || pos2 > 2))
								{	// name ends before the first action, date, amount or noise word
									int length = memo.length();
									if(pos0 > 0) length = Math.min(length, pos0);
									if(pos1 > 0) length = Math.min(length, pos1);
									if(pos2 > 0) length = Math.min(length, pos2);
									if(pos3 > 0) length = Math.min(length, pos3);
									securityName = memo.substring(0, length);
								}
								// Colons, semicolons and parentheses are removed from the name.
								securityName = securityName.replaceAll("[:;\\(\\)]", "").trim();
							}
							// The name falls back to the symbol; a symbol longer than six
							// characters is dropped, and a name of six characters or fewer becomes
							// the symbol, so a name "ACME" with no symbol also gives the symbol
							// "ACME".
							if(securityName.length() == 0) securityName = security;
							if(security.length() > maxSymbolLength) security = "";
							if (security.length() == 0 && securityName.length() <= maxSymbolLength) security = securityName;

							if(securityName.length() == 0 && security.length() == 0)
							{
								log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - No security name found\n");
								skippedCount++;
								continue;
							}
							// Find security names in the symbol table
							if(security.length() <= maxSymbolLength && entries != null)
							{
								for(SortableEntry entry : (ArrayList<SortableEntry>) entries)
								{
									if(entry.code.equals(security))
									{
										securityName = entry.label;
										cusip = entry.symbol;
										securityType = entry.description;
									}
								}
							}

							// Two fixed symbols always get fixed names, even over a table match.
							if(security.compareTo("SWZXX") == 0)
							{
								securityName = "Schwab Adv Csh Resrv Prem";
							}
							if(security.compareTo("SWCXX") == 0)
							{
								securityName = "Schwab CA Muni Money Fund";
							}
						}
						// require valid amount if more than a $0.01
						if (adef.usesCash && Math.abs(amountValue) < 0.01)
						{
							log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - No amount found\n");
							skippedCount++;
							continue;
						}
						// Actions with a price need a positive share count, which may have been
						// derived above.
						if (adef.hasPrice && shares <= 0.0)
						{
							log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - No share quantity found\n");
							skippedCount++;
							continue;
						}
						log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " " + action +
							" " + securityName + "\n");
						importer.writeTransaction(
							parsedDate, referenceId, adef,
							securityName, security, cusip, securityType,
							category, memo,
							unitPrice, shares, commissionAmount, amountValue, payee);
					}
					else if(sectionType.equalsIgnoreCase("CCard") || sectionType.equalsIgnoreCase("Bank") ||
						sectionType.equalsIgnoreCase("Memorized"))
					{
						// A debit-like type with an unsigned amount is negated in both the text
						// and the value; otherwise the reverse-sign setting flips both, so a
						// debit-typed row is never flipped by that setting.
						if(Debits.matcher(action.toLowerCase()).find() && amount.indexOf("-") < 0)
						{	// debit type with an unsigned amount
							amount = "-" + amount;
							amountValue = -amountValue;
						}
						else if(reverseSign)
						{
							amountValue = -amountValue;
							amount = (amount.startsWith("-") ? amount.substring(1) : "-" + amount);
						}
						// CHECK FOR SPLITS
						int mode = 0;
						if(importer.headerEnabled && splitCount > 0)
						{
							int k = 0;
							for(int j = 0; j <= splitCount; j++)
							{
								if(!Double.isNaN(splitAmount[j]) && Math.abs(splitAmount[j]) > 0.005)
								{
									mode++;
									k = j;
								}
							}
							// With exactly one such split, and its amount more than half a cent
							// from the line amount, its header category fills an empty category
							// and no splits are written.
							if(mode == 1 && Math.abs(splitAmount[k] - amountValue) > 0.005)
							{	// one non-zero split - make it the category instead
								if(category.length() <= 0) category = splitHeaderCategory[k];
								mode = 0;
							}
						}

						if(sectionType.equalsIgnoreCase("Memorized"))
						{
							log.append(lineNumber2 + ": " + payee + " --> " + category + "  $"
								+ amount + (mode > 0 ? "" : "\n"));
							Exporter.addMemorized();
						}
						else
						{
							log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " " + payee + "  $"
								+ amount + (mode > 0 ? "" : "\n"));
							importer.writeBankTransaction(parsedDate, referenceId, action, payee, number, memo, amountValue);
						}
						// Split header amounts take priority; packed splits are only written when
						// no split header has an amount, counted as amountIndex + 1.
						if(importer.headerEnabled)
						{
							if(mode > 0)
							{
								for(int j = 0; j <= splitCount; j++)
								{
									if(!Double.isNaN(splitAmount[j]) && Math.abs(splitAmount[j]) > 0.005)
									{
										Exporter.addSplit();
									}
								}
								log.append(", with " + mode + " splits\n");
							}
							else if (amountIndex >= 0)
							{	// packed splits
								for(int j = 0; j <= amountIndex; j++)
								{
									if(!Double.isNaN(splitAmount[j]))
									{
										Exporter.addSplit();
									}
								}
								log.append("     ..." + (amountIndex + 1) + " splits\n");
							}
						}
						// Each bank, card or memorized entry is closed after its splits.
						Exporter.endTransaction();
					}
					if(sectionType.equalsIgnoreCase("Prices"))
					{
						unitPrice = parseAmount(price);
						// The negated test also rejects NaN from an unreadable price.
						if(!(unitPrice > 0.0))
						{
							log.append(lineNumber2 + ": " + parsedDate.formatDisplay() + " SKIPPED - Invalid security price\n");
							skippedCount++;
							continue;
						}
						Exporter.addPrice();
					}

					if(sectionType.equalsIgnoreCase("Cat"))
					{
						if(cleared.indexOf("T") != 0 && security.length() <= 2) memo.length();
						Exporter.addCategory();
						log.append(lineNumber2 + ": Created category " + payee + "\n");
					}

					if(sectionType.equalsIgnoreCase("Tag"))
					{
						Exporter.addTag();
						log.append(lineNumber2 + ": Created tag " + payee + "\n");
					}

					if(sectionType.equalsIgnoreCase("Account"))
					{
						Exporter.addAccount();
						log.append(lineNumber2 + ": Created account " + payee + "\n");
					}

					// Securities are added to the exporter and, when their symbol is new, to the
					// symbol table, so later investment lines in the same input can find their
					// names.
					if(sectionType.equalsIgnoreCase("Security"))
					{
						if(quantity.length() > 0) shares = parseAmount(quantity);
						if(amount.length() > 0) amountValue = parseAmount(amount);
						if(rating.length() > 0) assignIfPositive(rating);
						if(abbreviation.length() > 2) abbreviation = "";
						importer.addSecurity(securityName, security, cusip, action);
						log.append(lineNumber2 + ": Created security " + securityName + "\n");
						// add new securities to the symbol table
						if(entries != null)
						{
							boolean found = false;
							for(SortableEntry entry : (ArrayList<SortableEntry>) entries)
							{
								if(entry.code.equals(security))
								{
									found = true;
									break;
								}
							}
							if(!found)
							{
								entries.add(new SortableEntry(securityName, security, cusip, action));
							}
						}
					}
				}
			}
			catch (IOException ex)
			{
				System.out.println("IOExeception: " + ex.getMessage());
				ex.printStackTrace();
				// A failed read ends the import; what was read so far is still written.
				log.append("ERROR reading the file: " + ex.getMessage() + "\n");
				break;
			}
		}
		// Closes the last section, which has no blank line or "!Type:" line after it.
		finishSection();
		log.append("Total: Processed "
			+ lineNumber2
			+ " Lines, "
			+ skippedCount
			+ " Skipped.\n");

		log.setAutoScroll(false);
		// More than one date rejected by parseDate prompts a hint about
		// US or European dates.
		if(invalidDateCount > 1)
		{
			log.append("** Found "
				+ invalidDateCount
				+ " invalid dates.\n   Please check the Settings for US/European Dates.\n\n");
		}
		importer.finish(log);
		// Both counts come from state that the exporter and the base class keep over the whole
		// call.
		return new Integer[]{ importer.transactionCount, invalidDateCount };
	}

	/**
	 * Clears the column indexes and header state for a new section; splitCount goes back to -1 and
	 * lastDataColumn to 0, and parsedDate is replaced with a default date.
	 */
	private void resetState()
	{
		// Header values (required values == -1)
		referenceIdColumn = -1;
		securityNameColumn = -1;
		cusipColumn = -1;
		memoAddOnColumn = -1;
		memoColumn = -1;
		commissionColumn = -1;
		amountColumn = -1;
		priceColumn = -1;
		quantityColumn = -1;
		securityColumn = -1;
		actionColumn = -1;
		dateColumn = -1;
		creditDebitColumn = -1;
		splitCount = -1;		// NO splits
		ratingColumn = -1;
		abbreviationColumn = -1;
		debitsColumn = -1;
		creditsColumn = -1;
		descriptionColumn = -1;
		balanceColumn = -1;
		transferColumn = -1;
		tagColumn = -1;
		categoryColumn = -1;
		clearedColumn = -1;
		payeeColumn = -1;
		typeColumn = -1;
		numberColumn = -1;
		for(int i = 0; i < memorizedColumns.length; i++) memorizedColumns[i] = -1;
		for(int i = 0; i < splitColumns.length; i++) splitColumns[i] = -1;
		securityAccount = false;
		headerFound = false;
		accountHeader = "";
		sectionType = "";
		lastDataColumn = 0;
		// Also restarts the per-section line and skip counters, which startSection sets again once
		// the section is accepted.
		sectionStartLine = lineNumber2;
		skippedAtSectionStart = skippedCount;
		parsedDate = new DisplayDate();
	}

	/**
	 * For account sections the exporter opens an account, and a refusal only logs its error
	 * message; sectionAccepted is then overwritten by setActionType's result, which alone decides
	 * whether data lines are written.
	 */
	private void startSection()
	{
		if((sectionType.equalsIgnoreCase("CCard") || sectionType.equalsIgnoreCase("Bank") || sectionType.equalsIgnoreCase("Invst")
			|| sectionType.equalsIgnoreCase("Memorized"))
			&& !(sectionAccepted = importer.startAccount(sectionType, accountName, accountType, null, accountDescription, log)))
		{
			log.append("Account not processed.\n" + importer.errorMessage + "\n");
		}
		sectionAccepted = importer.setActionType(sectionType);
		if(sectionAccepted)
		{
			String name = importer.getAccountName();
			if (name == null) name = "";
			// Before the header has been accepted, the message starts with the current line
			// number.
			if(headerFound)
			{
				if(sectionType.equalsIgnoreCase("Prices"))
				{
					log.append("Starting Price Data at line " + lineNumber2 + "\n");
				}
				else if(sectionType.equalsIgnoreCase("Cat"))
				{
					log.append("Starting Category List at line " + lineNumber2 + "\n");
				}
				else if(sectionType.equalsIgnoreCase("Security"))
				{
					log.append("Starting Security List at line " + lineNumber2 + "\n");
				}
				else if(sectionType.equalsIgnoreCase("Account"))
				{
					log.append("Starting Account List at line " + lineNumber2 + "\n");
				}
				else
				{
					log.append("Starting section " + sectionType + ":" + name + " at line " + lineNumber2 + "\n");
				}
			}
			else
			{
				log.append(lineNumber2 + ": Starting section " + sectionType + ":" + name + " at line " + lineNumber2 + "\n");
			}
			// Counting for the section's summary starts from this line.
			sectionStartLine = lineNumber2;
			skippedAtSectionStart = skippedCount;
			return;
		}
		// A refused section is logged together with the exporter's notes.
		log.append(lineNumber2 + ": Section " + sectionType + " not processed.\n" + importer.notes + "\n");
	}

	/**
	 * Logs a summary only for an accepted section whose header was found, then always closes any
	 * open account and clears the action type, so it can be called safely before any section has
	 * started.
	 */
	private void finishSection()
	{
		if(sectionAccepted && headerFound)
		{
			String name = importer.getAccountName();
			if (name == null) name = "";
			log.append("Finished ");
			if(sectionType.equalsIgnoreCase("Prices"))
			{
				log.append("Prices: " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.lineCount + " prices, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			else if(sectionType.equalsIgnoreCase("Cat"))
			{
				log.append("Categories: " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.lineCount + " categories, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			else if(sectionType.equalsIgnoreCase("Tag"))
			{
				log.append("Tags: " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.lineCount + " tags, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			else if(sectionType.equalsIgnoreCase("Security"))
			{
				log.append("Securities: " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.lineCount + " securities, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			else if(sectionType.equalsIgnoreCase("Account"))
			{
				log.append("Accounts: " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.lineCount + " accounts, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			else if(sectionType.equalsIgnoreCase("Memorized"))
			{
				log.append("Memorized Transactions " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.transactionCount + " Transactions, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			else
			{
				log.append("Account " + name + ": " + (lineNumber2 - sectionStartLine) + " Lines, "
					+ importer.transactionCount + " Transactions, "
					+ (skippedCount - skippedAtSectionStart) + " Skipped.\n\n");
			}
			// The account name is cleared so the next section does not reuse it unless its own
			// "!Type:" line names one.
			accountName = null;
		}
		if(importer.accountOpen) importer.closeAccount();
		importer.clearActionType();
	}

	/**
	 * Empty text gives 0.0 and text that Double.parseDouble rejects gives NaN; a leading '('
	 * negates the value and a trailing '%' divides it by 100, so "5%" yields 0.05.
	 */
	@Override
	public final double parseAmount(String amount)
	{
		if(amount.length() <= 0) return 0.0;
		try
		{
			String cleaned = removeChar(amount, ',');
			cleaned = removeChar(cleaned, '$');
			cleaned = removeChar(cleaned, '\u00A0');   	// non-breaking space
			boolean negative = false;
			// Only a parenthesis in the first position marks a negative amount.
			if (cleaned.indexOf('(') == 0)	// if negative, remove parenthesis
			{
				cleaned = removeChar(cleaned, '(');
				cleaned = removeChar(cleaned, ')');
				negative = true;
			}
			boolean percent = false;
			if (cleaned.length() > 0 && cleaned.indexOf('%') == cleaned.length() - 1)
			{
				percent = true;
				cleaned = cleaned.substring(0, cleaned.length() - 1);
			}
			cleaned = cleaned.trim();
			// Text that becomes empty after cleaning counts as zero rather than invalid.
			if(cleaned.length() <= 0) return 0.0;
			double value = Double.parseDouble(cleaned);
			if(percent) value = value / 100.0;
			if (negative) value = -value;
			return value;
		}
		catch (NumberFormatException ex)
		{
			return Double.NaN;
		}
	}

	/**
	 * Returns true and sets parsedDate for a valid date; short or unreadable text returns false
	 * silently, while a date that parses but falls out of range is logged and counted in
	 * invalidDateCount.
	 */
	private boolean parseDate(String source)
	{
		int month = 0;

		// Handle NULL dates, also used internally for skips.
		if(source == null) return false;
		source.trim();
		// Text shorter than six characters, such as the header "Date", is rejected before any
		// parsing.
		if(source.length() < 6) return false;			// impossible size
		// Longer text keeps only its first 11 characters, which drops anything after the date; a
		// date with a comma, such as "January 15, 2024", is kept whole.
		if(source.length() > 12 && source.indexOf(',') < 0) source = source.substring(0, 11);	// drop text after the date
		int spacePosition = source.indexOf(' ');
		int commaPosition = source.indexOf(','); 		// possible English format
		String monthString, dayString, yearString;
		try
		{
			// "January 15, 2024" has its space at 7 and comma at 10, giving month text "jan", day
			// "15" and year "2024".
			if(spacePosition >= 3 && commaPosition >= spacePosition + 2)	// January 1, 2000
			{
				monthString = source.substring(0, 3).toLowerCase();
				dayString = source.substring(spacePosition + 1, commaPosition);
				yearString = source.substring(commaPosition + 1).trim();
				int delimeter = yearString.indexOf(' ');
				if(delimeter >= 2) yearString = yearString.substring(0, delimeter);
			}
			else
			{
				// For numeric forms anything after a space at position 6 or later, such as a time,
				// is dropped.
				if(spacePosition >= 6) source = source.substring(0, spacePosition);
				int delimeter = source.indexOf('-');
				// "2024-03-05" gives year "2024", month "03" and day "05".
				if(delimeter == 4)						// "yyyy-MM-dd"
				{
					yearString = source.substring(0, delimeter);
					int delimeter2 = source.indexOf('-', delimeter + 1);
					monthString = source.substring(delimeter + 1, delimeter2);
					month = assignIfPositive(monthString);
					dayString = source.substring(delimeter2 + 1);
				}
				else
				{
					int delimeter2;
					if(delimeter > 0)					// "dd-MM-yyyy"
					{
						// A dash after position 2 that is not at position 4 does not fit any dash
						// form, so the date is rejected.
						if(delimeter > 2) return false;
						dayString = source.substring(0, delimeter);
						delimeter2 = source.indexOf('-', delimeter + 1);
						if(delimeter2 < 0) return false;
						// Lowercased so that "15-Mar-2024" gives "mar", which the month name
						// lookup below turns into 3.
						monthString = source.substring(delimeter + 1, delimeter2).toLowerCase();
						month = assignIfPositive(monthString);
					}
					else	// "M/d/yyyy"
					{
						// With no dash the date must be month/day/year with the first slash at
						// position 1 or 2, as in "3/7/24".
						delimeter = source.indexOf('/');
						if(delimeter < 0 || delimeter > 2) return false;
						monthString = source.substring(0, delimeter);
						month = assignIfPositive(monthString);
						delimeter2 = source.indexOf('/', delimeter + 1);
						if(delimeter2 < 0) return false;
						dayString = source.substring(delimeter + 1, delimeter2);
					}
					yearString = source.substring(delimeter2 + 1);
				}
			}
		}
		catch (StringIndexOutOfBoundsException ex)
		{
			return false;
		}

		int day = assignIfPositive(dayString);
		// Three-letter month text is read as an English name and never swapped; two-digit or
		// one-digit month text is swapped with the day when US dates are off, including the
		// year-first form.
		if(monthString != null && monthString.length() == 3)
		{	// English month name
			if(monthString.equals("jan")) month = 1;
			else if(monthString.equals("feb")) month = 2;
			else if(monthString.equals("mar")) month = 3;
			else if(monthString.equals("apr")) month = 4;
			else if(monthString.equals("may")) month = 5;
			else if(monthString.equals("jun")) month = 6;
			else if(monthString.equals("jul")) month = 7;
			else if(monthString.equals("aug")) month = 8;
			else if(monthString.equals("sep")) month = 9;
			else if(monthString.equals("oct")) month = 10;
			else if(monthString.equals("nov")) month = 11;
			else if(monthString.equals("dec")) month = 12;
		}
		else if(!readUsDates)
		{	// swap day and month
			int swap = day;
			day = month;
			month = swap;
		}
		// Two-digit years are widened: 24 becomes 2024 and 75 becomes 1975.
		int year = assignIfPositive(yearString);
		if(year < 60) year = year + 2000;
		else if(year < 100) year = year + 1900;

		// Only the ranges are checked, so a day of 31 is accepted in any month.
		if(day > 0 && day <= 31 && month > 0 && month <= 12 && year >= 1960 && year <= 2060)
		{
			parsedDate = new DisplayDate(month, day, year);
			return true;
		}
		log.append(lineNumber2 + ": Invalid date.\n");
		invalidDateCount++;
		return false;
	}

	/**
	 * Removes every trailing comma: "a,b,," becomes "a,b" and ",,," becomes "", while text of one
	 * character or null is returned unchanged.
	 */
	private static String stripTrailingCommas(String fromHere)
	{
		if(fromHere == null || fromHere.length() <= 1) return fromHere;
		while(true)
		{
			if(fromHere.substring(fromHere.length() - 1).equals(","))
			{
				fromHere = fromHere.substring(0, fromHere.length() - 1);
				if(fromHere.equals(",")) return "";
			}
			else return fromHere;
		}
	}

	/**
	  * Parses a line of a CSV (comma separated value) file into individual fields.
	  * A quoted field may continue on the following lines.
	  * @param   line   String containing a comma separated list of values.
	  * @param   fields  Array of strings for parsed field values.
	  * @param   fieldCount  Result of the previous call; negative if a quoted field continues on this line.
	  * @return  Number of fields, negative if a quoted field is not finished.
	  */
	private static int parseCsvLine(String line, String[] fields, int fieldCount)
	{
		int fieldNumber = 0;
		int tokenPosition = 0;

		// The previous call returned -n, so field n - 1 is unfinished; its text is put back after
		// an opening quote in front of this line. The line break is not kept, so `a,"hello` then
		// `world",b` give the fields a, helloworld and b.
		if(fieldCount < 0) // continue the field in progress
		{
			fieldNumber = -fieldCount - 1;
			line = "\"" + fields[fieldNumber] + line;
		}
		while (line.length() > 0)
		{
			boolean quoted = false;
			line = line.trim();
			int length = line.length();
			if(length == 0) break;
			int quotePosition = line.indexOf('"');
			int startPosition, endPosition;
			// A quoted field ends at the first quote that is not doubled.
			if(quotePosition == 0)											// field starts with a quote
			{
				boolean parsing = true;
				startPosition = 1;											// skip that first quote
				int searchFrom = 1;
				while(parsing)
				{
					quotePosition = line.indexOf('"', searchFrom);
					// A quote followed by another quote is a doubled quote inside the field, so
					// the search goes on after the pair.
					if(quotePosition > 0 && quotePosition + 1 < length && line.charAt(quotePosition + 1) == '"')
					{
						searchFrom = quotePosition + 2;						// doubled quote inside the field
					}
					else parsing = false;
				}
				if(quotePosition > 0)
				{
					endPosition = quotePosition;
					quoted = true;
					// Anything between the closing quote and the next comma is dropped; with no
					// comma this is the last field.
					int commaPosition = line.indexOf(',', quotePosition);
					if(commaPosition > 0) tokenPosition = commaPosition + 1;	// continue past this one
					else tokenPosition = -1;								// end splitting
				}
				else
				{
					endPosition = length;
					// No closing quote on this line: the rest of the line is stored and the field
					// continues on the next one.
					tokenPosition = -2;										// unclosed quote, field continues on the next line
				}
			}
			else
			{
				startPosition = 0;
				int commaPosition = line.indexOf(',');
				if(commaPosition >= 0)
				{
					endPosition = commaPosition;
					tokenPosition = commaPosition + 1;
				}
				else
				{
					endPosition = length;
					tokenPosition = -1;										// end splitting
				}
			}
			// Fields are trimmed, so spaces at the ends of a cell are not kept.
			String field = line.substring(startPosition, endPosition).trim();
			if(quoted)
			{
				field = field.replace("\"\"", "\""); 		// doubled double quotes
				field = field.replace("\\\"", "\""); 		// escaped double quotes
				field = field.replace("\\t", "\t"); 		// escaped tabs
				field = field.replace("\\\\", "\\"); 		// escaped backslashes
			}
			// The caller's array limits a line to its length in fields.
			fields[fieldNumber++] = field;
			if(tokenPosition > 0) line = line.substring(tokenPosition);
			else break;
		}
		// Only the unclosed quote case gives -2, and it returns the field count as a negative
		// number, which the next call decodes.
		if(tokenPosition < -1)
		{
			return -fieldNumber;										// field not finished
		}
		return fieldNumber;
	}

}
