/*
 * Converts a PDF bank statement into transactions, first from the PDF's embedded text and, if that
 * text is not usable and PDF+ is enabled, by rendering pages to images and running text
 * recognition on them. createTransaction strips text at spacing factors from 1 to 3 in steps of
 * 0.5, or at one fixed factor, and keeps the first pass whose phrase densities look like real
 * words and amounts; that pass goes to a StatementParser. Otherwise pages are rendered at 300 DPI
 * to temporary PNG files, recognized, regrouped into lines by a TextCollector and parsed by a
 * PinPointRecognizer, with an optional refining second pass. The source is reopened before each
 * new load, and the document field is closed in the finally block.
 */
package com.cybemex.parse;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.OptionLabels;
import com.cybemex.files.ParseFlags;
import com.cybemex.files.PreferenceHelper;
import com.cybemex.files.ProgressCallback;
import com.cybemex.files.Summary;
import com.cybemex.gui.ProgressListener;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.qif.BaseWriter;
import com.cybemex.statement.AppPaths;
import com.cybemex.statement.PageImageScanner;
import com.cybemex.statement.RecordReader;
import com.cybemex.statement.SegmentingTextStripper;
import com.cybemex.statement.TextCollector;
import com.cybemex.statement.WordSegment;
import com.cybemex.tax.PinPointRecognizer;
import com.cybemex.util.InstallLocation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The inherited source, input, length, readUsDates and reporter members are used throughout
 * createTransaction; reporter is assigned at the start of each call.
 */
public final class StatementProcessor extends RecordReader
{
	/**
	 * Held as a field so the finally block can close it if a pass throws; it is set to null after
	 * each explicit close so it is not closed twice.
	 */
	private PDDocument document;

	/**
	 * Grows by 0.5 on each rejected text pass; in the recognition path a nonzero options.spacing
	 * sets it, and ocrScale becomes its reciprocal.
	 */
	private float spacingFactor;
	private TextCollector textParser;
	private SegmentingTextStripper phraseStripper;
	private boolean layoutMode;
	private boolean allowRetry;
	private boolean debugMode;

	// source password, options, and patterns
	private String password; 
	private ConversionOptions options;
	/**
	 * Exactly ten patterns are compiled in the constructor, so options.patternStrings needs at
	 * least ten entries.
	 */
	private Pattern[] patterns = new Pattern[10];

	// delimiter passed to the result builders
	private String delimiter;

	// phrases to ignore
	private String[] ignoredPhrases = new String[0];

	// chunk size, progress range, OCR gaps and final progress
	private static int chunkSize = 10;
	/**
	 * Progress range used while saving page images: page i of n maps to progressStart +
	 * (i+1)/n*(progressEnd-progressStart), so page 5 of 10 gives 10 + 0.5*20 = 20.
	 */
	private static int progressStart = 10;
	private static int progressEnd = 30;
	/**
	 * ocrMinGap and ocrMaxGap go to doOCR; ocrMaxGap and refineMaxGap are also the fourth argument
	 * of extractTransactions in the first and refining recognition passes.
	 */
	private static int ocrMinGap = 30;
	private static int ocrMaxGap = 75;
	private static int refineMaxGap = 85;
	private static int finalProgress = 95;
	
	/**
	 * Works on options.copy(), and createTransaction changes the page range, fontMode and ocrScale
	 * on that copy.
	 */
	public StatementProcessor(LoggedFileSource fileContext,
		String fileList, ConversionOptions options, boolean layoutMode,
		String tab, String password)
	{
		super(fileContext, fileList);
		this.readUsDates = options.readUsDates;
		this.layoutMode = layoutMode;
		this.password = password;
		this.options = options.copy();
		allowRetry = true;

	    // Since allowRetry was just set true, the comma is chosen only when fileList is longer
	    // than PreferenceHelper.defaultColumnWidth.
	    delimiter = !allowRetry || fileList.length() > PreferenceHelper.defaultColumnWidth ?
	    	",": "";
		for (int index = 0; index < 10; ++index)
			patterns[index] = Pattern.compile(this.options.patternStrings[index]);
		// Debug output is on when the install directory exists or MTDEBUG equals "on".
		debugMode = InstallLocation.installDirExists();
		// an unset MTDEBUG variable is ignored
		try
		{
			// getenv returns null for an unset variable, so equals throws and the empty catch
			// below swallows it.
			if (System.getenv("MTDEBUG").equals("on"))
			{
				source.enableLogging(true);
				debugMode = true;
				source.logLine("\n======================\n\n");
			}
		}
		catch (Exception e) {}
	} 
	
