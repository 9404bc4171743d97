package com.cybemex.statement;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.joda.time.LocalDate;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.ParseFlags;
import com.cybemex.files.TextLine;
import com.cybemex.util.DateParser;
import com.cybemex.util.MessageSink;
import com.cybemex.util.SimpleDate;

/**
 * Collects text items into rows and columns and infers statement-wide settings such as years, date pattern and font size.
 */

public final class TextCollector implements SegmentSink {
    static DecimalFormat oneDecimal = new DecimalFormat("##0.0");
    static DecimalFormat threeDecimals = new DecimalFormat("##0.000");
    /**
     * column being considered currently.
     */
    Page currentColumn;
    /**
     * row being considered currently.
     */
    private Row currentRow;
    /**
     * columns found so far.
     */
    private ArrayList<Page> columns;
    /**
     * rows found so far.
     */
    private ArrayList<Row> rows;
    /**
     * number of pages
     */
    int pageCount = -1;
    int pageIndex;
    private ArrayList<Integer> years = new ArrayList<Integer>();
    private ArrayList<Integer> yearCandidates = new ArrayList<Integer>();
    ArrayList<Pattern> datePatterns = new ArrayList<Pattern>();
    HashSet<Pattern> patternSet = new HashSet<Pattern>();
    /**
     * should numeric dates be read month first?
     */
    boolean monthFirst;
    /**
     * write dates month first.
     */
    boolean writeUsDates;
    /**
     * does this statement split calendar years?
     */
    boolean splitsCalendarYear;
    /**
     * width used when the page info gives none
     */
    float defaultWidth;
    /**
     * must be known to calculate header/footer
     */
    float pageHeight;
    /**
     * longest page; over 1000 when text lies below 14 inches
     */
    public float pageLength;
    /**
     * characters of text collected
     */
    public long bytesRead;
    /**
     * the blocks of rows, by page
     */
    public ArrayList pages;
    /**
     * Index 0 is January; matchDate fills it from 1-based months.
     */
    private int[] monthCounts = new int[12];
    /**
     * Index 0 holds the year chosen for the statement and index 1 the runner-up.
     */
    int[] popularYears = new int[2];
    /**
     * line and special item counts, by page
     */
    int[] pageLineCounts = new int[1000];
    /**
     * Both arrays are indexed by page number, so page numbers must stay below 1000.
     */
    int[] pageSpecialCounts = new int[1000];
    long lastTime;
    /**
     * how often each font size occurs
     */
    HashMap<Float, Integer> fontSizeCounts;
    RecordReader reporter;
    float pageScale;
    // bit flags
    public static int FLAG_1 = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static int FLAG_8 = 8;
    public static int FLAG_16 = 16;
    public static int FLAG_32 = 32;

    /**
     * page info
     */
    ConversionOptions options;

    /**
     * described pattern used in the statement to display numbers
     */
    public Pattern amountPattern;
    /**
     * a symbol which indicates this is a currency string
     */
    public String currencySymbol = "";

    /**
     * @param monthFirst if numeric dates in this statement are mm/dd/yy
     * @param writeUsDates if dates are written mm/dd/yy
     * @param reporter failure reporter
     * @param pageScale spacing factor, or scale of recognized pages
     */
    public TextCollector(boolean monthFirst, boolean writeUsDates, RecordReader reporter, float pageScale, ConversionOptions options,
            ArrayList<ArrayList<TextLine>> pageLines, ParseFlags flags, MessageSink messages) {
        this.monthFirst = monthFirst;
        this.writeUsDates = writeUsDates;
        this.reporter = reporter;
        this.options = options;
        this.currentColumn = new Page(this, 0);
        this.currentRow = new Row(this);
        this.columns = new ArrayList<Page>();
        // pages and columns are one list, so removals from columns and sorting of columns also
        // show in pages.
        this.pages = this.columns;
        this.rows = new ArrayList<Row>();
        // The collector starts with one empty column and row, so currentColumn and currentRow are
        // never null while parsing. finish() drops the column if it stays empty.
        this.columns.add(currentColumn);
        this.rows.add(currentRow);
        fontSizeCounts = new HashMap<Float, Integer>();
        this.pageScale = pageScale;
        this.dateMatcher = new DateMatcher(options);
    }

