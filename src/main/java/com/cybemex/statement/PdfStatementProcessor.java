/*
 * Converts a PDF bank statement into transactions handed to a BaseWriter, choosing the route from
 * options.format. For format 0, positioned text is pulled with SegmentingTextStripper into a
 * TextCollector and parsed by StatementParser, retrying with a rising spacing factor until the
 * phrase density looks like real text. When no usable text turns up and PDF+ is on, each selected
 * page is rendered to a temporary PNG, recognized by NicomOCR, and the words and ruling lines are
 * fed into a fresh TextCollector for PinPointRecognizer, with a second recognition pass when the
 * first result is incomplete. Format 1 collects table text for FormExtractor, and any other format
 * yields an empty Summary. The document field is shared by createTransaction, extractPageLines and
 * isImageOnly, so each load must follow a reopen of the source and must come before
 * extractPageLines.
 */
package com.cybemex.statement;

import com.cybemex.gui.ProgressListener;
import com.cybemex.files.ProgressCallback;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.files.ConversionOptions;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.OptionLabels;
import com.cybemex.files.ParseFlags;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.files.Summary;
import com.cybemex.files.TextLine;
import com.cybemex.qif.BaseWriter;
import com.cybemex.tax.FormExtractor;
import com.cybemex.tax.PinPointRecognizer;
import com.cybemex.util.InstallLocation;

import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Reads bank statements from PDF files, either from their text or, with PDF+,
 * through text recognition of the page images.
 */

public final class PdfStatementProcessor extends RecordReader {
    /**
     * The currently loaded PDF; each pass loads it and then closes it and sets it to null, so the
     * finally block in createTransaction only closes a document left open by an early return or an
     * exception.
     */
    private PDDocument document;
    /**
     * Holds the result of options.copy(); createTransaction writes firstPage, lastPage, ocrScale
     * and fontMode into it while choosing how to process.
     */
    private ConversionOptions options;
    /**
     * Passed to every PDDocument.load call, including the reload in isImageOnly.
     */
    private String password;
    /**
     * Either an empty string or a comma, chosen in the constructor and handed to both parsers.
     */
    private String separator;
    /**
     * Payee names to exclude, taken from the comma-separated constructor argument with any
     * OrigPayee entry removed; stays empty when no filter is given.
     */
    private String[] excludedNames;
    /**
     * Always ten compiled patterns, one for each of the first ten entries of
     * options.patternStrings, shared by StatementParser and PinPointRecognizer.
     */
    private Pattern[] patterns;
    /**
     * The spacing factor of the current text-extraction pass, or the explicit spacing used to
     * derive the recognition scale.
     */
    private float spacingFactor;
    /**
     * The stripper from the latest text pass; its numeric and text character and phrase counters
     * feed the phrase-density test.
     */
    private SegmentingTextStripper textExtractor;

    /**
     * True when no excluded-names filter was supplied; it also decides whether the separator may
     * be empty.
     */
    private boolean plainPayee;
    private boolean verbose;
    /**
     * Turned on by an existing install directory or by the MTDEBUG environment variable; it
     * controls stack-trace printing and the logging of full traces.
     */
    private boolean debugEnabled;
    /**
     * Shown as a warning whenever PDDocument.load throws.
     */
    private String decodeErrorMessage =
            "Unspecified error decoding the PDF file.\n" +
                    "This can often be corrected by re-saving the file from a program such as Adobe Acrobat Pro";

    // processing parameters
    private static int progressText = 10;
    /**
     * Progress percentages on a 0 to 100 scale: text extraction reports up to progressText, saving
     * page images runs from progressStart to progressOcr, recognition from progressRecognize to
     * progressExtract, and extraction ends at progressFinal.
     */
    private static int progressStart = 10;
    private static int progressOcr = 30;
    private static int progressRecognize = 30;
    private static int progressExtract = 75;
    private static int progressPinPoint = 85;
    private static int progressFinal = 95;


