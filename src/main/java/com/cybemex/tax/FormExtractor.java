/*
 * Finds where tax forms and schedules start on the pages of an OCR table, gathers amount and
 * item-number cells into position-based columns, checks item numbering, builds line items, and
 * reports each form's items through the message sink. The current form, the column set and the
 * last item number and letter carry across pages. A page whose row ends in "page" and a number
 * continues the previous form rather than starting one. Every row is first passed to the reader's
 * encodeText, diagnostics go through decodeText, and the result is always a Summary built with 0.
 */
package com.cybemex.tax;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.ProgressCallback;
import com.cybemex.files.Summary;
import com.cybemex.statement.Cell;
import com.cybemex.statement.Column;
import com.cybemex.statement.Page;
import com.cybemex.statement.RecordReader;
import com.cybemex.statement.Row;
import com.cybemex.statement.TableTextCollector;
import com.cybemex.tax.model.Item;
import com.cybemex.tax.model.TaxForm;
import com.cybemex.util.MessageSink;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.TreeSet;

public final class FormExtractor {

	private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	/**
	 * Receives every row's text and all diagnostic messages, and maps item letters to and from
	 * indexes through columnIndex and columnName.
	 */
	private RecordReader lg;
	private MessageSink output;
	
	public FormExtractor(RecordReader lg, ProgressCallback cf, MessageSink output, ConversionOptions options) {
		this.lg = lg;
		this.output = output;
	}
	
	/**
	 * Extract details of all tax forms found on this tax return from the TableTextCollector object that the OCR reading process has seeded
	 * @param tr The TableTextCollector object containing details of the parsed tax form
	 * @return A new, empty result object; the forms found are written to the log and the output
	 */
	