    /**
     * once parsing is complete.
     * @return number of lines
     */
    public final int finish() {
        if (this.currentRow != null)
            this.currentRow.finish();
        // the last row is filed like the ones before it
        if (this.currentRow != null && this.currentRow.cells.size() > 0 && this.currentRow.block == null) {
            Page last = this.findBestColumn();
            if (last == null)
                this.columns.add(last = new Page(this, this.currentRow.pageNumber));
            last.addRow(this.currentRow);
        }
        if (this.currentColumn != null) {
            this.currentColumn.finish();
            if (this.currentColumn.rows.size() == 0)
                this.columns.remove(this.currentColumn);
        }
        for (Page block : this.columns)
            block.finish();
        Collections.sort(this.columns);
        // count() runs after all blocks are finished and sorted, since it may flip the date order
        // and classify every cell again.
        count();
        return rows().size();
    }

    /**
     * Adds a segment of PDF text.
     */
    public final void addSegment(TextSegment segment) {
        this.note(segment);
        this.parseLines(segment);
    }

    /**
     * Adds a recognized word.
     * @return the words split off and added as well
     */
    public final ArrayList addSegment(WordSegment segment) {
        this.note(segment);
        return this.parseLines(segment);
    }

    public final void markOffPageText() {
        // Raises pageLength to at least 1009, just above 14 inches at 72 points per inch (1008). A
        // longer length already seen is kept.
        this.pageLength = Math.max(this.pageLength, 1009f);
    }

    /**
     * Counts the segment's characters, font size and page size.
     */
    private void note(TextSegment segment) {
        this.bytesRead += segment.text.length();
        // Heights are rounded to one decimal, so 9.96 and 10.04 both count as size 10.0.
        Float size = Math.round(segment.height * 10f) / 10f;
        this.fontSizeCounts.put(size, this.fontSizeCounts.getOrDefault(size, 0) + 1);
        // Each of these keeps the largest value seen over all segments.
        this.defaultWidth = Math.max(this.defaultWidth, segment.pageWidth);
        this.pageHeight = Math.max(this.pageHeight, segment.pageHeight);
        this.pageLength = Math.max(this.pageLength, segment.pageHeight);
    }

    /**
     * Settles the date order from dates that can only be read one way, then counts lines, dates
     * and amounts by page, and the months and years of dates.
     */
    private void count() {
        int dayFirstOnly = 0, monthFirstOnly = 0;
        for (Object item : rows())
            for (Object c : ((Row) item).cells) {
                String text = ((Cell) c).text;
                if (DatePatterns.numericDate.matcher(text).matches() || DatePatterns.shortDate.matcher(text).matches()) {
                    String[] parts = text.split("[/.-]");
                    int first = RecordReader.parseInteger(parts[0]), second = RecordReader.parseInteger(parts[1]);
                    // For example, "25/03" can only be read day first, "03/25" only month first,
                    // and "05/06" counts for neither.
                    if (first > 12 && second <= 12)
                        dayFirstOnly++;
                    if (second > 12 && first <= 12)
                        monthFirstOnly++;
                }
            }
        // The order flips only when at least one date contradicts it and none supports it. Mixed
        // evidence keeps the given order.
        if (this.monthFirst ? dayFirstOnly > 0 && monthFirstOnly == 0 : monthFirstOnly > 0 && dayFirstOnly == 0) {
            this.monthFirst = !this.monthFirst;
            this.reporter.decodeText("Reading dates " + (this.monthFirst ? "month" : "day") + " first");
            // Cells are classified again before the loop below, so isDate and isAmount follow the
            // new order.
            this.reclassify();
        }
        for (Object item : rows()) {
            Row row = (Row) item;
            // pageCount ends as the highest page number plus one.
            this.pageCount = Math.max(this.pageCount, row.pageNumber + 1);
            this.pageLineCounts[row.pageNumber]++;
            // Dates plus amounts on each page give the density that getLines tests.
            this.pageSpecialCounts[row.pageNumber] += row.dates + row.amounts;
            for (Object c : row.cells) {
                Cell cell = (Cell) c;
                if (cell.isDate)
                    this.matchDate(cell.text);
                // The amount call sets amountPattern and currencySymbol from the first amount met
                // in page order.
                if (cell.isAmount)
                    this.normalizeAmount(cell.text);
            }
        }
    }

    /**
     * Reads every cell again, after the date order or the year has changed.
     */
    private void reclassify() {
        for (Page block : this.columns) {
            for (Object item : block.rows) {
                Row row = (Row) item;
                for (Object c : row.cells)
                    ((Cell) c).classify();
                // A row is refreshed after its cells are classified, and a block is finished after
                // its rows, so counts and bounds follow the new classes.
                row.refresh();
            }
            block.finish();
        }
    }