    /**
     * Prepares the filters, patterns and debug state that createTransaction needs; it does no PDF
     * work itself.
     */
    public PdfStatementProcessor(LoggedFileSource input, String output,
                          ConversionOptions options, boolean verbose, String excludedNamesString, String password) {
        super(input, output);
        // An empty filter string is treated the same as null, so both mean no name filter.
        String namesFilter = excludedNamesString == null || excludedNamesString.isEmpty() ? null : excludedNamesString;
        // The array has a fixed size of ten, so options.patternStrings needs at least ten entries,
        // and a string that fails to compile makes Pattern.compile throw out of the constructor.
        this.patterns = new Pattern[10];
        this.excludedNames = new String[0];
        this.readUsDates = options.readUsDates;
        this.verbose = verbose;
        this.password = password;
        // The copy is taken after readUsDates has already been read from the caller's options.
        this.options = options.copy();
        this.plainPayee = namesFilter == null;
        // The separator is empty only when there is no name filter and currentFile's length is at
        // most PreferenceHelper.defaultColumnWidth; in every other case it is a comma.
        this.separator = plainPayee && currentFile.length() <= PreferenceHelper.defaultColumnWidth ? "" : ",";

        if (namesFilter != null)
            excludedNames = namesFilter.replace(",OrigPayee", "").split(",");

        for (int i = 0; i < 10; i++) {
            patterns[i] = Pattern.compile(this.options.patternStrings[i]);
        }

        // Debug mode starts from the install-directory check; the environment check below can only
        // turn it on, never off.
        this.debugEnabled = InstallLocation.installDirExists();
        // Any exception from reading the environment or from logging is swallowed, so debug setup
        // never stops construction.
        try {
            String setting = System.getenv("MTDEBUG");

            if (setting != null && setting.equals("on")) {
                source.enableLogging(true);
                debugEnabled = true;
                source.logLine("\n======================\n\n");
            }

        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * Runs the whole conversion and always returns a Summary; failures inside format 0 are
     * reported through the reporter and turned into noTransactions summaries instead of
     * propagating.
     */
    @Override
    public final Summary createTransaction(
            final BaseWriter write, ProgressCallback progress) {


        // The reporter is taken from the source logger before any message is written; the finally
        // block of format 0 resets it.
        reporter = source.logger;
        boolean imageError = false;
        int textLineCount = 0;
        // Stays empty unless a text pass reaches getLines; its size is part of the test for
        // falling back to text recognition.
        ArrayList lines = new ArrayList();
        ParseFlags parseFlags = null;
        TextCollector processor = null;


        if (progress != null) progress.setIndeterminate(false);
        Summary result;

        if (options.format == 0) {

            parseFlags = new ParseFlags(false, true, true);
            source.logLine("Guiding account type is " + options.accountType);

            // An invalid or inverted range resets both bounds to -1, meaning all pages; for
            // example firstPage 3 and lastPage 1 become -1 and -1. A valid range is reported with
            // 1-based numbers, so 0 to 2 reads as page 1 through page 3.
            if (options.firstPage < 0 || options.lastPage < 0 || options.lastPage < options.firstPage) {
                options.firstPage = options.lastPage = -1;
            } else {
                reporter.reportInfo("Processing PDF statment page " + (options.firstPage + 1) + " through page " +
                        (options.lastPage + 1) + ".");
            }

            // These settings are only reported, and only when they pass their thresholds; the year
            // override must lie strictly between 1960 and 2050.
            if (options.pageWidth > 5.0f)
                reporter.reportInfo("PDF page width set to " + options.pageWidth);

            if (options.fontMode > 5 && options.pdfPlus) {
                reporter.reportInfo("Text recognition set for dot matrix fonts");
            }

            if (options.yearOverride > 1960 && options.yearOverride < 2050) {
                reporter.reportInfo("Year override set to " + options.yearOverride);
            }

            // Patterns of more than five characters are reported with their first character
            // dropped by substring(1).
            if (options.startPattern != null && options.startPattern.length() > 5) {
                reporter.reportInfo("Starting processing at line matching " + options.startPattern.substring(1));
            }

            if (options.stopPattern != null && options.stopPattern.length() > 5) {
                reporter.reportInfo("Stopping processing at line matching " + options.stopPattern.substring(1));
            }

            if (options.singleColumnCurrency) {
                reporter.reportInfo("Using single column currency option.");
            }

            // PDF text extraction
            StatementParser parser = new StatementParser(this,
                    progress, reporter, options, patterns, excludedNames, separator, verbose, plainPayee, false);


            // The catch of Throwable below turns any failure in this branch into a noTransactions
            // summary, and the finally block closes a still-open document and resets the reporter
            // on every return.
            try {
                // the file has to be reopened before every further read
                boolean reopenFile = false;
                // With forceOcr the text passes are skipped entirely, so processor stays null and
                // the recognition condition below is always met.
                if (!options.forceOcr) {
                    if (options.pdfPlus) reporter.reportDetail("Starting text-only PDF processing (without PDF+)");
                    float endFactor;

                    if (progress != null) progress.setProgress(1);

                    // An explicit spacing gives a single pass at its absolute value, so -2.0 runs
                    // once at 2.0; otherwise passes run at 1.0, 1.5, 2.0, 2.5 and 3.0.
                    if (options.spacing.floatValue() != 0) {
                        spacingFactor = endFactor = Math.abs(options.spacing.floatValue());
                    } else {
                        spacingFactor = 1.0f;
                        endFactor = 3.0f;
                    }

                    while (spacingFactor <= endFactor) {

                        // The first pass reads the stream as given; if a later reopen fails, the
                        // method returns at once with a noTransactions summary.
                        if (reopenFile) {
                            if (source.reopen()) {
                                input = source.stream;
                            } else {
                                result = parser.noTransactions("File could not be reopened");
                                return result;
                            }
                        }

                        reopenFile = true;

                        // A load failure sets imageError, which later stops the recognition
                        // fallback, and ends the spacing loop.
                        try {
                            document = PDDocument.load(input, password);
                        } catch (Exception e) {
                            e.printStackTrace();
                            imageError = true;
                            reporter.reportWarning(decodeErrorMessage);
                            break;
                        }
                        // extractPageLines reads the document loaded just above, so it must be
                        // called after the load and before the document is closed.
                        processor = new TextCollector(readUsDates, verbose, this, spacingFactor, options,
                                extractPageLines(), parseFlags, reporter);

                        // The stripper reports progress from 1 up to progressText while it sends
                        // positioned text to the collector.
                        textExtractor = new SegmentingTextStripper(source, processor, spacingFactor, length, progress, 1, progressText);

                        // Sorting by position gives the collector text in page reading order, and
                        // the end page is set to the document's page count.
                        textExtractor.setSortByPosition(true);
                        textExtractor.setStartPage(0);
                        textExtractor.setEndPage(document.getNumberOfPages());

                        // Only the truncation error whose message contains "End-of-File, expected
                        // line" is tolerated with an error report; any other IOException goes to
                        // the outer handler.
                        try {
                            textExtractor.getText(document);
                        } catch (IOException e) {
                            if (!e.toString().contains("End-of-File, expected line"))
                                throw e;
                            reporter.reportError("PDF file ended unexpectedly.  Results may be incomplete.");
                        }

                        // finish returns the number of collected lines; closing and nulling the
                        // document here keeps the finally block from closing it a second time.
                        textLineCount = processor.finish();
                        document.close();
                        document = null;

                        // Fewer than 50 lines ends the loop without retrying; the count is then
                        // also below 100, which satisfies the line test for recognition.
                        if (textLineCount < 50) break;

                        // An over-long page is only reported; processing continues.
                        if (processor.pageLength > 1000)
                            reporter.reportError("Found page(s) which exceed maximum page length of 14\"");

                        // average phrases per line
                        float[] phraseDensity = new float[2];
                        // Each density is characters per phrase, with a zero count replaced by 1
                        // to avoid dividing by zero; for example 500 numeric characters in 100
                        // numeric phrases gives 5.0.
                        phraseDensity[0] = (float) textExtractor.numericChars
                                / (textExtractor.numericCount > 0.0F ? textExtractor.numericCount : 1);
                        phraseDensity[1] = (float) textExtractor.textChars
                                / (textExtractor.textCount > 0.0F ? textExtractor.textCount : 1);

                        source.logLine("\n** Phrase densites are " + phraseDensity[0] + ", " + phraseDensity[1] + " with spacing factor of " + spacingFactor + "\n");

                        // a dense enough text is processed as is, otherwise the spacing factor is raised
                        lines = processor.getLines(options.firstPage, options.lastPage);
                        // Text is accepted when lines exist, there are more than 10 phrases, and
                        // the densities are either above 4.0 and 4.5 or above 6.0 and 4.0;
                        // densities of 5.0 and 4.2 fail both tests, so the spacing factor is
                        // raised.
                        if (lines.size() > 0 && processor.getPhrases().size() > 10 &&
                                (((phraseDensity[0] > 4.0f) && (phraseDensity[1] > 4.5f)) || ((phraseDensity[0] > 6.0f) && (phraseDensity[1] > 4f)))) {
                            reporter.reportInfo("Using a text spacing factor of " + spacingFactor);

                            // Extraction reports progress from progressText shifted left once,
                            // which is 20, up to progressFinal.
                            result = parser.extractTransactions(write, length, processor, progressText << 1, progressFinal);
                            // Columns are extracted only when at least one transaction was found,
                            // and the column result replaces the summary.
                            if (result.count > 0) {
                                result = parser.extractColumns(null);
                            }
                            // This is read as (count != 0 and complete) or not image-only, so
                            // isImageOnly, which reopens and reloads the file, runs only when the
                            // first part is false.
                            if (result.count != 0 && result.complete || !isImageOnly()) {
                                return result;
                            }
                            // The pages look image-only but text was found, so the user is warned
                            // and told how to force recognition, and the same result is still
                            // returned.
                            reporter.reportWarning("Statement was processed as a searchable PDF.");
                            reporter.reportNotice("To process as a scanned image " + (options.pdfPlus
                                    ? "select Settings option for '" + OptionLabels.processAsImage + "'"
                                    : "please upgrade to PDF+"));
                            return result;
                        }

                        // When the density test fails, the factor rises by 0.5; after the end
                        // factor the loop ends and control falls through to the recognition test.
                        spacingFactor += 0.5f;
                    }

                }

                // Used only to choose the wording of the message shown when no text is found and
                // PDF+ is off.
                boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");

                // no usable text was found, so the page images are recognized
                if (!imageError && (processor == null || ((processor.getPhrases().size() < 10 && textLineCount < 100) ||
                        lines.size() <= 0))) {


                    if (options.pdfPlus) {
                        // PDF+ text recognition

                        if (progress != null) {
                            progress.setProgress(5);
                        }

                        // reopenFile is true whenever a text pass loaded the file; with forceOcr
                        // it stays false and the original input stream is used.
                        if (reopenFile) {
                            if (source.reopen()) {
                                input = source.stream;
                            } else {
                                result = parser.noTransactions("File could not be reopened");
                                return result;
                            }
                        }

                        // A null class means recognition is unavailable, which leads to the "could
                        // not be started" summary.
                        final Class ocrClass = AppPaths.findOcrClass();

                        reporter.reportDetail((options.forceOcr ? "" : "Readable text not found. ") + "Starting PDF+ text recognition.");

                        if (ocrClass != null) {

                            NicomOCR nicomOCR = null;
                            try {

                                // An explicit spacing sets the recognition scale to its
                                // reciprocal, so spacing 2.0 gives ocrScale 0.5.
                                if (options.spacing.floatValue() != 0) {
                                    spacingFactor = Math.abs(options.spacing.floatValue());
                                    reporter.reportInfo("Recognizing with a spacing factor of " + spacingFactor);
                                    options.ocrScale = 1 / spacingFactor;
                                }

                                // A negative spacing selects font mode 5 and any other value
                                // selects 0, replacing whatever font mode was set before.
                                options.fontMode = (options.spacing.floatValue() < 0) ? 5 : 0;

                                // A load failure here is only reported as a warning; the catalog
                                // lookup that follows runs either way.
                                try {
                                    document = PDDocument.load(input, password);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    reporter.reportWarning(decodeErrorMessage);
                                }

                                final PDDocumentCatalog catalog = document.getDocumentCatalog();
                                final PDPageTree pageList = catalog.getPages();

                                if (progress != null) progress.setStatus("Saving images");

                                // Collects the temporary PNG paths in page order; NicomOCR
                                // receives this list, and every path is later marked for deletion
                                // on exit.
                                List<String> paths = new ArrayList<String>();
                                final int pages = pageList.getCount();
                                final PageImageScanner drawer = new PageImageScanner();
                                // Stays true unless some selected page has no images but more than
                                // 10 paths, and it is passed to NicomOCR.
                                boolean minDpiOnly = true;

                                for (int j = 0; j < pages; j++) {
                                    // Every page is taken when the range is -1; otherwise only
                                    // pages inside the inclusive range are rendered.
                                    if (options.firstPage < 0 || options.lastPage < 0 ||
                                            j >= options.firstPage && j <= options.lastPage) {

                                        // Either dimension above 14 produces a warning; the page
                                        // is still rendered.
                                        final float[] dims = drawer.imageSize;
                                        if (dims[0] > 14.0 || dims[1] > 14.0) {
                                            reporter.reportWarning("Image dimension on page " + (j + 1) +
                                                    " is great than 14\" (" +
                                                    StatementParser.oneDecimalFormat.format(dims[0]) + "\" by " +
                                                    StatementParser.oneDecimalFormat.format(dims[1]) + "\").\n" +
                                                    " You should rescan or print-to-fit the document to a letter, legal, or A4 page size.");
                                        }

                                        final BufferedImage img;
                                        // The image and path counters tested just below are read
                                        // after this call for the page.
                                        final int res = drawer.getResolution(document.getPage(j));


                                        if (drawer.pageImageCount == 0 && drawer.pathCount > 10) minDpiOnly = false;
                                        final String pageNRes = "Resolution of page " + (j + 1) + " is " + res + " DPI.";
                                        // Pages above 275 DPI get an info line, 1 to 275 DPI a
                                        // warning, and 0 DPI with unsupported images a format
                                        // warning; any other case is silent.
                                        if (res > 275) {
                                            reporter.reportInfo(pageNRes);
                                        } else if (res > 0) {
                                            reporter.reportWarning(pageNRes + " Recommended is 300 DPI.");
                                        } else if (res == 0 && drawer.unsupportedImageCount > 0) {
                                            reporter.reportWarning("Incompatible image format found on page " + (j + 1) +
                                                    ".\n" +
                                                    "This can generally be corrected by doing a Print-to-image from a program such as Adobe Acrobat Pro");
                                        }


                                        // Every selected page is rendered at 300 DPI whatever its
                                        // reported resolution.
                                        img = new PDFRenderer(document).renderImageWithDPI(j, 300);

                                        // a page without an image is skipped, including its progress step
                                        if (img == null) continue;

                                        // Temporary names start with "mt" and the 1-based page
                                        // number, so page 3 gives a name beginning "mt3_".
                                        File tempFile = File.createTempFile("mt" + ((1 + j) + "_"), ".png");
                                        source.logLine("Writing image:" + tempFile.getAbsolutePath());

                                        // If writing an image fails, the whole run stops with a
                                        // disk-space message.
                                        try {
                                            ImageIO.write(img, "png", tempFile);
                                            paths.add(tempFile.getAbsolutePath());
                                        } catch (Exception e) {
                                            result = parser.noTransactions("\nError when saving images, check that disk is not full");
                                            return result;
                                        }
                                    }

                                    if (progress != null) {
                                        // Progress for saving images grows in proportion to the
                                        // pages done, so with 4 pages it reads 15, 20, 25 and 30.
                                        int percIncrement = (int) ((j + 1.0) / pages * (progressOcr - progressStart));
                                        progress.setProgress(progressStart + percIncrement);
                                    }
                                }

                                if (progress != null) {
                                    progress.setProgress(progressOcr);
                                }

                                // Asks for garbage collection after the rendered images are
                                // written, before recognition starts.
                                System.gc();

                                JProgressBar progressBar = null;

                                // A progress bar is only passed to recognition when the callback
                                // is a ProgressListener; otherwise it stays null.
                                if (progress instanceof ProgressListener) {
                                    ProgressListener prog = (ProgressListener) progress;
                                    progressBar = prog.getProgressBar();
                                }

                                ArrayList segmentOCR;

                                // A NoSuchMethodError means the installed recognition library does
                                // not match this constructor, and it is reported as an
                                // installation problem.
                                try {
                                    nicomOCR = new NicomOCR(AppPaths.decode("sddfru_a_ddf"), paths,
                                            progressBar, options.ocrScale, options.fontMode, minDpiOnly, debugEnabled);
                                } catch (NoSuchMethodError e) {
                                    e.printStackTrace();
                                    result = parser.noTransactions("PDF+ could not be invoked.  Please check the installation");
                                    return result;
                                }

                                if (progress != null) {
                                    progress.setStatus("Running text recognition");
                                }


                                // Recognition reports progress between progressRecognize and
                                // progressExtract and returns the recognized words.
                                segmentOCR = nicomOCR.doOCR(progressRecognize, progressExtract);

                                // Fewer than 10 recognized words ends the run; the images are
                                // marked for deletion and recognition is closed first.
                                if (segmentOCR == null || segmentOCR.size() < 10) {
                                    for (String f : paths) new File(f).deleteOnExit();
                                    nicomOCR.closeOCR();


                                    result = parser.noTransactions("No text was found during text recognition");
                                    return result;

                                }

                                // convert the recognized ruling lines
                                ArrayList<ArrayList<TextLine>> pdfboxTextLines = null;
                                // Ruling lines from recognition are turned into one TextLine list
                                // per page, the same shape that extractPageLines builds, so the
                                // collector handles both sources alike.
                                ArrayList<ArrayList<Line2D.Float>> lines2d = nicomOCR.getLines();

                                if (lines2d != null) {

                                    pdfboxTextLines = new ArrayList<ArrayList<TextLine>>();

                                    for (ArrayList<Line2D.Float> pageLines : lines2d) {

                                        ArrayList<TextLine> redoPageLines = new ArrayList<TextLine>();
                                        for (Line2D.Float line : pageLines) {
                                            redoPageLines.add(new TextLine(line.x1, line.y1, line.x2, line.y2, false));
                                        }

                                        pdfboxTextLines.add(redoPageLines);
                                    }
                                }

                                if (progress != null) {
                                    progress.setStatus("Processing data");
                                }

                                // The collector scale is the inverse of ocrScale, or 1.0 when
                                // ocrScale is zero; ocrScale 0.5 gives 2.0.
                                float ocrScaleFactor = (options.ocrScale.floatValue() == 0) ? 1.0f :
                                        1 / options.ocrScale.floatValue();
                                processor = new TextCollector(readUsDates, verbose, this, ocrScaleFactor, options,
                                        pdfboxTextLines, parseFlags, reporter);

                                // Two parallel lists: the words that the collector split from one
                                // recognized word, and the index just after that source word.
                                ArrayList<ArrayList> textSegments = new ArrayList<ArrayList>();
                                ArrayList<Integer> insertSegmentPositions = new ArrayList<Integer>();

                                // Convert OCR segments; words split off by the collector are inserted after their source word
                                for (Object item : segmentOCR) {
                                    WordOCR wordOCR = (WordOCR) item;
                                    // addSegment returns any extra segments split off the word;
                                    // only their underlying words are kept for insertion.
                                    ArrayList insertSegments = processor.addSegment(new WordSegment(processor, wordOCR));
                                    if (insertSegments.size() > 0) {
                                        ArrayList rawSegments = new ArrayList();
                                        for (Object segment : insertSegments) {
                                            rawSegments.add(((WordSegment) segment).word);
                                        }
                                        textSegments.add(rawSegments);
                                        insertSegmentPositions.add(Integer.valueOf(segmentOCR.indexOf(wordOCR) + 1));
                                    }
                                }

                                // Insertions wait until the loop ends so segmentOCR is not changed
                                // while it is iterated, and each one is shifted by the words
                                // already inserted; inserting 2 words at 5 and then 1 word at 9
                                // puts the second group at 11.
                                int insertPosition = 0;
                                int segIndex = 0;
                                for (ArrayList segments : textSegments) {
                                    int insertPos = insertSegmentPositions.get(segIndex++).intValue();
                                    segmentOCR.addAll(insertPos + insertPosition, segments);
                                    insertPosition += segments.size();
                                }

                                processor.finish();

                                // All pages are requested because only the selected range was
                                // rendered; no lines means the document is not treated as a
                                // statement.
                                ArrayList ocrLines = processor.getLines(-1, -1);
                                if (ocrLines.size() == 0) {
                                    for (String f : paths) new File(f).deleteOnExit();
                                    nicomOCR.closeOCR();
                                    result = parser.noTransactions("Document does not appear to be a bank statement");
                                    return result;
                                }
                                // The recognizer gets the NicomOCR instance so it can run
                                // recognition again on selected words.
                                PinPointRecognizer ocrTransact = new PinPointRecognizer(this, progress, reporter, options, patterns, excludedNames, separator, verbose, plainPayee, nicomOCR);

                                // First-pass extraction reports progress from progressExtract to
                                // progressFinal.
                                result = ocrTransact.extractTransactions(write, length, processor, progressExtract, progressFinal);

                                if (progress != null) progress.setProgress(80);

                                ArrayList allSegments = null;
                                // A second pass runs only when the first result is incomplete and
                                // recognize returns at least one segment; the words are then
                                // sorted, a new collector is filled, and a new recognizer replaces
                                // the result.
                                if (!result.complete) {

                                    if (progress != null)
                                        progress.setStatus("Refining values with PinPoint recognition");


                                    if ((allSegments = ocrTransact.recognize(segmentOCR)) != null && allSegments.size() > 0) {

                                        Collections.sort(segmentOCR);
                                        processor = new TextCollector(readUsDates, verbose, this, ocrScaleFactor, options,
                                                pdfboxTextLines, parseFlags, reporter);

                                        for (Object item : segmentOCR) {
                                            WordOCR wordOCR = (WordOCR) item;
                                            processor.addSegment(new WordSegment(processor, wordOCR));
                                        }

                                        // Builds the lines in the new collector before the second
                                        // extraction, which starts its progress at
                                        // progressPinPoint.
                                        processor.getLines(-1, -1);

                                        ocrTransact = new PinPointRecognizer(this, progress, reporter, options, patterns, excludedNames, separator, verbose, plainPayee, nicomOCR);

                                        result = ocrTransact.extractTransactions(write, length, processor, progressPinPoint, progressFinal);

                                    }
                                }

                                if (progress != null) progress.setStatus("Final processing");

                                if (progress != null)
                                    progress.setProgress(progressFinal);

                                // delete the saved page images on exit
                                for (String f : paths) {
                                    new File(f).deleteOnExit();
                                }


                                // Recognition is closed before extractColumns, which receives the
                                // second-pass segments, or null when no second pass ran.
                                nicomOCR.closeOCR();
                                nicomOCR = null;
                                if (result.count > 0) {
                                    result = ocrTransact.extractColumns(allSegments);
                                }
                                return result;

                            } catch (OutOfMemoryError e) {
                                if (nicomOCR != null) nicomOCR.closeOCR();
                                reporter.reportError("The conversion ran out of memory");
                                reporter.reportInfo("Possible causes are that the pages are much bigger than typical size paper,\n or that the scanned resolution is over 600 DPI.");
                                result = parser.noTransactions("");
                                return result;

                            } catch (Exception ee) {
                                // Other exceptions close recognition and are rethrown to the
                                // Throwable handler, which writes the report.
                                if (nicomOCR != null) nicomOCR.closeOCR();
                                throw ee; // pass through to trace routine
                            }

                        } else {
                            result = parser.noTransactions("PDF+ could not be started.  Please check the installation.");
                            return result;
                        }
                    } else {

                        // Without PDF+ the message depends on the platform: on Windows it suggests
                        // the add-on, elsewhere it says the file may be scanned or encrypted.
                        result = parser.noTransactions("\nNo text was found in the PDF file" + (isWindows ?
                                ".\nTo process scanned or encrypted PDF's please purchase the PDF+ AddOn" :
                                ", it may be scanned or encrypted") + ".\n");
                        return result;

                    }
                }

                // Reached when loading failed, or when text existed but no spacing factor passed
                // the density test.
                result = parser.noTransactions("\nPDF Statment could not be interpreted.\n ");
                return result;

            } catch (Throwable eP) {
                // The report shows the first two stack frames, and two more when there is no
                // progress callback; the full trace is logged only in debug mode.
                reporter.reportError("Unknown termination error.");
                reporter.reportInfo(eP.toString());
                final StackTraceElement[] trace = eP.getStackTrace();
                if (debugEnabled) {
                    for (StackTraceElement element : trace) {
                        source.logLine(element.toString());
                    }
                    eP.printStackTrace();
                }

                reporter.reportInfo("  at " + trace[0].toString());
                reporter.reportInfo("     " + trace[1].toString());
                if (progress == null) {
                    reporter.reportInfo("     " + trace[2].toString());
                    reporter.reportInfo("     " + trace[3].toString());
                }

                reporter.reportInfo("Please report at support.example\n");
                result = parser.noTransactions("");
                return result;


            } finally {
                // Closes a document left open by any return or exception in format 0; a close
                // failure is reported rather than thrown, and the reporter is reset in every case.
                try {
                    if (document != null) {
                        document.close();
                    }
                } catch (IOException ee) {
                    reporter.reportError("Close error\n");
                    reporter.report(ee.toString() + "\n");
                    if (debugEnabled) {
                        ee.printStackTrace();
                        for (StackTraceElement e : ee.getStackTrace()) {
                            reporter.report(e.toString() + "\n");
                        }
                    }
                }

                reporter.reset();
            }
        } else if (options.format == 1) {

            // Table processing uses a single text pass at spacing factor 1, and any exception
            // yields an empty Summary.
            parseFlags = new ParseFlags(true, false, false);
            try {
                document = PDDocument.load(input, password);

                // extractPageLines needs the document loaded on the line above.
                TableTextCollector tableCollector = new TableTextCollector(this, options, extractPageLines(), parseFlags, reporter);

                textExtractor = new SegmentingTextStripper(source, tableCollector, 1f, length, progress, 1, progressText);

                textExtractor.setSortByPosition(true);
                textExtractor.setStartPage(0);
                textExtractor.setEndPage(document.getNumberOfPages());
                try {
                    textExtractor.getText(document);
                } catch (IOException e) {
                    if (!e.toString().contains("End-of-File, expected line"))
                        throw e;
                    reporter.reportError("PDF file ended unexpectedly.  Results may be incomplete.");
                }

                // The collector is finished and the document closed before the forms are
                // extracted.
                tableCollector.finish();

                document.close();
                document = null;

                FormExtractor formExtractor = new FormExtractor(this, progress, reporter, options);
                result = formExtractor.extractForms(tableCollector);


            } catch(Exception e)

            {

                e.printStackTrace();
                result = new Summary(0);

            }
        } else if (options.format == 2) {
            // Formats other than 0 and 1 produce an empty Summary.
            result = new Summary(0);
        } else {
            result = new Summary(0);
        }

        return result;
    }


    /**
     * Builds one list of ruling lines per page in page order and logs each line; it needs a loaded
     * document. A page whose extraction throws gets an empty list, so list indices still match
     * page numbers.
     */
    private ArrayList extractPageLines() {

        TextLine line;
        PageLineExtractor extractor;
        ArrayList lines;
        ArrayList<ArrayList<TextLine>> pageTextLines = new ArrayList<ArrayList<TextLine>>();

        int pages = document.getNumberOfPages();
        for (int i = 0; i < pages; i++) {

            PDPage page = document.getPage(i);
            extractor = new PageLineExtractor(page, i);
            try {
                extractor.extract();
                lines = extractor.lines;
                for (Object line1 : lines) {
                    line = (TextLine) line1;
                    source.logLine(line.toString());
                }
                pageTextLines.add(lines);

            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
                pageTextLines.add(new ArrayList());
            }
        }

        return pageTextLines;
    }

    /*
       Reopens the file and checks whether its pages consist mostly of images.
    */
    private boolean isImageOnly() {

        // Replaces input with the reopened stream and loads the document, scanning each page and
        // ignoring errors on single pages. It returns true when the image count reaches the page
        // count or the path count exceeds 1000 per page; 3 pages with 2 images and 2500 paths give
        // false, and 3001 paths give true. A failed reopen or an IOException gives false, which
        // makes the caller return its result directly.
        try {
            if (source.reopen()) {
                input = source.stream;
                document = PDDocument.load(input, password);
            } else {
                return false;
            }
            PageImageScanner drawer = new PageImageScanner();
            int pageCount = document.getNumberOfPages();

            for (PDPage page : document.getPages()) {
                try {
                    drawer.processPage(page);
                } catch (Exception ignored) {
                }
            }
            document.close();
            document = null;

            return (drawer.imageCount < pageCount && drawer.pathCount <= pageCount * 1000) ? false : true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }


    }

}