	// ************************************************************************
	//    process - process a bank statement file
	// ************************************************************************
	@Override
	public Summary createTransaction(BaseWriter request, ProgressCallback progressListener)
	{
		// These outlive the text loop and, with textParser, decide afterwards whether recognition
		// is tried.
		int textCount = 0;
		int validLines = 0;
		Summary retval;
		
		reporter = source.logger;

		if (progressListener != null)
			progressListener.setIndeterminate(false);
		source.logLine("Guiding account type is " + this.options.accountType);
		// log page range
		if (options.firstPage < 0 || options.lastPage < 0 ||
			options.lastPage < options.firstPage)
		{
			// An invalid or reversed range becomes -1/-1, which getLines and the page filter in
			// the image loop treat as all pages.
			options.firstPage = options.lastPage = -1;
		}
		else
		{
			// Page numbers are stored zero-based and shown one-based.
			reporter.reportInfo("Processing PDF statment page " + (options.firstPage + 1) +
				" through page " + (options.lastPage + 1) + ".");
		}
		
		if (options.pageWidth > 5)
		{
			reporter.reportInfo("PDF page width set to " + options.pageWidth);
		}
		if (options.fontMode > 5 && options.pdfPlus)
		{
			reporter.reportInfo("Text recognition set for dot matrix fonts");
		}
		if (options.yearOverride > 1960 && options.yearOverride < 2050)
		{
			reporter.reportInfo("Year override set to " + options.yearOverride);
		}
		// The pattern is logged without its first character, and only when longer than five
		// characters.
		if (options.startPattern != null && options.startPattern.length() > 5)
		{
			reporter.reportInfo("Starting processing at line matching "
				+ options.startPattern.substring(1));
		}
		if (options.stopPattern != null && options.stopPattern.length() > 5)
		{
			reporter.reportInfo("Stopping processing at line matching "
				+ options.stopPattern.substring(1));
		}
	    // Besides parsing text-path results, this builder produces every noTransactions failure
	    // result, including those from the recognition path.
	    com.cybemex.statement.StatementParser resultBuilder = new com.cybemex.statement.StatementParser(this, progressListener, reporter,
			options, patterns, ignoredPhrases, delimiter, layoutMode, allowRetry,
			false);
		
		try
		{
			boolean inputRead = false;
			if (!options.forceOcr)
			{
				if (options.pdfPlus)
					reporter.reportDetail("Starting text-only PDF processing (without PDF+)");
				// --------- Attempt text processing -----------
				// Load PDF, extract text, and parse file using given spacing settings
			    if (progressListener != null)
			    	progressListener.setProgress(1);
				// Without explicit spacing the factors 1, 1.5, 2, 2.5 and 3 are tried; a spacing
				// of -2 gives a single pass at factor 2.
				spacingFactor = 1;
				float spacingEnd = 3;
	
			    if (options.spacing != 0)
			    	spacingEnd = spacingFactor = Math.abs(options.spacing);
			    while (spacingFactor <= spacingEnd)
			    {
			    	// Each pass after the first reopens the source, because PDDocument.load
			    	// consumed the previous stream.
			    	if (inputRead)
				    {
			    		if (source.reopen())
			    			input = source.stream;
			    		else
			    			return resultBuilder.noTransactions("File could not be reopened");
				    }
			    	inputRead = true;
					document = PDDocument.load(input, password);
					textParser = new TextCollector(readUsDates, layoutMode,
						this, spacingFactor, options, null, new ParseFlags(false, true, true), reporter);

					// text stripper that also counts phrases for the densities
					phraseStripper = new SegmentingTextStripper(source, textParser, spacingFactor,
						length, progressListener, 1, chunkSize);
					phraseStripper.setSortByPosition(true);
					// set word counters to the whole doc
					phraseStripper.setStartPage(0);
					// Text is stripped from every page; the page range is applied later by
					// getLines.
					phraseStripper.setEndPage(document.getNumberOfPages());
					// Extract text from PDF
					try
					{
						phraseStripper.getText(document);
					}
					catch (IOException e)
					{
						// a truncated file is processed with what was read
						if (e.toString().contains("End-of-File, expected line"))
						{
							reporter.reportError("PDF file ended unexpectedly.  Results may be incomplete.");
						}
						else
							throw e;
					}
					// A pass with fewer than 50 valid lines ends the loop and falls to the
					// recognition check below.
					validLines = textParser.finish();
					document.close();
					document = null;
					// too few lines, stop trying other spacing factors
					if (validLines < 50)
						break;
					if (textParser.pageLength > 1000)
					{
						reporter.reportError("Found page(s) which exceed maximum page length of 14\"");
					}
					float[] densities = new float[2];
					// Average characters per numeric phrase and per text phrase; a zero count is
					// divided as 1, so 120 numeric characters in 20 numeric phrases give 6.0 and
					// none give 0.
					densities[0] = (float) phraseStripper.numericChars /
						(phraseStripper.numericCount > 0 ? phraseStripper.numericCount : 1);
					densities[1] = (float) phraseStripper.textChars /
						(phraseStripper.textCount > 0 ? phraseStripper.textCount : 1);
					source.logLine("\n** Phrase densites are "
						+ densities[0] + ", " + densities[1]
						+ " with spacing factor of "
						+ spacingFactor + "\n");
					textCount = textParser.getLines(
						options.firstPage, options.lastPage).size();
					if (textCount > 0)
					{
						// More than ten phrases plus either numeric > 4 and text > 4.5, or numeric
						// > 6 and text > 4. Densities 5.0 and 4.2 fail both tests; 6.5 and 4.2
						// pass the second.
						if (textParser.getPhrases().size() > 10 &&
							((densities[0] > 4 && densities[1] > 4.5) ||
								(densities[0] > 6 && densities[1] > 4)))
						{
							reporter.reportInfo("Using a text spacing factor of " + spacingFactor);
							retval = resultBuilder.extractTransactions(request, length,
								textParser, chunkSize * 2,
								finalProgress);
							// Columns are extracted only when at least one transaction was found.
							if (retval.count > 0)
								retval = resultBuilder.extractColumns(null);
							// For an incomplete result the document is reloaded to count images
							// and vector paths; at least one image per page, or more than 1000
							// paths per page on average, suggests a scan, so the user is told how
							// to process it as an image. Page scan failures are ignored so
							// counting continues.
							if (!retval.complete &&
								source.reopen())
							{
								input = source.stream;
								document = PDDocument.load(input, password);
								PageImageScanner resolutionScanner =
									new PageImageScanner();
								int nNumberOfPages = document.getNumberOfPages();
								PDPageTree allPages = document.getPages();
								for (PDPage page : allPages)
								{
									try
									{
										resolutionScanner.processPage(page);
									}
									catch (Exception e) {}
								}
								document.close();
								document = null;
								if (resolutionScanner.imageCount >=
									nNumberOfPages || resolutionScanner
										.pathCount > nNumberOfPages * 1000)
								{
									reporter.reportWarning("Statement was processed as a searchable PDF.");
									reporter.reportNotice("To process as a scanned image " +
										(options.pdfPlus ?
											"select Settings option for '" +
											OptionLabels.processAsImage + "'" :
										"please upgrade to PDF+"));
								}
							}
							// An accepted text pass returns even when incomplete; recognition is
							// not attempted.
							return retval;
						}
					}
					spacingFactor += 0.5;
					// repeat the phrase stripping, reopen PDF first
				}
			}
			
			// The operating system only changes the wording of the no-text message.
			boolean windowsOS = System.getProperty("os.name").toLowerCase().contains("win");

			// --------- Attempt PDF+ processing -----------
			Class OCRLoader;
			// Recognition runs unless the text gave at least 10 phrases or 100 valid lines and
			// some lines in the page range; with forceOcr textParser stays null, so this branch is
			// always taken.
			if (!(textParser != null &&
				(textParser.getPhrases().size() >= 10 ||
				validLines >= 100) && textCount != 0))
			{
				// there is no usable text in the PDF, try to do OCR
				if (options.pdfPlus)
				{
					NicomOCR OCR = null;
					if (progressListener != null)
						progressListener.setProgress(5);
					// Reopened only when a text pass consumed the stream.
					if (inputRead)
					{
			    		if (source.reopen())
			    			input = source.stream;
			    		else
			    			return resultBuilder.noTransactions("File could not be reopened");
					}
					// When no OCR class is found the try block is skipped and the result becomes
					// the could-not-be-started message.
					OCRLoader = AppPaths.findOcrClass();
					reporter.reportDetail((options.forceOcr ? "" :
						"Readable text not found. ") + "Starting PDF+ text recognition.");
					if (OCRLoader != null)
					try
					{
						// Spacing 2 gives ocrScale 0.5, and the scale computed after recognition
						// is back to 2.
						if (options.spacing != 0)
						{
							spacingFactor = Math.abs(options.spacing);
							reporter.reportInfo("Recognizing with a spacing factor of "
								+ spacingFactor);
							options.ocrScale = 1.0f / spacingFactor;
						}
						// a negative spacing factor requests dot matrix level 5
						options.fontMode = options.spacing < 0 ?
							5 : 0;
						 // Save scanned images as PNG for use by OCR engine
						document = PDDocument.load(input, password);
						PDPageTree pages = document.getDocumentCatalog().getPages(); 
						int nPageNumber;
						
						if (progressListener != null)
							progressListener.setStatus("Saving images");
						ArrayList<String> images = new ArrayList<String>();
						int n = pages.getCount();
						PageImageScanner resolutionScanner =
							new PageImageScanner();
						// Starts true and is cleared once a page in range has no page image and
						// more than ten paths.
						boolean lowResolution = true;
						
						// ---- save images to PNG files and scan resolution -----
						for (nPageNumber = 0; nPageNumber < n; nPageNumber++)
						{
							// limit pages to start and end ranges if specified
							if (options.firstPage < 0 || options.lastPage < 0 ||
								(nPageNumber >= options.firstPage &&
								nPageNumber <= options.lastPage))
							{
								int nMinTestPageCount = 10;
								int nResolution = resolutionScanner.getResolution(
									document.getPage(nPageNumber));
								if (resolutionScanner.pageImageCount == 0 &&
									resolutionScanner.pathCount > nMinTestPageCount)
								{
									lowResolution = false;
								}
								String resolutionLog = "Resolution of page "
										+ (nPageNumber + 1) + " is " + nResolution + " DPI.";
								// Above 275 DPI is logged as information, 1 to 275 as a warning,
								// and 0 or less not at all.
								if (nResolution > 275)
									reporter.reportInfo(resolutionLog);
								else
								if (nResolution > 0)
									reporter.reportWarning(resolutionLog + " Recommended is 300 DPI.");
								// Every page in range is rendered at 300 DPI whatever its source
								// resolution.
								BufferedImage image = new PDFRenderer(document).renderImageWithDPI(
									nPageNumber, 300);
								// a page without an image also skips the progress update
								if (image == null)
									continue;
								// Temporary names carry the one-based page number; the files are
								// only marked for deletion at JVM exit further down.
								File tempImageFile = File.createTempFile(
									"mt" + (nPageNumber + 1) + "_", ".png");
								source.logLine("Writing image:" + tempImageFile.getAbsolutePath());
								try
								{
									ImageIO.write(image, "png", tempImageFile);
									images.add(tempImageFile.getAbsolutePath());
								}
								catch (Exception e) // disk or memory error
								{
									return resultBuilder.noTransactions("\nError when saving " +
										"images, check that disk is not full");
								}
							}
							// Pages outside the range still advance the bar.
							if (progressListener != null)
							{
								progressListener.setProgress(
									(int) (((double) nPageNumber + 1) / n *
										(progressEnd - progressStart)) + progressStart);
							}
						}
						if (progressListener != null)
							progressListener.setProgress(progressEnd); // 30%
						System.gc();
						
						// ---- do the recognition -----
						JProgressBar barObject = null;
						// Only the GUI listener supplies a bar; otherwise null is passed to the
						// engine.
						if (progressListener instanceof ProgressListener)
							barObject = ((ProgressListener) progressListener).getProgressBar();
						try
						{
							// send name, images, bar, scale, dotMat
							OCR = new NicomOCR(AppPaths.decode("sddfru_a_ddf"), images, barObject,
								options.ocrScale, options.fontMode, lowResolution, debugMode);
						}
						catch (NoSuchMethodError e)
						{
							e.printStackTrace();
							return resultBuilder.noTransactions("PDF+ could not be invoked.  "
								+ "Please check the installation");
						}
						if (progressListener != null)
							progressListener.setStatus("Running text recognition");

						// doOCR returns ArrayList of WordOCR objects or an empty array
						ArrayList<WordOCR> phrases = OCR.doOCR(ocrMinGap, ocrMaxGap);
						// Fewer than ten recognized words end the conversion with no transactions.
						if (phrases == null || phrases.size() < 10)
							return resultBuilder.noTransactions("No text was found during text recognition");
						if (progressListener != null)
							progressListener.setStatus("Processing data");
						// An ocrScale of 0 means no scaling, so scale falls back to 1.
						float scale = options.ocrScale == 0.0f ? 1.0f :
							1.0f / options.ocrScale;
						textParser = new TextCollector(readUsDates, layoutMode,
							this, scale, options, null, new ParseFlags(false, true, true), reporter);

						// ---- process the phrases into lines and columns -----
						ArrayList<WordSegment> splitSegments;
						int lineCount, insertedCount = 0;
						ArrayList<WordOCR> splitWords;
						ArrayList<ArrayList<WordOCR>> buffers =
							new ArrayList<ArrayList<WordOCR>>();
						ArrayList<Integer> startMarkers = new ArrayList<Integer>();
						int marker = 0;

						// remember the line segments returned for each phrase
						// and the position after that phrase
						for (WordOCR phrase : phrases)
						{
							// process a phrase and return any multi-column line segments
							if ((splitSegments = textParser.addSegment(
								new WordSegment(textParser, phrase))).size() > 0)
							{
								// indexOf returns the first element equal to the phrase, so a
								// phrase equal to an earlier one records the earlier position.
								splitWords = new ArrayList<WordOCR>();
								for (WordSegment item : splitSegments)
									splitWords.add(item.word);
								buffers.add(splitWords);
								startMarkers.add(phrases.indexOf(phrase) + 1);
							}
						}
						// insert the segments after their phrases, offset by
						// the entries inserted before them
						for (ArrayList<WordOCR> buffer : buffers)
						{
							// Inserting after the loop avoids changing the list while iterating
							// it. Buffers of sizes 2 and 3 at markers 4 and 9 go in at 4 and at 9
							// + 2 = 11, because the first insertion shifted the later phrases by
							// two.
							phrases.addAll(insertedCount + startMarkers.get(marker++), buffer);
							insertedCount += buffer.size();
						}
						textParser.finish();
						// No lines on any page means the recognized text is not treated as a
						// statement.
						if ((lineCount = textParser.getLines(-1, -1).size()) == 0)
							return resultBuilder.noTransactions("Document does not appear "
								+ "to be a bank statement");

						// --- main processing ---
						PinPointRecognizer runner = new PinPointRecognizer(this,
							progressListener, reporter, this.options, 
							patterns, ignoredPhrases, delimiter,
							layoutMode, allowRetry, OCR);
							
						// The runner is given the OCR engine and parses the lines built from the
						// recognized words.
						retval = runner.extractTransactions(request, length,
							textParser, ocrMaxGap, finalProgress);

						if (progressListener != null)
							progressListener.setProgress(80);
						
						ArrayList recognizedRows = null;
						// refine unless the first run returned status 1
						if (!retval.complete)
						{
							if (progressListener != null)
								progressListener.setStatus("Refining values with PinPoint recognition");
							// A non-empty list of recognized rows causes a full re-parse. The merged phrases
							// are sorted and then fed to a new parser and runner.
							if ((recognizedRows = runner.recognize(phrases)) != null &&
									recognizedRows.size() > 0)
							{
								// merge back the new entries from phrase recognition
								Collections.sort(phrases);
								// re-initialize the parser
								textParser = new TextCollector(readUsDates, layoutMode,
									this, scale, options, null, new ParseFlags(false, true, true), reporter);
								for (WordOCR phrase : phrases)
									textParser.addSegment(new WordSegment(textParser, phrase));
								textParser.finish();
								textParser.getLines(-1, -1);
								runner = new PinPointRecognizer(this,
									progressListener, reporter, this.options,
									patterns, ignoredPhrases, delimiter,
									layoutMode, allowRetry, OCR);
								retval = runner.extractTransactions(request, length,
									textParser, refineMaxGap, finalProgress);
							}
						}
						if (progressListener != null)
							progressListener.setStatus("Final processing");
						if (progressListener != null)
							progressListener.setProgress(finalProgress); // 95%
						// Temporary images are only marked for deletion at JVM exit, not removed
						// now.
						for (String fileName : images)
						{
							File tempFile = new File(fileName);
							tempFile.deleteOnExit();
						}
						// On success the engine is closed here; error paths close it in the catch
						// blocks below.
						OCR.closeOCR();
						OCR = null;
						// A positive first element means there are results, and the recognized
						// rows are passed on to finish.
						if (retval.count > 0)
							retval = runner.extractColumns(recognizedRows);
						return retval;
						
					}
					catch (OutOfMemoryError e)
					{
						// Running out of memory ends with an empty result instead of reaching the
						// outer catch.
						if (OCR != null)
							OCR.closeOCR();
						reporter.reportError("The conversion ran out of memory");
						reporter.reportInfo("Possible causes are that the pages are much bigger than typical size paper,\n " +
							"or that the scanned resolution is over 600 DPI.");
						return resultBuilder.noTransactions("");
					}
					catch (Exception e)
					{
						if (OCR != null)
							OCR.closeOCR();
						// After closing the engine, the exception goes to the outer Throwable
						// catch, which reports it.
						throw e;
					}
					// Reached only when no OCR class was found, since the try block either returns
					// or throws.
					retval = resultBuilder.noTransactions(
						"PDF+ could not be started.  "
						+ "Please check the installation.");
				}
				else
				{
					retval = resultBuilder.noTransactions("\nNo text was found in the PDF "
						+ "file" + (windowsOS ?
							".\nTo process scanned or encrypted PDF's please purchase "
							+ "the PDF+ AddOn" : ", it may be scanned or encrypted") +
					".\n");
				}
			}
			else
			{
				retval = resultBuilder.noTransactions("\nPDF Statment could not be interpreted.\n ");
			}
			return retval;
		}
		catch (Throwable e)
		{
			reporter.reportError("Unknown termination error.");
			reporter.reportInfo(e.toString());
	        StackTraceElement[] exceptions = e.getStackTrace();

	        if (debugMode)
	        {
				for (StackTraceElement element : exceptions)
					source.logLine(element.toString());
				e.printStackTrace();
	        }
	        // The first two stack frames are always reported, and two more when there is no
	        // progress listener.
	        reporter.reportInfo("  at " + exceptions[0].toString());
			reporter.reportInfo("     " + exceptions[1].toString());
			if (progressListener == null)
			{
				reporter.reportInfo("     " + exceptions[2].toString());
				reporter.reportInfo("     " + exceptions[3].toString());
			}
			reporter.reportInfo("Please report at support.example\n");
	        return resultBuilder.noTransactions("");
        }
		finally // close the PDF if it is still open
		{
			try
			{
				// Covers passes that threw before their own close; after a normal close the field
				// is already null.
				if (document != null)
					document.close();
			}
			catch (IOException e)
			{
				reporter.reportError("Close error\n");
				reporter.report(e.toString() + "\n");
				if (debugMode)
				{
					e.printStackTrace();
					for (StackTraceElement traceElem : e.getStackTrace())
						reporter.report(traceElem.toString() + "\n");
				}
			}
			// Runs after every call, whether it returned or failed.
			reporter.reset();
		}
	}
}
