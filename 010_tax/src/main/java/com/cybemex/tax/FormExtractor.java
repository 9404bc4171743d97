package com.cybemex.tax;

import com.cybemex.tax.model.ExtractedForms;
import com.cybemex.tax.model.Item;
import com.cybemex.tax.model.ParseOptions;
import com.cybemex.tax.model.ParserConfig;
import com.cybemex.tax.model.TaxForm;
import com.cybemex.util.Numbers;
import com.cybemex.util.OutputWriter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Groups page lines into tax forms and schedules, then gathers numbered line items with their
 * descriptions and amounts, and reports them.
 */
public final class FormExtractor {

	/**
	 * NumberFormat is not thread-safe, and this instance is shared by every FormExtractor.
	 */
	private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	private ParseLogger lg;
	private OutputWriter output;
	
	public FormExtractor(ParseLogger lg, ParserConfig cf, OutputWriter output, ParseOptions options) {
		this.lg = lg;
		this.output = output;
	}
	
	/**
	 * Extract details of all tax forms found on this tax return from the TaxReturn object that the OCR reading process has seeded
	 * @param tr The TaxReturn object containing details of the parsed tax form
	 * @return A new, empty result object; the forms found are written to the log and the output
	 */
	
	public final ExtractedForms extractForms(final TaxReturn tr) {
		for (final Line t : (ArrayList<Line>) tr.getLines()) {
			this.lg.debug(t.toString());
		}
		TreeSet<Column> cols = null;
		TaxForm ff = null;
		int skipItem = 0;
		int startItem = -1;
		final ArrayList<Page> pages = (ArrayList<Page>) tr.getPages();
		final ArrayList<TaxForm> forms = new ArrayList<TaxForm>();
		for (final Page pg : pages) {
			boolean foundForm = false;
			boolean found2 = false;
			boolean skipForm = false;
			for (final Line t : (TreeSet<Line>) pg.lines) {
				if (!foundForm) {
					// A trailing page number means this page continues the current form
					if (ff != null && t.words.size() >= 2) {
						final Word lastWord = (Word) t.words.last();
						// This reads the word before the last, which the size check of two or more
						// guarantees is there.
						if (lastWord.number && ((Word) t.words.lower(lastWord)).lowerText.equals("page")) {
							skipForm = (found2 = (foundForm = true));
						}
					}
					if (t.lowerText.contains("form") || t.lowerText.contains("schedule")) {
						boolean isform = false;
						boolean iscs = false;
						Word m2 = (Word) t.words.first();
						if (m2.lowerText.equals("form")) {
							isform = true;
						}
						else if (m2.lowerText.equals("schedule")) {
							iscs = true;
						}
						// A header starts a form only when its first word is "form" followed by a
						// number, or "schedule" followed by a single character.
						if ((isform || iscs) && (m2 = (Word) t.words.higher(m2)) != null && !skipForm) {
							if (isform && m2.number) {
								forms.add(ff = new TaxForm("Form", m2.text));
								this.lg.info("Started form " + m2.text);
								foundForm = true;
							}
							if (iscs && m2.text.length() == 1) {
								forms.add(ff = new TaxForm("Schedule", m2.text));
								this.lg.info("Started schedule " + m2.text);
								foundForm = true;
							}
						}
					}
					if (!found2) {
						for (final Word m3 : (TreeSet<Word>) t.words) {
							if (!m3.text.matches("((19|20)\\d{2})")) continue;
							if (skipForm) {
								// If no earlier line started a form, ff is null here and in
								// setYear below.
								if (ff.getYear() != Numbers.toInt(m3.text)) {
									this.lg.info("Year " + m3.text + " does not match tax form year of " + ff.getYear());
								}
							}
							else {
								ff.setYear(Numbers.toInt(m3.text));
							}
						}
					}
					if (foundForm) {
						// Columns are rebuilt only when a form starts or continues on this page.
						// cols stays null until then, so the word loop needs a page that reached
						// this point first.
						cols = new TreeSet<Column>();
						// A continuation page keeps the running item number, so the numbering
						// check carries on across pages.
						skipItem = (skipForm ? skipItem : 0);
					}
				}
				if (ff != null && ff.getNumber().equals("1040") && t.lowerText.contains("social security number")) {
					for (final Word m4 : (TreeSet<Word>) t.words) {
						if (m4.lowerText.contains("social security number")) {
							final Word ss = tr.findWordAfter(m4, t, 1);
							if (ss != null) {
								this.lg.info("Found ss");
							}
						}
					}
				}
				final String th = "tax";
				for (final Word m5 : (TreeSet<Word>) t.words) {
					boolean colfound = false;
					if (!m5.amount && !m5.itemNumber) {
						continue;
					}
					for (final Column cC : cols) {
						if (cC.accepts(m5, true)) {
							colfound = true;
							cC.add(t, m5, th);
							break;
						}
					}
					if (colfound) {
						continue;
					}
					cols.add(new Column(tr, t, m5, th));
				}
			}
			this.lg.info("\n====> Columns found on zero pass (by position)");
			for (final Column cC : cols) {
				if (cC.words.size() > 0) {
					this.lg.debug(cC.toString());
				}
			}
			final TreeSet<Column> colsByPopularity = new TreeSet<Column>(Columns.BY_POPULARITY);
			for (final Column cC : cols) {
				if (cC.popular) {
					colsByPopularity.add(cC);
				}
			}
			this.lg.info("\n====> Columns found on zero pass (by popularity)");
			for (final Column cC : colsByPopularity) {
				if (cC.words.size() > 0) {
					this.lg.debug(cC.toString());
				}
			}
			for (final Column cC : cols) {
				cC.classify();
				int kind = Columns.DEFAULT_KIND;
			}
			// Check that item numbers and letters follow on from each other
			for (final Line t : (TreeSet<Line>) pg.lines) {
				if (t.hasItems) {
					int zz = 0;
					for (final Word mm : (TreeSet<Word>) t.words) {
						if (mm.itemNumber) {
							final int itemMatch = Numbers.toInt(mm.text.replaceAll("[a-z]", ""));
							final String itemMatchLetter = mm.lowerText.replaceAll("[^a-z]", "");
							final int lineMatch = this.lg.letterIndex(itemMatchLetter);
							// Even-numbered item words on a line start an item number;
							// odd-numbered ones are expected to repeat the previous number and
							// letter. Only the even branch advances skipItem and startItem.
							if (zz % 2 == 1) {
								if (itemMatch == skipItem && lineMatch == startItem) {
									this.lg.info("Line " + itemMatch + this.lg.letterSuffix(lineMatch) + " matched up");
								}
								else {
									this.lg.info("Line number " + itemMatch + this.lg.letterSuffix(lineMatch) + " does not match line number " + skipItem + this.lg.letterSuffix(startItem));
								}
							}
							else {
								if (itemMatch == skipItem && lineMatch == startItem + 1) {
									this.lg.info("Got line letter in sync " + itemMatch + this.lg.letterSuffix(lineMatch));
								}
								if (itemMatch != skipItem + 1) {
									this.lg.info("Item number " + itemMatch + " is out of sync with " + skipItem);
								}
								else if (lineMatch == 0) {
									this.lg.info("Got item number/letter in sync " + itemMatch + this.lg.letterSuffix(lineMatch));
								}
								this.lg.info("Got item number " + itemMatch + this.lg.letterSuffix(lineMatch));
								skipItem = itemMatch;
								startItem = lineMatch;
								++zz;
							}
						}
					}
				}
			}
			for (final Line t : (TreeSet<Line>) pg.lines) {
				if (!t.hasItems) {
					if (!t.hasCurrency) continue;
					this.lg.info("Need to add currency items from " + t.toString());
				}
				else {
					String th = null;
					Item item = null;
					for (final Word m6 : (TreeSet<Word>) t.words) {
						if (m6.itemNumber) {
							// Only the first item number on a line creates an Item, and a later
							// number that differs only logs the finished item. This means each
							// line gives at most one Item.
							if (item == null) {
								item = new Item(ff, th = m6.text);
								ff.items.add(item);
							}
							else if (item.number.equals(m6.text)) {
								if (item.description == null || item.description.length() == 0) {
									this.lg.info("No description for item " + item.number);
								}
							}
							else {
								String nValue = "none";
								if (item.values.size() > 0) {
									nValue = item.values.get(0).toString();
								}
								this.lg.info("Finished item " + th + " with description of '" + item.description + "' and first value of " + nValue);
							}
						}
						else {
							if (item == null) {
								continue;
							}
							if (m6.amount) {
								item.values.add(Double.valueOf(m6.value()));
							}
							else {
								// The first descriptive non-amount word becomes the description,
								// and later words are ignored.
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
		for (final TaxForm form : forms) {
			this.output.println("Finished " + form.getTitle());
			for (final Item t2 : (ArrayList<Item>) form.items) {
				this.output.print("Line item " + t2.number + " " + t2.description);
				if (t2.values.size() <= 1) {
					this.output.println((t2.values.size() > 0) ? (" - " + FormExtractor.currencyFormat.format(t2.values.get(0))) : "");
				}
				else {
					this.output.println("");
					for (final Double v : (ArrayList<Double>) t2.values) {
						this.output.print(FormExtractor.currencyFormat.format(v.doubleValue()));
					}
					this.output.println("");
				}
			}
		}
		// Forms are reported only through the log and output; the returned object does not carry
		// them.
		return new ExtractedForms(0);
	}
}
