package com.cybemex.parse;

import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.parse.StatementParser.TextItem;
import com.cybemex.parse.model.FileContext;
import com.cybemex.parse.model.LimitConstants;
import com.cybemex.parse.model.PageInfo;
import com.cybemex.parse.model.ProductNames;
import com.cybemex.parse.model.ProgressListener;
import com.cybemex.parse.ui.ProgressBarListener;
import com.cybemex.util.EnvironmentCheck;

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

public final class StatementProcessor extends BaseStatementProcessor
{
	private PDDocument document;

	private float spacingFactor;
	private StatementParser textParser;
	private PhraseDensityStripper phraseStripper;
	private boolean layoutMode;
	private boolean allowRetry;
	private boolean debugMode;

	// source password, options, and patterns
	private String password; 
	private PageInfo options;
	private Pattern[] patterns = new Pattern[10];

	// delimiter passed to the result builders
	private String delimiter;

	// phrases to ignore
	private String[] ignoredPhrases = new String[0];

	// chunk size, progress range, OCR gaps and final progress
	private static int chunkSize = 10;
	private static int progressStart = 10;
	private static int progressEnd = 30;
	private static int ocrMinGap = 30;
	private static int ocrMaxGap = 75;
	private static int refineMaxGap = 85;
	private static int finalProgress = 95;
	
	public StatementProcessor(FileContext fileContext,
		String fileList, PageInfo options, boolean layoutMode,
		String tab, String password)
	{
		super(fileContext, fileList);
		this.sourceData = options.sourceData;
		this.layoutMode = layoutMode;
		this.password = password;
		this.options = options.copy();
		allowRetry = true;

	    // allowRetry was just set to true, so the delimiter is a comma only when the file list is
	    // longer than the name limit.
	    delimiter = !allowRetry || fileList.length() > LimitConstants.MAX_NAME_LENGTH ?
	    	",": "";
		for (int index = 0; index < 10; ++index)
			patterns[index] = Pattern.compile(this.options.patternStrings[index]);
		debugMode = EnvironmentCheck.check();
		// an unset MTDEBUG variable is ignored
		try
		{
			// When MTDEBUG is unset, getenv returns null. The resulting exception is swallowed by
			// the catch below.
			if (System.getenv("MTDEBUG").equals("on"))
			{
				context.setDebug(true);
				debugMode = true;
				context.debug("\n======================\n\n");
			}
		}
		catch (Exception e) {}
	} 
	
