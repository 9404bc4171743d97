package com.cybemex.tax;

import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.files.ConversionOptions;
import com.cybemex.files.ProgressCallback;
import com.cybemex.statement.Cell;
import com.cybemex.statement.Column;
import com.cybemex.statement.RecordReader;
import com.cybemex.statement.Row;
import com.cybemex.statement.StatementParser;
import com.cybemex.statement.TextCollector;
import com.cybemex.statement.TextSegment;
import com.cybemex.tax.model.LetterClasses;
import com.cybemex.util.MessageSink;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The PinPointRecognizer runs an OCR engine on a smaller rectangular section of an image to improve the quality of the result.
 */

public final class PinPointRecognizer extends StatementParser {

	private NicomOCR ocr;
	/** Rules (ColumnRule) for the words of checks lines; there are none yet. */
	private final ArrayList rules = new ArrayList();
	
	public PinPointRecognizer(RecordReader reader, ProgressCallback progress, final MessageSink messages, final ConversionOptions options, final Pattern[] stripPatterns, final String[] headerNames, final String separator, final boolean shortDate, final boolean manualSigns, final NicomOCR engine) {
		super(reader, progress, messages, options, stripPatterns, headerNames, separator, shortDate, manualSigns, true);
		this.ocr = engine;
	}
	
	/**
	 * Find words within the lines that are likely to belong to a letter or an amount column, and then extract those and send them
	 * through Nicom Soft's OCR.  Update the contents of the main table of WordOCR objects with the returned values from the OCR engine.
	 * @param mainwords The ArrayList of all words in the image, which are replaced by any corrections
	 * @return An ArrayList of line numbers that have been sent for pin-point recognition.  Returns null if there are no columns or lines to work with.
	 */
	