    /**
     * Infers the statement's year, which dates without a year then take.
     * @param textMode not used by this collector
     */
    public final void prepare(int textMode) {
        // Order matters here. The year is inferred before it and the split flag go to dateMatcher,
        // and cells are classified again last so that dates without a year take it. Years and
        // month counts come from parsing and from finish(), so finish() should already have run.
        this.inferYear(this.options.yearOverride);
        this.dateMatcher.year = this.popularYears[0];
        this.dateMatcher.splitsYear = this.splitsCalendarYear;
        this.preferredDatePattern();
        this.reclassify();
    }

    /**
     * @return the rows of all blocks, in page order, with their depth on the page
     */
    public final ArrayList rows() {
        // Every call builds a new list and rewrites pageDepth on each row.
        ArrayList<Row> all = new ArrayList<Row>();
        for (Page block : this.columns)
            all.addAll(block.rows);
        Collections.sort(all);
        int depth = 0;
        for (int i = 0; i < all.size(); i++) {
            // Depth is 0 for the first row of a page and rises by one per row, so pages 0, 0, 1
            // give depths 0, 1, 0.
            depth = i > 0 && all.get(i - 1).pageNumber == all.get(i).pageNumber ? depth + 1 : 0;
            all.get(i).pageDepth = depth;
        }
        return all;
    }

    /**
     * @return the blocks the rows are in
     */
    public final ArrayList pagesFor(ArrayList rows) {
        ArrayList blocks = new ArrayList();
        for (Object item : rows) {
            Page block = ((Row) item).block;
            // Each block appears once, in the order of its first row; rows without a block are
            // skipped.
            if (block != null && !blocks.contains(block))
                blocks.add(block);
        }
        return blocks;
    }

    /**
     * Adds a text item, and any item pushed out by it, to the rows and columns.
     * @param incomingNext item to add
     * @return the items that were pushed out and added again
     */
    public final ArrayList<TextSegment> parseLines(TextSegment incomingNext) {
        TextSegment carryOverNext = null;
        ArrayList<TextSegment> failed = new ArrayList<TextSegment>();

        // item without a position
        if (incomingNext.y < 0f)
            return failed;

        // Each pass adds one item; when a row pushes an item back out, the next pass re-adds it,
        // and every such item is also returned. The loop ends only when an add pushes nothing out.
        do {
            if (carryOverNext != null) {
                failed.add(carryOverNext);
                incomingNext = carryOverNext;
                carryOverNext = null;
            }

            // Only the first year-like match in the text is checked.
            Matcher y = DateMatcher.yearPattern.matcher(incomingNext.text);
            int yri;
            // The year is counted only when it falls between 1980 and the current year inclusive,
            // so text like "2150" or a future year never becomes a candidate.
            if (y.find() && (yri = RecordReader.parseInteger(y.group())) >= 1980 && yri <= maxYear)
                yearCandidates.add(yri);
            // For a date range such as "01/02/20-28/02/20", only the first two pieces of the split
            // are matched as dates; any further pieces are ignored.
            if (DateMatcher.rangePattern.matcher(incomingNext.text).find()) {
                String[] batch = incomingNext.text.split("[\\-\\:]");
                for (int batchi = 0; batchi < 2; batchi++) {
                    if (batch[batchi] != null)
                        this.matchDate(batch[batchi]);
                }
            }
            // Dot or dash leader lines are dropped before they reach a row, so they never affect
            // column or row bounds.
            if (dashLeaderPattern.matcher(incomingNext.text).find())
                return failed;

            // The current row is closed and filed into the best of the recent columns, or into a
            // new column when none scores above zero, before a fresh row is started.
            if (!this.currentRow.accepts(incomingNext)) {
                this.currentRow.finish();
                // handle the case when we've jumped a column
                Page bestColumn;
                if ((bestColumn = this.findBestColumn()) != null) {
                    bestColumn.addRow(this.currentRow);
                    // Finishing a column other than the current one recomputes its bounds after
                    // the new row; the current column is finished later when it is replaced.
                    if (bestColumn != this.currentColumn)
                        bestColumn.finish();
                } else {
                    // new column
                    this.currentColumn.finish();
                    this.currentColumn = new Page(this, this.currentRow.pageNumber);
                    this.columns.add(this.currentColumn);
                    this.currentColumn.addRow(this.currentRow);
                }
                // reset for new row
                this.currentRow = new Row(this);
                // Up to three of the most recent columns are tried, newest first, and the first
                // row that can take the item wins.
                Page betterColumn = null;
                boolean foundBC = false;
                // look for a row in one of the most recent columns that can still take this item
                outer: for (int coli = 1; coli <= 3; coli++) {
                    if (this.columns.size() > coli) {
                        Page col = this.columns.get(this.columns.size() - coli);
                        for (Row pendRow : col.rows) {
                            boolean canBeCurrent;
                            // A row that does not accept the item still takes it when it is open,
                            // unlocked and aligned, and the item's y is at most the row's y and
                            // less than two scaled heights below it. With row y 500, height 10 and
                            // scale 1, a y above 480 up to 500 qualifies.
                            if (pendRow.accepts(incomingNext))
                                canBeCurrent = true;
                            else
                                canBeCurrent = !pendRow.locked && !pendRow.closed && pendRow.isAligned(incomingNext)
                                        && pendRow.y >= incomingNext.y
                                        && pendRow.y - incomingNext.y < pendRow.height * this.pageScale * 2;
                            if (canBeCurrent) {
                                // The item may land in an earlier row; that row and its column
                                // become current again, so later items continue from there.
                                carryOverNext = pendRow.add(incomingNext);
                                // The reopened row and its column are finished before
                                // currentColumn is replaced, so the column left behind also has
                                // its bounds recomputed.
                                pendRow.finish();
                                col.updateRow(pendRow);
                                col.finish();
                                this.currentColumn.finish();
                                this.currentColumn = col;
                                this.currentRow = pendRow;
                                foundBC = true;
                                break outer;
                            }
                        }
                    }
                }
                // No earlier row took the item, so it opens the fresh row, which is immediately
                // filed under the best-scoring column if there is one.
                if (!foundBC) {
                    // The first add to the fresh row may also push text out; that carry-over is
                    // added again on the next pass.
                    carryOverNext = this.currentRow.add(incomingNext);
                    if ((betterColumn = this.findBestColumn()) != null) {
                        this.currentRow.finish();
                        betterColumn.addRow(this.currentRow);
                        if (betterColumn != this.currentColumn) {
                            this.currentColumn.finish();
                            this.currentColumn = betterColumn;
                        }
                    }
                }
            } else
                carryOverNext = this.currentRow.add(incomingNext);
        } while (carryOverNext != null);
        return failed;
    }