	// ************************************************************************
	//    process - process a bank statement file
	// ************************************************************************
	@Override
	public Integer[] process(StatementRequest request, ProgressListener progressListener)
	{
		int textCount = 0;
		int validLines = 0;
		Integer[] retval;
		
		log = context.log;

		if (progressListener != null)
			progressListener.setBusy(false);
		context.debug("Guiding account type is " + this.options.accountType);
		// log page range
		if (options.startPage < 0 || options.endPage < 0 ||
			options.endPage < options.startPage)
		{
			// An invalid or partial range is normalized to -1/-1, which means all pages.
			options.startPage = options.endPage = -1;
		}
		else
		{
			log.info("Processing PDF statment page " + (options.startPage + 1) +
				" through page " + (options.endPage + 1) + ".");
		}
		
		if (options.pageWidth > 5)
		{
			log.info("PDF page width set to " + options.pageWidth);
		}
		if (options.dotMatrixLevel > 5 && options.dotMatrix)
		{
			log.info("Text recognition set for dot matrix fonts");
		}
		if (options.yearOverride > 1960 && options.yearOverride < 2050)
		{
			log.info("Year override set to " + options.yearOverride);
		}
		if (options.startLinePattern != null && options.startLinePattern.length() > 5)
		{
			log.info("Starting processing at line matching "
				+ options.startLinePattern.substring(1));
		}
		if (options.stopLinePattern != null && options.stopLinePattern.length() > 5)
		{
			log.info("Stopping processing at line matching "
				+ options.stopLinePattern.substring(1));
		}
	    ResultBuilder resultBuilder = new ResultBuilder(this, progressListener, log,
			options, patterns, ignoredPhrases, delimiter, layoutMode, allowRetry,
			false);
		
		try
		{
			boolean firstRun = false;
			if (!options.skipTextPass)
			{
				if (options.dotMatrix)
					log.debug("Starting text-only PDF processing (without PDF+)");
				// --------- Attempt text processing -----------
				// Load PDF, extract text, and parse file using given spacing settings
			    if (progressListener != null)
			    	progressListener.setProgress(1);
				spacingFactor = 1;
				float spacingEnd = 3;
	
			    if (options.spacingFactor != 0)
			    	spacingEnd = spacingFactor = (float) Math.abs(options.spacingFactor);
			    // With no spacing option this tries 1, 1.5, 2, 2.5 and 3, which is five passes. A
			    // nonzero option gives a single pass at its absolute value.
			    while (spacingFactor <= spacingEnd)
			    {
			    	// Every pass after the first reopens the file, because the previous pass
			    	// closed the document.
			    	if (firstRun)
				    {
			    		if (context.reopen())
			    			file = context.file;
			    		else
			    			return resultBuilder.build("File could not be reopened");
				    }
			    	firstRun = true;
					document = PDDocument.load(file, password);
					textParser = new StatementParser(sourceData, layoutMode, 
						this, spacingFactor, options, log);

					// text stripper that also counts phrases for the densities
					phraseStripper = new PhraseDensityStripper(context, textParser, spacingFactor,
						textSettings, progressListener, 1, chunkSize);
					phraseStripper.setSortByPosition(true);
					// set word counters to the whole doc
					phraseStripper.setStartPage(0);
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
							// A truncated file keeps whatever text was stripped before the end.
							// Any other IO error propagates to the outer handler.
							log.warn("PDF file ended unexpectedly.  Results may be incomplete.");
						}
						else
							throw e;
					}
					validLines = textParser.flush();
					document.close();
					document = null;
					// too few lines, stop trying other spacing factors
					if (validLines < 50)
						break;
					if (textParser.pageHeight > 1000)
					{
						log.warn("Found page(s) which exceed maximum page length of 14\"");
					}
					float[] densities = new float[2];
					// These are average phrase length and average word length. A zero count
					// divides by 1, so an empty page set gives 0 rather than NaN.
					densities[0] = (float) phraseStripper.phraseLength /
						(phraseStripper.phraseCount > 0 ? phraseStripper.phraseCount : 1);
					densities[1] = (float) phraseStripper.wordLength /
						(phraseStripper.wordCount > 0 ? phraseStripper.wordCount : 1);
					context.debug("\n** Phrase densites are "
						+ densities[0] + ", " + densities[1]
						+ " with spacing factor of "
						+ spacingFactor + "\n");
					textCount = textParser.removeSparsePages(
						options.startPage, options.endPage);
					if (textCount > 0)
					{
						// The text is accepted only with more than 10 header/footer entries and
						// one of the two density pairs. Otherwise the next spacing factor is
						// tried.
						if (textParser.filterHeadersFooters().size() > 10 &&
							((densities[0] > 4 && densities[1] > 4.5) ||
								(densities[0] > 6 && densities[1] > 4)))
						{
							log.info("Using a text spacing factor of " + spacingFactor);
							retval = resultBuilder.run(request, textSettings,
								textParser, textCount, chunkSize * 2,
								finalProgress);
							if (retval[0] > 0)
								retval = resultBuilder.finish(null);
							// A one-element result, or a status of 0 in element 4, triggers a page
							// resolution scan. This tells the user that a scanned statement was
							// read as searchable text.
							if ((retval.length == 1 ||
								(retval.length > 4 &&
									retval[4] == 0)) &&
								context.reopen())
							{
								file = context.file;
								document = PDDocument.load(file, password);
								PageResolutionScanner resolutionScanner =
									new PageResolutionScanner();
								int nNumberOfPages = document.getNumberOfPages();
								PDPageTree allPages = document.getPages();
								for (PDPage page : allPages)
								{
									try
									{
										// A page that fails to scan is skipped so that one bad
										// page does not stop the count.
										resolutionScanner.processPage(page);
									}
									catch (Exception e) {}
								}
								document.close();
								document = null;
								// The pages are treated as scanned when every page resolved, or
								// when there are more than 1000 scan hits per page.
								if (resolutionScanner.resolvedPages >=
									nNumberOfPages || resolutionScanner
										.scanCount > nNumberOfPages * 1000)
								{
									log.error("Statement was processed as a searchable PDF.");
									log.note("To process as a scanned image " +
										(options.dotMatrix ?
											"select Settings option for '" +
											ProductNames.SETTINGS_NAME + "'" :
										"please upgrade to PDF+"));
								}
							}
							return retval;
						}
					}
					spacingFactor += 0.5;
					// repeat the phrase stripping, reopen PDF first
				}
			}
			