	public final ArrayList recognize(final ArrayList mainwords) {
		// Corrections are collected first and the OCR engine is only called once every line has
		// been scanned, so the line walk never sees words replaced partway through.
		final ArrayList<PinPointCandidate> candidates = new ArrayList<PinPointCandidate>();
		final ArrayList recognized = new ArrayList();
		// Both a letter column and an amount column are needed, because the first of each supplies
		// the templates for every candidate below.
		if (dateColumns == null || dateColumns.size() <= 0 || currencyColumns == null || currencyColumns.size() <= 0 || mergedRows == null || mergedRows.size() == 0) return null;
		
		// Read all characters in current set of lines into a Set, and convert from that back into a String in order to isolate which of the
		// valid characters occur in the text
		
		final HashSet<Character> ch = new HashSet<Character>(Arrays.asList(new Character[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'}));
		for (final Row line : (ArrayList<Row>) mergedRows) {
			if (!line.trusted) continue;
			for (final Cell word : (TreeSet<Cell>) line.cells) {
				if (!word.trusted) continue;
				for (final char ce : word.text.toCharArray()) {
					if (ce == ' ') continue;
					// Letters whose lower and upper case look alike also allow the upper case form
					if (ce == 'c')ch.add('C');
					if (ce == 'o')ch.add('O');
					if (ce == 'l')ch.add('L');
					if (ce == 'p')ch.add('P');
					if (ce == 's')ch.add('S');
					if (ce == 'u')ch.add('U');
					if (ce == 'v')ch.add('V');
					if (ce == 'w')ch.add('W');
					if (ce == 'y')ch.add('Y');
					ch.add(Character.valueOf(ce));
				}
			}
		}
		// HashSet order is not defined, so the character order in this string can differ between
		// runs; the engine receives it only as the set of characters it may use.
		final StringBuilder letters_local = new StringBuilder(ch.size());
		for (final Character cc : ch) {
			letters_local.append(cc);
		}
		final String letters = letters_local.toString();
		// Strips the first and last character of the first letter column's pattern (such as an
		// anchor pair) so the inner expression can be passed to the engine and have its letter
		// class rewritten.
		final String regEx_local = ((Column) dateColumns.get(0)).pattern.pattern().substring(1, ((Column) dateColumns.get(0)).pattern.pattern().length() - 1);
		boolean up = false;
		boolean lo = false;
		if (letters.matches(".*[A-Z].*")) up = true;
		if (letters.matches(".*[a-z].*"))lo = true;
		String regEx;
		if (up && lo) {
			regEx = regEx_local.replace(LetterClasses.LOWER, LetterClasses.MIXED);
		}
		else if (up) {
			regEx = regEx_local.replace(LetterClasses.LOWER, LetterClasses.UPPER);
		}
		else {
			regEx = regEx_local;
		}
		// Amount candidates may use only digits, sign, separators and the configured currency
		// symbol. "0" appears twice, which does no harm to a character set.
		final String numbers = "-01234567890.," + ((TextCollector) sink).currencySymbol;
		final String regEx2 = ((Column) currencyColumns.get(0)).pattern.pattern().substring(1, ((Column) currencyColumns.get(0)).pattern.pattern().length() - 1);
		// Words lying wholly left of the first column or right of the last are ignored in the
		// column-fit test below, so margin text does not disqualify a line.
		final float pageleft = ((Column) this.columns.get(0)).left;
		final float pageright = ((Column) this.columns.get(this.columns.size() - 1)).right;
		boolean nextline = false;
		for (final Row line : (ArrayList<Row>) rows) {
			// Once set, nextline is never cleared, but nothing else here reads it; the END marker,
			// by contrast, stops the scan for every later line.
			if (!nextline && line.text.matches(SectionMarkers.START)) {
				nextline = true;
			}
			if (line.text.matches(SectionMarkers.END)) {
				break;
			}
			// A line without a single digit cannot hold a transaction row or an amount, so it is
			// never sent to the engine.
			if (line.ignored || line.text.replaceAll("\\D", "").length() == 0) continue;
			final String colname2 = tracker.labelFor("trans", line);
			if (!colname2.equals("trans") && !colname2.equals("debits") && !colname2.equals("credits")) {
				if (colname2.equals("checks")) {
					for (final Cell t3 : (TreeSet<Cell>) line.cells) {
						if (!t3.trusted && !t3.isAmount && t3.text.length() >= 4) {
							int cnt = 0;
							// Only the first ten rules are tried for each word; the first rule
							// whose exclude, letters or amount test matches decides the outcome.
							for (final Iterator ruleIterator = rules.iterator(); ruleIterator.hasNext(); ) {
								final ColumnRule rule = (ColumnRule) ruleIterator.next();
								if (rule.exclude != null && rule.exclude.matches(t3, 3)) {
									break;
								}
								if (rule.letters != null && rule.letters.matches(t3, 4)) {
									this.addWordCandidate(candidates, line, t3, (Column) dateColumns.get(0), letters, regEx);
									break;
								}
								if (rule.amount != null && rule.amount.matches(t3, 4)) {
									this.addWordCandidate(candidates, line, t3, (Column) currencyColumns.get(0), numbers, regEx2);
									break;
								}
								if (cnt++ > 8) break;
							}
						}
					}
				}
				continue;
			}
			// Free-text lines are skipped because their words are not meant to fit the column
			// grid.
			if (!line.freeText) {
				boolean found = true;
				NavigableSet ts = new TreeSet(this.columns);
				// Every word inside the page must fall in one of the columns, taken from left to right
				wordLoop:
				for (final Cell t4 : (TreeSet<Cell>) line.cells) {
					if (t4.right < pageleft) continue;
					if (t4.left > pageright) continue;
					final Iterator columnIterator = ts.iterator();
					columnLoop:
					while (true) {
						if (!columnIterator.hasNext()) {
							found = false;
							break wordLoop;
						}
						final Column cRight = (Column) columnIterator.next();
						if (t4.accepts(cRight)) {
							// Narrowing to the tail set means each later word must fall in this
							// column or one to its right, so words have to appear in column order.
							ts = ts.tailSet(cRight, true);
							break;
						}
						for (final TextSegment mCell2 : (ArrayList<TextSegment>) t4.segments) {
							if (mCell2.fitsColumn(cRight)) {
								ts = ts.tailSet(cRight, true);
								break columnLoop;
							}
						}
					}
				}
				if (found) {
					for (final Column cRight2 : (ArrayList<Column>) dateColumns) {
						addColumnCandidates(candidates, line, cRight2, letters, regEx);
					}
					for (final Column cRight2 : (ArrayList<Column>) currencyColumns) {
						addColumnCandidates(candidates, line, cRight2, numbers, regEx2);
					}
				}
			}
		}
		if (candidates.size() > 0) {
			messages.report("Running pin-point recognition on " + candidates.size() + " value" + ((candidates.size() > 1) ? "s" : "") + ".\n");
			int ic = 0;
			for (final PinPointCandidate candidate : candidates) {
				if (!recognized.contains(candidate.line.sourceRow)) {
					recognized.add(Integer.valueOf(candidate.line.sourceRow));
				}
				reader.encodeText("Trying for " + candidate.toString());
				final ArrayList t2;
				// A null result means the engine gave nothing usable, so the original words stay
				// in mainwords.
				if ((t2 = this.ocr.doOCR(candidate.page, candidate.area, candidate.letters, candidate.regex)) == null) {
					continue;
				}
				String str4 = "";
				for (final WordOCR w : (ArrayList<WordOCR>) t2) {
					str4 = str4 + w.str + " ";
				}
				String str = str4.trim();
				reader.decodeText("Got back " + str);
				// An amount read with a currency sign but no decimal point gets its point put
				// back. For a single word, insertchar(2, ".") is applied (for example "$1234"
				// could become "$12.34" if counted from the end). For two words whose second has
				// two characters, the two are joined with ".".
				if (candidate.regex.equals(regEx2) && str.matches("^-?\\" + ((TextCollector) sink).currencySymbol + ".*") && !str.contains(".") && str.length() >= 3) {
					if (t2.size() == 1) {
						str = ((WordOCR) t2.get(0)).insertchar(2, ".");
					}
					else if (t2.size() == 2 && ((WordOCR) t2.get(1)).str.length() == 2) {
						str = ((WordOCR) t2.get(0)).join((WordOCR) t2.get(1), ".");
						t2.remove(1);
					}
				}
				// If the engine read the same text again, mainwords is left unchanged.
				if (str.equals(candidate.text)) {
					continue;
				}
				// A result matching the column pattern counts as a correction. A non-matching
				// result still replaces the original, unless the original first cell was a
				// dictionary word with quality above 60.
				if (candidate.pattern.matcher(str.trim().toLowerCase()).find()) {
					++ic;
				}
				else if (((TextSegment) candidate.cells.first()).word.dict && ((TextSegment) candidate.cells.first()).word.quality > 60) {
					continue;
				}
				reader.decodeText("Changed " + candidate.text + " to " + str);
				for (final TextSegment mCell3 : (TreeSet<TextSegment>) candidate.cells) {
					if (mCell3.word != null) {
						mainwords.remove(mCell3.word);
					}
				}
				for (final WordOCR ocrword : (ArrayList<WordOCR>) t2) {
					ocrword.linenum = candidate.line.sourceRow;
					// Font sizes are capped at the line's font size, so text cut from a padded
					// area cannot come out larger than its line.
					if (ocrword.fontsize > candidate.line.height) {
						ocrword.fontsize = candidate.line.height;
					}
					mainwords.add(ocrword);
				}
			}
			if (ic > 0) {
				messages.reportHeader("Corrected " + ic + " value" + ((ic > 1) ? "s" : "") + " with pin-point recognition.");
			}
			// Both paths return the same list; it stays empty when there were no candidates.
			return recognized;
		}
		return recognized;
	}
	
	/**
	 * Loop through all cells in a line in order to try and extract qualifying words or phrases from them
	 * @param candidates The ArrayList of potential qualifying words
	 * @param line The line these candidates are found on
	 * @param cRight The column the words need to qualify for the hit list
	 * @param letters A String of the different letters that occur in this column
	 * @param regEx The regular expression determining whether the low-quality OCR result is likely to be
	 * of any use.
	 */
	
	private void addColumnCandidates(final ArrayList candidates, final Row line, final Column cRight, final String letters, final String regEx) {
		for (final Cell t : (TreeSet<Cell>) line.cells) {
			if (t.trusted || t.isAmount || t.text.length() < 3) continue;
			if (t.accepts(cRight)) {
				this.addWordCandidate(candidates, line, t, cRight, letters, regEx);
			}
			else {
				PinPointCandidate current = null;
				for (final TextSegment mCell : (ArrayList<TextSegment>) t.segments) {
					if (mCell.fitsColumn(cRight)) {
						// Adjacent cells in the column are merged into one candidate. A cell
						// outside the column resets current, so cells that are separated become
						// separate candidates.
						if (current != null && mCell.fitsColumn(cRight)) {
							current.cells.add(mCell);
							current.text = current.text + " " + mCell.text;
						}
						else {
							// The area is widened by half the cell height on each side and
							// stretched to cover the whole column. Offsets convert to page
							// coordinates. For example, height 20, left 100 and column left 90
							// give a left of min(90, 90) = 90.
							final float pad = mCell.height / 2.0f;
							final float left = Math.min(mCell.left - pad, cRight.left);
							final Rectangle2D.Float area = new Rectangle2D.Float(left - mCell.offsetX, mCell.y - mCell.offsetY - pad, Math.max(mCell.right + pad, cRight.right) - left, mCell.bottom + pad - mCell.y);
							final TreeSet tmpset = new TreeSet();
							tmpset.add(mCell);
							// Needs mCell.word to be non-null to read the page number.
							current = new PinPointCandidate(this, line, tmpset, mCell.text, cRight.pattern, mCell.word.pagenum, area, letters, regEx);
							candidates.add(current);
						}
					}
					else {
						current = null;
					}
				}
			}
		}
	}
	
	/**
	 * Add a single word to the list of possible candidates for improving through pin-point OCR reading.
 	 * @param candidates The ArrayList of possible candidates for improved OCR reading
	 * @param line The line the cells are found on
	 * @param t The word containing the candidate cells
	 * @param cRight The column the word must qualify for the candidate list against
	 * @param letters A String of the different letters that occur in this column
	 * @param regEx The regular expression determining whether the low-quality OCR result is likely to be
	 * of any use.
	 * @return True if the word has been added to the candidate ArrayList
	 */
	
	private boolean addWordCandidate(final ArrayList candidates, final Row line, final Cell t, final Column cRight, final String letters, final String regEx) {
		// Same padding as in addColumnCandidates. The height is t.bottom + pad - t.top, so the pad
		// is added below but not above, even though the top is moved up by pad.
		final float pad = t.height / 2.0f;
		final float left = Math.min(t.left - pad, cRight.left);
		final Rectangle2D.Float area = new Rectangle2D.Float(left - t.offsetX, t.top - t.offsetY - pad, Math.max(t.right + pad, cRight.right) - left, t.bottom + pad - t.top);
		// The page is taken from the first cell's OCR word, so the word must have at least one
		// cell with a non-null ocrWord.
		candidates.add(new PinPointCandidate(this, line, t.segments, t.text, cRight.pattern, ((TextSegment) t.segments.get(0)).word.pagenum, area, letters, regEx));
		return true;
	}
}