    /**
     * Scores the last four columns against the current row.
     * @return best scoring column, or null if none scores
     */
    private Page findBestColumn() {
        // Scores: 10 for a column whose first line matches the row's source line, 5 for an empty
        // column, 1 to 3 for an overlapping column (plus one each for left and start within 0.1),
        // and 0 otherwise. Only a strictly higher score replaces the best, so on a tie the more
        // recent column wins.
        int bestStatus = 0;
        Page bestColumn = null;
        // coli 1 is the newest column. Up to four are tested, including the first one in the list.
        for (int coli = 1; coli <= 4; coli++) {
            if (this.columns.size() >= coli) {
                int status = 0;
                Page testColumn = this.columns.get(this.columns.size() - coli);
                Row testRow = this.currentRow;
                // The current row must already hold a cell with at least one segment; nothing here
                // guards against an empty row.
                TextSegment source = (TextSegment) testRow.firstCell().segments.get(0);
                // For recognized words the line number decides alone: any other column scores 0,
                // even an empty or overlapping one.
                if (source.word != null)
                    status = source.word.linenum == testColumn.firstLine ? 10 : 0;
                else if (testColumn.rows.size() == 0)
                    // all other things being equal, prefer an unused column
                    status = 5;
                // row lies outside the column, or on another page
                else if (testRow.end < testColumn.start || testRow.start > testColumn.end || testRow.pageNumber != testColumn.pageNumber)
                    status = 0;
                else {
                    status = 1;
                    // Ends more than 3.5 apart rule the column out. So do starts more than 2.6
                    // apart and ends more than 3 apart while the widths match within 2, which
                    // means the row has the column's width but is shifted.
                    if (Math.abs(testRow.start - testColumn.start) > 3.5 || Math.abs(testRow.end - testColumn.end) > 3.5)
                        // less likely to be correct trying to choose
                        status = 0;
                    if (Math.abs(testRow.start - testColumn.start) > 2.6 && Math.abs(testRow.end - testColumn.end) > 3
                            && Math.abs(testRow.end - testRow.start - (testColumn.end - testColumn.start)) < 2)
                        // less likely to be correct trying to choose
                        status = 0;
                    // prefer exact alignment
                    if (status > 0) {
                        // Example: a row with start 100.05 and end 200 against a column with start
                        // 100 and end 202, with equal left, keeps 1. It then gains one for left
                        // and one for start, scoring 3.
                        if (Math.abs(testRow.left - testColumn.left) < 0.1f)
                            status++;
                        if (Math.abs(testRow.start - testColumn.start) < 0.1)
                            status++;
                    }
                }
                if (status > bestStatus) {
                    bestColumn = testColumn;
                    bestStatus = status;
                }
            }
        }
        return bestColumn;
    }