			boolean windowsOS = System.getProperty("os.name").toLowerCase().contains("win");

			// --------- Attempt PDF+ processing -----------
			Class OCRLoader;
			// OCR runs only when the text pass did not yield a usable parser. Usable means at
			// least 10 header/footer entries or at least 100 valid lines, plus nonzero text pages.
			if (!(textParser != null &&
				(textParser.filterHeadersFooters().size() >= 10 ||
				validLines >= 100) && textCount != 0))
			{
				// there is no usable text in the PDF, try to do OCR
				if (options.dotMatrix)
				{
					NicomOCR OCR = null;
					if (progressListener != null)
						progressListener.setProgress(5);
					// The text pass left the file consumed, so it must be reopened before
					// rendering.
					if (firstRun)
					{
			    		if (context.reopen())
			    			file = context.file;
			    		else
			    			return resultBuilder.build("File could not be reopened");
					}
					OCRLoader = PdfPlusLoader.loadOcrClass();
					log.debug((options.skipTextPass ? "" :
						"Readable text not found. ") + "Starting PDF+ text recognition.");
					if (OCRLoader != null)
					try
					{
						if (options.spacingFactor != 0)
						{
							spacingFactor = Math.abs(options.spacingFactor);
							log.info("Recognizing with a spacing factor of "
								+ spacingFactor);
							// The OCR scale is the inverse of the spacing factor; for example, a
							// factor of 2 gives a scale of 0.5.
							options.scanScale = 1.0f / spacingFactor;
						}
						// a negative spacing factor requests dot matrix level 5
						options.dotMatrixLevel = options.spacingFactor < 0 ?
							5 : 0;
						 // Save scanned images as PNG for use by OCR engine
						document = PDDocument.load(file);
						PDPageTree pages = document.getDocumentCatalog().getPages(); 
						int nPageNumber;
						
						if (progressListener != null)
							progressListener.setStatus("Saving images");
						ArrayList<String> images = new ArrayList<String>();
						int n = pages.getCount();
						PageResolutionScanner resolutionScanner =
							new PageResolutionScanner();
						boolean lowResolution = true;
						
						// ---- save images to PNG files and scan resolution -----
						for (nPageNumber = 0; nPageNumber < n; nPageNumber++)
						{
							// limit pages to start and end ranges if specified
							if (options.startPage < 0 || options.endPage < 0 ||
								(nPageNumber >= options.startPage &&
								nPageNumber <= options.endPage))
							{
								int nMinTestPageCount = 10;
								int nResolution = resolutionScanner.scanPage(
									document.getPage(nPageNumber));
								// Low resolution stays assumed until more than 10 pages have been
								// scanned without a single low-resolution page. Short documents
								// therefore always pass true to the OCR engine.
								if (resolutionScanner.lowResolutionCount == 0 &&
									resolutionScanner.scanCount > nMinTestPageCount)
								{
									lowResolution = false;
								}
								String resolutionLog = "Resolution of page "
										+ (nPageNumber + 1) + " is " + nResolution + " DPI.";
								if (nResolution > 275)
									log.info(resolutionLog);
								else
								if (nResolution > 0)
									log.error(resolutionLog + " Recommended is 300 DPI.");
								BufferedImage image = new PDFRenderer(document).renderImageWithDPI(
									nPageNumber, 300);
								// a page without an image also skips the progress update
								if (image == null)
									continue;
								File tempImageFile = File.createTempFile(
									"mt" + (nPageNumber + 1) + "_", ".png");
								context.debug("Writing image:" + tempImageFile.getAbsolutePath());
								try
								{
									ImageIO.write(image, "png", tempImageFile);
									images.add(tempImageFile.getAbsolutePath());
								}
								catch (Exception e) // disk or memory error
								{
									return resultBuilder.build("\nError when saving " +
										"images, check that disk is not full");
								}
							}
							if (progressListener != null)
							{
								// Maps pages onto the 10–30 band. With n = 20, page index 9 gives
								// (10 / 20 * 20) + 10 = 20. Skipped pages still advance the bar.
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
						if (progressListener instanceof ProgressBarListener)
							barObject = ((ProgressBarListener) progressListener).getBar();
						try
						{
							// send name, images, bar, scale, dotMat
							OCR = new NicomOCR(KeyLookup.lookup("sddfru_a_ddf"), images, barObject,
								options.scanScale, options.dotMatrixLevel, lowResolution, debugMode);
						}
						catch (NoSuchMethodError e)
						{
							e.printStackTrace();
							return resultBuilder.build("PDF+ could not be invoked.  "
								+ "Please check the installation");
						}
						if (progressListener != null)
							progressListener.setStatus("Running text recognition");

						// doOCR returns ArrayList of WordOCR objects or an empty array
						ArrayList<WordOCR> phrases = OCR.doOCR(ocrMinGap, ocrMaxGap);
						// Fewer than 10 recognized phrases is treated as no text.
						if (phrases == null || phrases.size() < 10)
							return resultBuilder.build("No text was found during text recognition");
						if (progressListener != null)
							progressListener.setStatus("Processing data");
						// This undoes the OCR scale for the parser: 0.5 becomes 2. An unset scale
						// of 0 is treated as 1.
						float scale = options.scanScale == 0.0f ? 1.0f :
							1.0f / options.scanScale;
						textParser = new StatementParser(sourceData, layoutMode,
							this, scale, options, log);

						// ---- process the phrases into lines and columns -----
						ArrayList<TextItem> retBufs;
						int ndx, ndxO = 0;
						ArrayList<String> stringBuffer;
						ArrayList<ArrayList<String>> buffers =
							new ArrayList<ArrayList<String>>();
						ArrayList<Integer> startMarkers = new ArrayList<Integer>();
						int marker = 0;

						// remember the line segments returned for each phrase
						// and the position after that phrase
						for (WordOCR phrase : phrases)
						{
							// process a phrase and return any multi-column line segments
							if ((retBufs = textParser.parseLines(
								textParser.new TextItem(phrase))).size() > 0)
							{
								stringBuffer = new ArrayList<String>();
								for (TextItem item : retBufs)
									stringBuffer.add(item.text);
								buffers.add(stringBuffer);
								// Records the position just after this phrase in the list as it
								// was before any insertions. The loop below adds the offset.
								startMarkers.add(phrases.indexOf(phrase) + 1);
							}
						}
						// insert the segments after their phrases, offset by
						// the entries inserted before them
						for (ArrayList<String> buffer : buffers)
						{
							// Each buffer goes in after its own phrase. Its position is shifted by
							// the entries already inserted ahead of it. For example, 2 segments
							// after the phrase at index 3 go in at 4; then 1 segment after the
							// phrase at index 7 goes in at 8 + 2 = 10.
							phrases.addAll(ndxO + startMarkers.get(marker++), (ArrayList) buffer);
							ndxO += buffer.size();
						}
						textParser.flush();
						// The parser is flushed before sparse pages are removed, so the last
						// pending line is counted.
						if ((ndx = textParser.removeSparsePages(-1, -1)) == 0)
							return resultBuilder.build("Document does not appear "
								+ "to be a bank statement");

						// --- main processing ---
						OcrProcessingRun runner = new OcrProcessingRun(this,
							progressListener, log, this.options, 
							patterns, ignoredPhrases, delimiter,
							layoutMode, allowRetry, OCR);
							
						retval = runner.run(request, textSettings,
							textParser, images.size(), ocrMaxGap, finalProgress);

						if (progressListener != null)
							progressListener.setProgress(80);
						
						ArrayList<TextItem> errors = null;
						// refine unless the first run returned status 1
						if (retval.length < 5 || retval[4] != 1)
						{
							if (progressListener != null)
								progressListener.setStatus("Refining values with PinPoint recognition");
							// A non-empty error list causes a full re-parse. The merged phrases
							// are sorted and then fed to a new parser and runner.
							if ((errors = runner.refine(phrases)) != null &&
									errors.size() > 0)
							{
								// merge back the new entries from phrase recognition
								Collections.sort(phrases);
								// re-initialize the parser
								textParser = new StatementParser(sourceData, layoutMode,
									this, scale, options, log);
								for (WordOCR phrase : phrases)
									textParser.parseLines(textParser.new TextItem(phrase));
								textParser.removeSparsePages(-1, -1);
								runner = new OcrProcessingRun(this,
									progressListener, log, this.options,
									patterns, ignoredPhrases, delimiter,
									layoutMode, allowRetry, OCR);
								retval = runner.run(request, textSettings,
									textParser, images.size(), refineMaxGap, finalProgress);
							}
						}
						if (progressListener != null)
							progressListener.setStatus("Final processing");
						if (progressListener != null)
							progressListener.setProgress(finalProgress); // 95%
						for (String fileName : images)
						{
							File tempFile = new File(fileName);
							// Temp images are removed only when the JVM exits, not here.
							tempFile.deleteOnExit();
						}
						OCR.closeOCR();
						OCR = null;
						// A positive first element means there are results, and the recorded
						// errors are passed on to finish.
						if (retval[0] > 0)
							retval = runner.finish(errors);
						return retval;
						
					}
					catch (OutOfMemoryError e)
					{
						// The OCR engine is closed before returning or rethrowing. Rethrown
						// exceptions reach the outer Throwable handler.
						if (OCR != null)
							OCR.closeOCR();
						log.warn("The conversion ran out of memory");
						log.info("Possible causes are that the pages are much bigger than typical size paper,\n " +
							"or that the scanned resolution is over 600 DPI.");
						return resultBuilder.build("");
					}
					catch (Exception e)
					{
						if (OCR != null)
							OCR.closeOCR();
						throw e;
					}
					// This is reached only when the OCR class could not be loaded, since the try
					// block always returns or throws.
					retval = resultBuilder.build(new StringBuilder(
						"PDF+ could not be started.  "
						+ "Please check the installation.").toString());
				}
				else
				{
					retval = resultBuilder.build("\nNo text was found in the PDF "
						+ "file" + (windowsOS ?
							".\nTo process scanned or encrypted PDF's please purchase "
							+ "the PDF+ AddOn" : ", it may be scanned or encrypted") +
					".\n");
				}
			}
			else
			{
				retval = resultBuilder.build("\nPDF Statment could not be interpreted.\n ");
			}
			return retval;
		}
		catch (Throwable e)
		{
			log.warn("Unknown termination error.");
			log.info(e.toString());
	        StackTraceElement[] exceptions = e.getStackTrace();

	        if (debugMode)
	        {
				for (StackTraceElement element : exceptions)
					context.debug(element.toString());
				e.printStackTrace();
	        }
	        log.info("  at " + exceptions[0].toString());
			log.info("     " + exceptions[1].toString());
			if (progressListener == null)
			{
				log.info("     " + exceptions[2].toString());
				log.info("     " + exceptions[3].toString());
			}
			log.info("Please report at support.example\n");
	        return resultBuilder.build("");
        }
		finally // close the PDF if it is still open
		{
			try
			{
				if (document != null)
					document.close();
			}
			catch (IOException e)
			{
				log.warn("Close error\n");
				log.trace(e.toString() + "\n");
				if (debugMode)
				{
					e.printStackTrace();
					for (StackTraceElement traceElem : e.getStackTrace())
						log.trace(traceElem.toString() + "\n");
				}
			}
			log.flush();
		}
	}
}