	public final Summary extractForms(final TableTextCollector tr) {
		// Rows of the whole table are passed on before any page is parsed, so they come ahead of
		// every diagnostic.
		for (final Row t : (ArrayList<Row>) tr.getLines()) {
			this.lg.encodeText(t.toString());
		}
		// The column set is replaced only when a form starts or continues on a page, so a page
		// with no form header keeps adding to the previous page's columns.
		TreeSet<Column> cols = new TreeSet<Column>();
		TaxForm ff = null;
		int lastItemNumber = 0;
		// Starting at -1 means a first letter at index 0 counts as one past the last letter.
		int lastItemLetter = -1;
		final ArrayList<Page> pages = (ArrayList<Page>) tr.getPages();
		final ArrayList<TaxForm> forms = new ArrayList<TaxForm>();
		for (final Page pg : pages) {
			// foundForm stops header detection for the rest of the page, found2 stops the year
			// scan, and skipForm marks a continuation page.
			boolean foundForm = false;
			boolean found2 = false;
			boolean skipForm = false;
			for (final Row t : (ArrayList<Row>) pg.rows) {
				if (!foundForm) {
					// A trailing page number means this page continues the current form
					if (ff != null && t.cells.size() >= 2) {
						final Cell lastWord = (Cell) t.cells.last();
						if (lastWord.number && ((Cell) t.cells.lower(lastWord)).raw.equals("page")) {
							skipForm = (found2 = (foundForm = true));
						}
					}
					// Only the first cell decides: "form 1040" needs a number after "form", and
					// "schedule a" needs a single character after "schedule".
					if (t.text.contains("form") || t.text.contains("schedule")) {
						boolean isform = false;
						boolean isSchedule = false;
						Cell m2 = (Cell) t.cells.first();
						if (m2.raw.equals("form")) {
							isform = true;
						}
						else if (m2.raw.equals("schedule")) {
							isSchedule = true;
						}
						if ((isform || isSchedule) && (m2 = (Cell) t.cells.higher(m2)) != null && !skipForm) {
							if (isform && m2.number) {
								forms.add(ff = new TaxForm("Form", m2.text));
								this.lg.decodeText("Started form " + m2.text);
								foundForm = true;
							}
							if (isSchedule && m2.text.length() == 1) {
								forms.add(ff = new TaxForm("Schedule", m2.text));
								this.lg.decodeText("Started schedule " + m2.text);
								foundForm = true;
							}
						}
					}
					// A year is any cell of four digits beginning 19 or 20, such as "2019". On a
					// continuation page it is only compared with the form's year; otherwise each
					// match overwrites the current form's year.
					if (!found2) {
						for (final Cell m3 : (TreeSet<Cell>) t.cells) {
							if (!m3.text.matches("((19|20)\\d{2})")) continue;
							if (skipForm) {
								// skipForm is set only once a form has started, so ff is set here.
								if (ff.getYear() != RecordReader.parseInteger(m3.text)) {
									this.lg.decodeText("Year " + m3.text + " does not match tax form year of " + ff.getYear());
								}
							}
							else if (ff != null) {
								ff.setYear(RecordReader.parseInteger(m3.text));
							}
						}
					}
					// A new form resets lastItemNumber to 0, so its first item is expected to be
					// 1; a continuation keeps the running count.
					if (foundForm) {
						// Columns are rebuilt only when a form starts or continues on this page.
						cols = new TreeSet<Column>();
						lastItemNumber = (skipForm ? lastItemNumber : 0);
					}
				}
				// The word found after the label is only logged as found, not stored.
				if (ff != null && ff.getNumber().equals("1040") && t.text.contains("social security number")) {
					for (final Cell m4 : (TreeSet<Cell>) t.cells) {
						if (m4.raw.contains("social security number")) {
							final Cell ss = tr.findWordAfter(m4, t, 1);
							if (ss != null) {
								this.lg.decodeText("Found ss");
							}
						}
					}
				}
				// Only amount and item-number cells are placed. Each goes into the first column,
				// in set order, that accepts it, and otherwise starts a new column.
				for (final Cell m5 : (TreeSet<Cell>) t.cells) {
					boolean colfound = false;
					if (!m5.isAmount && !m5.itemNumber) {
						continue;
					}
					for (final Column cC : cols) {
						if (cC.accepts(m5, true)) {
							colfound = true;
							cC.add(t, m5);
							break;
						}
					}
					if (colfound) {
						continue;
					}
					cols.add(new Column(t, m5));
				}
			}
			this.lg.decodeText("\n====> Columns found on zero pass (by position)");
			for (final Column cC : cols) {
				if (cC.count() > 0) {
					this.lg.encodeText(cC.toString());
				}
			}
			// The popularity ordering holds only columns flagged popular and is used here just for
			// logging.
			final TreeSet<Column> colsByPopularity = new TreeSet<Column>(Columns.BY_POPULARITY);
			for (final Column cC : cols) {
				if (cC.popular) {
					colsByPopularity.add(cC);
				}
			}
			this.lg.decodeText("\n====> Columns found on zero pass (by popularity)");
			for (final Column cC : colsByPopularity) {
				if (cC.count() > 0) {
					this.lg.encodeText(cC.toString());
				}
			}
			// Classification runs after every row of the page has been added, so each column sees
			// all of its cells.
			for (final Column cC : cols) {
				cC.classify();
			}
			// Check that item numbers and letters follow on from each other
			for (final Row t : (ArrayList<Row>) pg.rows) {
				if (t.hasItems) {
					int zz = 0;
					for (final Cell mm : (TreeSet<Cell>) t.cells) {
						if (mm.itemNumber) {
							// The number comes from the text with lowercase letters removed and
							// the letter from the raw text with everything else removed, so "5a"
							// gives 5 and "a".
							final int itemMatch = RecordReader.parseInteger(mm.text.replaceAll("[a-z]", ""));
							final String itemMatchLetter = mm.raw.replaceAll("[^a-z]", "");
							final int lineMatch = this.lg.columnIndex(itemMatchLetter);
							// Even-numbered item words on a line start an item number;
							// odd-numbered ones are expected to repeat the previous number and
							// letter. Only the even branch advances lastItemNumber and lastItemLetter.
							if (zz % 2 == 1) {
								if (itemMatch == lastItemNumber && lineMatch == lastItemLetter) {
									this.lg.decodeText("Line " + itemMatch + this.lg.columnName(lineMatch) + " matched up");
								}
								else {
									this.lg.decodeText("Line number " + itemMatch + this.lg.columnName(lineMatch) + " does not match line number " + lastItemNumber + this.lg.columnName(lastItemLetter));
								}
							}
							else {
								// For example, with last 5 at letter index 0, a new 5 at index 1
								// logs letter sync. Any number other than last plus one logs out
								// of sync, yet the last number and letter are still updated.
								if (itemMatch == lastItemNumber && lineMatch == lastItemLetter + 1) {
									this.lg.decodeText("Got line letter in sync " + itemMatch + this.lg.columnName(lineMatch));
								}
								if (itemMatch != lastItemNumber + 1) {
									this.lg.decodeText("Item number " + itemMatch + " is out of sync with " + lastItemNumber);
								}
								else if (lineMatch == 0) {
									this.lg.decodeText("Got item number/letter in sync " + itemMatch + this.lg.columnName(lineMatch));
								}
								this.lg.decodeText("Got item number " + itemMatch + this.lg.columnName(lineMatch));
								lastItemNumber = itemMatch;
								lastItemLetter = lineMatch;
								++zz;
							}
						}
					}
				}
			}
			// In this second pass, rows without item numbers only log that they hold amounts, and
			// rows with items fill Item objects for the current form.
			for (final Row t : (ArrayList<Row>) pg.rows) {
				if (!t.hasItems) {
					if (!t.hasAmount) continue;
					this.lg.decodeText("Need to add currency items from " + t.toString());
				}
				else if (ff != null) {
					// th holds the number of the item in progress and names it when that item is
					// logged as finished.
					String th = null;
					Item item = null;
					for (final Cell m6 : (TreeSet<Cell>) t.cells) {
						if (m6.itemNumber) {
							// The first item number on a line creates an Item, and a later number
							// that differs logs the finished item and starts the next one.
							if (item == null) {
								item = new Item(ff, th = m6.text);
								ff.items.add(item);
							}
							else if (item.number.equals(m6.text)) {
								if (item.description == null || item.description.length() == 0) {
									this.lg.decodeText("No description for item " + item.number);
								}
							}
							else {
								String nValue = "none";
								if (item.values.size() > 0) {
									nValue = item.values.get(0).toString();
								}
								this.lg.decodeText("Finished item " + th + " with description of '" + item.description + "' and first value of " + nValue);
								ff.items.add(item = new Item(ff, th = m6.text));
							}
						}
						else {
							if (item == null) {
								continue;
							}
							// Amounts are appended to the item in row order. The first descriptive
							// cell becomes the description, and later text is skipped once it is
							// non-empty.
							if (m6.isAmount) {
								item.values.add(Double.valueOf(m6.amount));
							}
							else {
								if (item.description != null) {
									if (item.description.length() != 0) {
										continue;
									}
								}
								if (!m6.descriptive) {
									continue;
								}
								item.description = m6.text;
							}
						}
					}
				}
			}
		}
		// With one value or none, the value goes on the item's own line, such as " - $12.50" in a
		// US locale. With more, the formatted values follow on a new line with no separators.
		for (final TaxForm form : forms) {
			this.output.report("Finished " + form.getTitle() + "\n");
			for (final Item t2 : (ArrayList<Item>) form.items) {
				this.output.report("Line item " + t2.number + " " + t2.description);
				if (t2.values.size() <= 1) {
					this.output.report(((t2.values.size() > 0) ? (" - " + FormExtractor.currencyFormat.format(t2.values.get(0))) : "") + "\n");
				}
				else {
					this.output.report("\n");
					for (final Double v : (ArrayList<Double>) t2.values) {
						this.output.report(FormExtractor.currencyFormat.format(v.doubleValue()));
					}
					this.output.report("\n");
				}
			}
		}
		// The count is 0 however many forms were found.
		return new Summary(0);
	}
}