    /**
     * Sets popularYears[0] to the statement's year and splitsCalendarYear from the month counts;
     * preferredYear outside 1961 to 2049 is ignored. With no parsed dates, years becomes the
     * candidate list itself, so later adds to years also land in yearCandidates.
     */
    public final void inferYear(int preferredYear) {
        // The current year is the fallback most popular year when no years were counted.
        popularYears[0] = maxYear;
        // consider candidate years in range
        if (years.size() > 0) {
            int testyear1Count, testyear1 = 0, mostFrequentYear = 0;
            // The most frequent year from 1980 to 2098 is found first. Candidate years within one
            // of it are then added to the years taken from parsed dates.
            for (testyear1Count = 0, testyear1 = 1980; testyear1 < 2099; testyear1++) {
                int repeat = Collections.frequency(years.size() > 0 ? years : yearCandidates, Integer.valueOf(testyear1));
                // Only a higher count replaces the leader, so on equal counts the earlier year
                // stays.
                if (repeat > testyear1Count) {
                    testyear1Count = repeat;
                    mostFrequentYear = testyear1;
                }
            }
            for (Integer yearCandidate : yearCandidates) {
                if (Math.abs(yearCandidate.intValue() - mostFrequentYear) <= 1)
                    years.add(yearCandidate);
            }
        } else
            years = yearCandidates;
        // which year is this statement from?
        int[] popularYearCounts = new int[2];
        for (int testyear2 = 0; testyear2 < 2; testyear2++) {
            for (int testyear1 = 1980; testyear1 < 2099; testyear1++) {
                // The second most popular year must differ from the first; on equal counts the
                // year nearer the first one is kept.
                if (testyear2 == 1 && testyear1 == popularYears[0])
                    continue;
                int repeat = Collections.frequency(years.size() > 0 ? years : yearCandidates, Integer.valueOf(testyear1));
                if (repeat > popularYearCounts[testyear2]) {
                    popularYearCounts[testyear2] = repeat;
                    popularYears[testyear2] = testyear1;
                }
                // closest to calendar year
                if (testyear2 == 1 && repeat > 0 && repeat == popularYearCounts[testyear2]
                        && Math.abs(testyear1 - popularYears[0]) < Math.abs(popularYears[testyear2] - popularYears[0]))
                    popularYears[testyear2] = testyear1;
            }
        }
        // if second year is far away, disregard unless there's a lot.
        if (popularYearCounts[1] > 0 && Math.abs(popularYears[0] - popularYears[1]) > 1) {
            // A second year more than one away from the first replaces it only with at least five
            // times the count. If neither year has five times the other's count, the one nearer
            // the current year is taken. Otherwise the first stays. Either way the second year is
            // then ignored.
            if (popularYearCounts[1] >= 5 * popularYearCounts[0])
                popularYears[0] = popularYears[1];
            else if (popularYearCounts[0] < 5 * popularYearCounts[1])
                // take the one closer to the current year
                popularYears[0] = Math.abs(popularYears[0] - maxYear) < Math.abs(popularYears[1] - maxYear) ? popularYears[0] : popularYears[1];
            // Clearing the second count keeps the split test below from using its first clause.
            popularYearCounts[1] = 0;
        }
        // check for statement which is crossing calendar year
        int mostPopularMonth = 0;
        // mostPopularMonth is 0-based and stays 0 when no months were counted. Later it is
        // compared with today's 1-based month plus one. For example, a busiest month of November
        // (index 10) checked in March gives 11 > 3, so a current-year result drops by one.
        int mostPopularMonthCount = 0;
        // Months are indexed 0 to 11. On equal counts the earlier month wins.
        for (int monthi = 0; monthi < 12; monthi++) {
            if (this.monthCounts[monthi] > mostPopularMonthCount) {
                mostPopularMonthCount = this.monthCounts[monthi];
                mostPopularMonth = monthi;
            }
        }
        int januaryMonthCount = 0;
        int decemberMonthCount = 0;
        int centralMonthCount = 0;
        for (int monthi = 0; monthi < 3; monthi++)
            januaryMonthCount += this.monthCounts[monthi];
        for (int monthi = 9; monthi < 12; monthi++)
            decemberMonthCount += this.monthCounts[monthi];
        // Example: 3 January and 4 December dates with nothing between set the split flag, since 7
        // exceeds 0.9 times 7. With no months counted, January's 0 equals the total of 0, so the
        // flag is set as well.
        for (int monthi = 3; monthi < 9; monthi++)
            centralMonthCount += this.monthCounts[monthi];
        // a few early/late winter months & not too much summer
        this.splitsCalendarYear = popularYearCounts[1] > 0 && januaryMonthCount > 0 && decemberMonthCount > 0
                && januaryMonthCount + decemberMonthCount > centralMonthCount * 5
                || this.monthCounts[0] == januaryMonthCount + decemberMonthCount + centralMonthCount
                || this.monthCounts[0] >= 2 && this.monthCounts[11] > 2
                        && this.monthCounts[0] + this.monthCounts[11] > (centralMonthCount + januaryMonthCount + decemberMonthCount) * 0.9;
        // Below, a split statement takes its first year: popular years 2020 and 2019 give 2019,
        // and 2020 with a far second year gives 2019. The result is then capped at the current
        // year, or at the year before it when split.
        this.reporter.decodeText("Popular years " + this.popularYears[0] + ", " + this.popularYears[1] + ", split over calendar year " + splitsCalendarYear);
        // The first year of the span is wanted. Adjacent popular years give the lower one;
        // otherwise one is subtracted.
        if (this.splitsCalendarYear) {
            // wants -1
            if (Math.abs(this.popularYears[0] - this.popularYears[1]) == 1)
                this.popularYears[0] = Math.min(this.popularYears[0], this.popularYears[1]);
            else
                this.popularYears[0] = this.popularYears[0] - 1;
        }
        // year not in future
        this.popularYears[0] = Math.min(this.popularYears[0], maxYear - (this.splitsCalendarYear ? 1 : 0));
        // e.g. if statement starts end of year but this month begins with assumed year
        if (this.popularYears[0] == maxYear && mostPopularMonth + 1 > new LocalDate().getMonthOfYear())
            this.popularYears[0]--;
        // A preferred year in the open range 1960 to 2050 overrides all inference.
        if (preferredYear > 1960 && preferredYear < 2050)
            this.popularYears[0] = preferredYear;
    }

    public final ArrayList getLines(int minPageBoundary, int maxPageBoundary) {
        // Pages 0 to pageCount - 1 are checked. Before finish() pageCount is -1, so no page is
        // dropped and pageCount becomes 0.
        int retainPage = 0;
        // drop the columns of pages with too few special items or outside the page bounds
        for (int pagei = 0; pagei < this.pageCount; pagei++) {
            this.reporter.decodeText("Specials density on Page " + pagei + ": "
                    + (this.pageLineCounts[pagei] == 0 ? "zero" : (float) this.pageSpecialCounts[pagei] / this.pageLineCounts[pagei]));
            // A page is dropped when it has no lines, when special items make up under 0.4% of its
            // lines, or when it lies outside the boundaries; a negative boundary means no limit.
            // Column positions are offset by 1000 per page, so shifting later pages by -1000 keeps
            // them contiguous after a page is removed. retainPage counts the kept pages, so it is
            // also the index of the page being checked after earlier removals.
            if (this.pageLineCounts[pagei] == 0 || (float) this.pageSpecialCounts[pagei] / this.pageLineCounts[pagei] < 0.004
                    || minPageBoundary >= 0 && pagei < minPageBoundary || maxPageBoundary >= 0 && pagei > maxPageBoundary) {
                // Example: 2 special items in 500 lines give 0.004 and keep the page, while 1
                // gives 0.002 and drops it.
                for (Iterator<Page> itr = this.columns.iterator(); itr.hasNext();) {
                    Page col = itr.next();
                    if (col.pageNumber == retainPage)
                        itr.remove();
                    if (col.pageNumber > retainPage)
                        col.shift(-1000);
                }
            } else
                retainPage++;
        }
        // pageCount now counts only the kept pages.
        this.pageCount = retainPage;
        return rows();
    }

    public final Pattern preferredDatePattern() {
        // select favourite date mask
        Pattern p = null;
        int PfavouriteC = 0;
        // On equal frequency the winner depends on HashSet iteration order. The result is null
        // when no pattern was recorded.
        for (Pattern testp : this.patternSet) {
            int testpfavouriteC;
            if ((testpfavouriteC = Collections.frequency(this.datePatterns, testp)) > PfavouriteC) {
                p = testp;
                PfavouriteC = testpfavouriteC;
            }
        }
        this.reporter.decodeText("Preferred date pattern" + (p == null ? "null" : p.toString()));
        return p;
    }

    public final float getPageWidth() {
        // Widths of 5 inches or less are treated as absent; otherwise inches are converted to
        // points at 72 per inch.
        if (this.options.pageWidth > 5f)
            return this.options.pageWidth * 72f;
        else
            return this.defaultWidth;
    }

    public final float getPageHeight() {
        return this.pageHeight;
    }

    /**
     * Drops blocks with little text and marks repeated page headers and footers.
     * @return the phrases (cells) of the other blocks
     */
    public final ArrayList getPhrases() {
        boolean firstrow = true;
        int lastpage = 0;
        Iterator<Page> columnIt = this.columns.iterator();
        while (columnIt.hasNext()) {
            // Pinned columns escape only the character count. Because && binds tighter than ||,
            // any column with left at or below 1 is dropped.
            Page ac = columnIt.next();
            // drop columns with fewer than 4 alphanumeric characters
            if (!ac.pinned && ac.text.length() - ac.text.replaceAll("[a-zA-Z0-9]", "").length() < 4 || ac.left <= 1f)
                columnIt.remove();
            // firstrow resets whenever the page number changes, which relies on the columns being
            // grouped by page.
            if (ac.pageNumber != lastpage) {
                firstrow = true;
                lastpage = ac.pageNumber;
            }
            // Once a date appears on a page, later columns on that page are no longer treated as
            // leading rows.
            if (DatePatterns.numericDate.matcher(ac.leadingText).find() || DatePatterns.textDate.matcher(ac.leadingText).find()
                    || DatePatterns.shortDate.matcher(ac.leadingText).find())
                firstrow = false;
            // Candidates are columns in the top 25% of the page while still in the leading rows,
            // or in the bottom 12%; "% 1000" strips the page offset. A candidate whose bottom
            // matches another column within 1pt, with the same row count and no data, becomes a
            // header or footer when their texts differ by at most 3 edits.
            if (!ac.headerFooter && (firstrow && ac.top % 1000 < this.pageHeight * 0.25f || ac.bottom % 1000 > this.pageHeight - this.pageHeight * 0.12f))
                for (Page ac2 : this.columns) {
                    if (!ac.equals(ac2) && !(Math.abs(ac.bottom % 1000 - ac2.bottom % 1000) > 1)) {
                        // A column with the same bottom but another row count, or a candidate with
                        // data, ends the leading rows for this page.
                        if (ac.rows.size() != ac2.rows.size() || ac.hasData) {
                            firstrow = false;
                            continue;
                        }
                        // Example: "Page 1 of 4" and "Page 2 of 4" differ by one edit, so both
                        // become header or footer.
                        int levdiff = StringUtils.getLevenshteinDistance(ac.text, ac2.text);
                        if (levdiff <= 3) {
                            ac.headerFooter = true;
                            ac2.headerFooter = true;
                            this.reporter.decodeText("Header/Footer diff " + levdiff + ", on page " + lastpage + " "
                                    + TextCollector.oneDecimal.format(ac.bottom % 1000 / this.pageHeight * 100.0) + "% : " + ac.text);
                        } else
                            firstrow = false;
                    }
                }
        }
        ArrayList phrases = new ArrayList();
        // A matched pair is marked on both sides, so both blocks are left out here.
        for (Page block : this.columns)
            if (!block.headerFooter)
                for (Row row : block.rows)
                    phrases.addAll(row.cells);
        return phrases;
    }

    /**
     * @return most common font size
     */
    public final float baseline() {
        float bestFontSize = 0;
        List<Float> fontSizes = new ArrayList<Float>(this.fontSizeCounts.keySet());
        int maxfontH = 0;
        for (Float s : fontSizes) {
            int f;
            // On equal counts the first size met in key-set order wins; the result is 0 when no
            // sizes were counted.
            if ((f = this.fontSizeCounts.get(s)) > maxfontH) {
                maxfontH = f;
                bestFontSize = s;
            }
        }
        this.reporter.decodeText("Preferred fontsize " + bestFontSize);
        return bestFontSize;
    }

    private static float getCharWidth(PDFont pdfont, int j) {
        float charWidth = 0;
        try {
            // An unreadable width counts as 0.
            charWidth = pdfont.getWidth(j);
        } catch (IOException e) {
        }
        return charWidth;
    }

    DateMatcher dateMatcher;

    /**
     * Counts the month and year of a possible date.
     * @param possibley text that may hold a date
     * @return the date match, or null if no date was found
     */
    private DateMatch matchDate(String possibley) {
        DateMatch dmatch;
        int yr;
        LocalDate testDate;
        // Numeric dates are read by the current monthFirst, so the order settled in count()
        // applies to every later call.
        if ((dmatch = this.dateMatcher.match(possibley, this.monthFirst)) != null)
            if (dmatch.date != null) {
                // Every dated match records its pattern, so repeats in datePatterns give the
                // counts that preferredDatePattern ranks by; patternSet keeps each pattern once.
                this.datePatterns.add(dmatch.pattern);
                this.patternSet.add(dmatch.pattern);
                try {
                    // Month is 1-based here; an out-of-range month is skipped rather than failing
                    // the match.
                    this.monthCounts[dmatch.date.getMonth() - 1]++;
                } catch (Exception exc) {
                }
                // This lower bound excludes 1980, unlike the fallback below, which includes it.
                if ((yr = dmatch.date.getYear()) > 1980 && yr <= maxYear)
                    this.years.add(yr);
            } else
                this.reporter.decodeText("Got date match, but not date: " + possibley);
        if (dmatch != null && dmatch.date != null)
            return dmatch;
        // When the matcher finds no dated result, a looser date pattern may still add a year, but
        // null is returned.
        Matcher y = DateMatcher.datePattern.matcher(possibley);
        if (y.find() && (testDate = DateParser.parseWithDateOrder(y.group(), this.monthFirst)) != null && (yr = testDate.getYear()) >= 1980 && yr <= maxYear)
            this.years.add(yr);
        return null;
    }

    /**
     * If the text is an amount, swaps its decimal convention and remembers the amount pattern and currency symbol
     * the first time one is seen.
     * @return converted text, or null if the text is not an amount
     */
    private String normalizeAmount(String text) {
        // The first text matching here fixes amountPattern for all later amounts, which are
        // converted by that convention even when written the other way.
        if (signedPrefixPattern.matcher(text).find()) {
            // The amount pattern and currency symbol are fixed by the first amount seen. The "=="
            // check compares against the initial literal, so only the first assignment counts.
            if (this.amountPattern == null)
                this.amountPattern = signedPattern.matcher(text).find() ? signedPattern : signedSuffixPattern;
            if (this.currencySymbol == "") {
                if (text.contains("$"))
                    this.currencySymbol = "$";
                else if (text.contains("\u0080"))
                    this.currencySymbol = "\u0080";
                else if (text.contains("\u00a3"))
                    this.currencySymbol = "\u00a3";
                else if (text.contains("\u00a5"))
                    this.currencySymbol = "\u00a5";
            }
            String separator = this.amountPattern.equals(signedSuffixPattern) ? "," : ".";
            // Both separators become one character, and then the last one is swapped back. For
            // example, under the comma convention "1.234,56" becomes "1,234.56"; under the point
            // convention it becomes "1.234,56" in reverse.
            String converted = text.replaceAll("[\\.,]", separator);
            int lastIndex = converted.lastIndexOf(separator);
            // Text with no point or comma has no separator and is returned unchanged.
            if (lastIndex >= 0)
                converted = converted.substring(0, lastIndex) + (this.amountPattern.equals(signedSuffixPattern) ? "." : ",")
                        + converted.substring(lastIndex + 1);
            return converted;
        }
        return null;
    }

    /**
     * Computed once when the class loads, so it does not change if the year rolls over during a
     * long run.
     */
    private static int maxYear = new SimpleDate().getYear();
    static float SHORT_RATIO = 0.2f;
    static float MEDIUM_RATIO = 0.4f;
    static float LARGE_RATIO = 1.5f;
    /**
     * This matches five or more points or dashes in a row, optionally followed by ">". Because
     * find() is used, an item containing a leader anywhere is dropped whole.
     */
    private static Pattern dashLeaderPattern = Pattern.compile("[\\.-]{5,}>?");
    ArrayList<TextSegment> lines = new ArrayList<TextSegment>();
    /**
     * Matches an asterisk with a digit or one of l, S, O on each side; the neighbours are not
     * consumed.
     */
    static Pattern asteriskPattern = Pattern.compile("(?<=[\\dlSO])\\*(?=[\\dlSO])");
    // plain number with optional thousands separators and decimals
    static Pattern numberPattern = Pattern.compile("^(-?\\*?\\d{1,9}(,\\d{3})*(\\.[0-9]{0,3})?|\\d?(\\.[0-9]{0,3}))\\*?i?$");
    static Pattern signedPrefixPattern;
    static Pattern signedSuffixPattern;
    static Pattern signedPattern;
    static {
        Pattern.compile("^(Cr|CR|DB|DR|\\-|\\+)$");
        // These patterns must match the whole text: the amount, an optional space, then an
        // optional Cr, CR, DB, DR, minus or plus. The first two also allow a trailing OD.
        signedPrefixPattern = Pattern.compile("^" + RecordReader.amountPattern + " ?(Cr|CR|DB|DR|\\-|\\+)" + "?(OD)?$");
        signedSuffixPattern = Pattern.compile("^" + RecordReader.commaAmountPattern + " ?(Cr|CR|DB|DR|\\-|\\+)" + "?(OD)?$");
        signedPattern = Pattern.compile("^" + RecordReader.dotAmountPattern + " ?(Cr|CR|DB|DR|\\-|\\+)" + "?$");
    }

}
