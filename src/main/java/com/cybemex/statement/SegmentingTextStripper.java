/*
 * Filters the characters PDFBox reports for each page and cuts each written string into
 * TextSegment objects handed to a SegmentSink. processTextPosition drops tall, off-page and white
 * characters before the base stripper groups the rest into strings. writeString then cleans each
 * string of dot leaders, separator runs and overstruck spaces, splits it on delimiters and on
 * leftward jumps in x, and adds one segment per piece. startPage sets the per-page x limit,
 * writePageEnd advances the page index stamped on segments, and progress goes to the callback as
 * characters are counted.
 */
package com.cybemex.statement;

import com.cybemex.files.LoggedFileSource;
import com.cybemex.files.ProgressCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceRGBColor;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public final class SegmentingTextStripper extends PDFTextStripper {

	/**
	 * Zero-based index stamped on every segment; incremented in writePageEnd after each page.
	 */
	private int pageIndex = 0;

    /**
     * Running tallies kept by writeString: a string containing any digit counts toward
     * numericCount and numericChars, any other string toward textCount and textChars.
     */
    public int numericChars=0,numericCount=0,textCount=0,textChars=0;

    /**
     * writesSinceReport counts writeString calls; progress is reported only once it exceeds 50,
     * and then it is reset to zero.
     */
    private int progressStart, progressEnd, writesSinceReport;
    private ProgressCallback progressListener;
    /**
     * Text direction of the first chunk ever seen; it is assigned only while NaN, so it stays
     * fixed for the life of the stripper, across pages.
     */
    private float lastDirection = Float.NaN;
    /** x-position limit for the current page.  Derived from the
     * MediaBox width (or height for 90 rotated pages). */
    private float pageWidthLimit = Float.NaN;
    private SegmentSink sink;

    private LoggedFileSource log;
    /**
     * charsProcessed grows by each chunk's length and by the whole string's length on reporting
     * calls; totalChars is the denominator of the progress ratio.
     */
    private long charsProcessed,totalChars;

    /**
     * Registers colour operators so the graphics state tracks the stroking and non-stroking
     * colours that processTextPosition tests for white, then scales the base stripper's spacing
     * and average-character tolerances by tolerance, so a factor of 2 doubles both.
     */
    public SegmentingTextStripper(LoggedFileSource log, SegmentSink sink, float tolerance,long totalChars, ProgressCallback progressListener, int progressStart, int progressEnd)
            throws IOException {

        Pattern.compile("("+headingPattern+")");

        //colour operators to catch rogue white printed blanks
        addOperator(new SetStrokingDeviceCMYKColor());
        addOperator(new SetNonStrokingDeviceCMYKColor());
        addOperator(new SetNonStrokingDeviceRGBColor());
        addOperator(new SetStrokingDeviceRGBColor());
        addOperator(new SetStrokingColor());
        addOperator(new SetStrokingColorN());
        addOperator(new SetNonStrokingColor());
        addOperator(new SetNonStrokingColorN());
        addOperator(new SetNonStrokingDeviceGrayColor());
        addOperator(new SetStrokingDeviceGrayColor());
        addOperator(new SetNonStrokingColor());
        addOperator(new SetStrokingColor());


        super.setSpacingTolerance(super.getSpacingTolerance()*tolerance);
        super.setAverageCharTolerance(super.getAverageCharTolerance()*tolerance);
        this.sink = sink;
        this.log = log;
        this.progressListener = progressListener;
        this.totalChars = totalChars;
        this.progressEnd = progressEnd;
        this.progressStart = 1;
    }

    /** Characters taller than this are skipped as images rather than text */
    private static final float MAX_CHAR_HEIGHT = 100f;

    /** Drops oversized, off-page and all-white characters before stripping */
    @Override
    protected final void processTextPosition(TextPosition text) {
        // Without a sink every character is dropped. The x test below groups as (limit known and x
        // beyond it) or x negative, so a negative x is dropped even when no limit is set; on a
        // page 612 wide, x 615 and x -1 are both dropped.
        if (sink == null)
            return;

        // filter huge characters for all pages
        if (text.getHeight() > MAX_CHAR_HEIGHT)
            return;

        // filter characters that fall outside the mediabox for this page.
        if (!Float.isNaN(pageWidthLimit)
                && text.getX() > pageWidthLimit
                || text.getX() < 0f)
            return;

        // Only the component arrays decide whiteness below; the colour objects and spaces read
        // next are not used further.
        float strokeVals[] = getGraphicsState().getStrokingColor().getComponents();
        float nonstrokeVals[] = getGraphicsState().getNonStrokingColor().getComponents();

        PDColor strokingColour = getGraphicsState().getStrokingColor();
        PDColor fillingColour = getGraphicsState().getNonStrokingColor();
        PDColorSpace strokingColourSpace = getGraphicsState().getStrokingColorSpace();
        PDColorSpace fillingColourSpace = getGraphicsState().getNonStrokingColorSpace();
        if (strokingColour != null && fillingColour != null && strokingColourSpace != null && fillingColourSpace != null) {
            // colours are read here but not classified further
        }

        // Exactly three components all equal to 1 in both colours, as in RGB white, drops the
        // character; grey or CMYK colours have a different component count and pass through.
        if (strokeVals.length==3 && strokeVals[0]==1 && strokeVals[1]==1 && strokeVals[2]==1  && nonstrokeVals.length==3 && nonstrokeVals[0]==1 && nonstrokeVals[1]==1 && nonstrokeVals[2]==1 ) {
            return; //white text
        }

        // Surviving characters go to the base stripper, which assembles them into the strings
        // passed to writeString.
        super.processTextPosition(text);
    }


    /**
     * A string must contain at least one word character or one of & $ # / - to be kept.
     */
    private static String textPattern = ".*[\\w&$#/\\-]+.*";
    private static String separatorClass = "[\\-*\\s]";
    /**
     * Five or more dashes, stars or whitespace characters, used to find headings padded with
     * separators.
     */
    private static String separatorRun =  (separatorClass+"{5,}");
    /**
     * A heading is a capital, at least four letters, spaces or / & , characters, and a closing
     * letter, such as "Balance Due".
     */
    private static String headingPattern = "[A-Z][A-Za-z\\s\\/\\&\\,]{4,}[A-Za-z]";
    /**
     * Receives a line of text and its positions from the base stripper, keeps the positions
     * aligned with the characters index for index, and emits segments. Strings with a high Y,
     * symbols only or separators only emit nothing.
     */
    protected final void writeString(String text, List textPositions) {
        writesSinceReport++;
        // With start 1, end 51, totalChars 10000 and charsProcessed 400, the ratio is min(4000,
        // 10000)/10000 = 0.4, giving 1 + 50*0.4 = 21; scaling by ten and capping at totalChars
        // keeps the ratio at most 1.
        if (progressListener!=null && writesSinceReport>50) {
            charsProcessed+=text.length();
            int progressPartial = progressEnd - progressStart;
            double ratioProcessed = Math.min(charsProcessed*10.0,totalChars)/totalChars;
            progressListener.setProgress(progressStart+(int)(progressPartial*ratioProcessed));
            writesSinceReport=0;
        }
        if (text.matches(".*[0-9].*")) {
            numericCount++;
            numericChars+=text.length();
        } else {
            textCount++;
            textChars+=text.length();
        }
        // Padding with copies of the last position gives each character index a position, which
        // the substring and sublist steps below rely on.
        if (text.length()>textPositions.size()) { //for some reason not all characters get textPositions
            for (int i=textPositions.size();i<text.length();i++) { //so if this occurs 'pad' them out
                textPositions.add(textPositions.get(textPositions.size()-1)); //using the last tp
            }
        }

        // Marking comes before the return below, so a string whose first Y exceeds 1008 is both
        // reported to the sink and dropped, while one between 990 and 1008 is only dropped.
        if (((TextPosition)textPositions.get(0)).getY()>1008){
            sink.markOffPageText();
        }

        if (((TextPosition)textPositions.get(0)).getY()>990) {
            return;
        }


        if (text.endsWith("\r")) text = text.substring(0,text.length()-1);


        if (!text.matches(textPattern)) //special cases of symbols
            return;


        // Lines made only of three or more dashes, stars or whitespace.
        if (text.matches("^"+separatorClass+"{3,}$")) //lines of ****, ---- or blanks
            return;


        // drop dot leaders lying 2 to 4 space widths below the letters
        if (text.contains(".....")) {
            // minY is the smallest Y of any letter, digit or underscore; with none it stays at
            // Float.MAX_VALUE and every dot is kept.
            float minY = Float.MAX_VALUE;

            for (Object textPositionObj : textPositions) {
                TextPosition textPosition = (TextPosition)textPositionObj;
                if (textPosition.getUnicode().matches("[\\d\\w]")) {
                    minY = Math.min(textPosition.getY(),minY);
                }
            }

            String collapsedText = "";
            List<TextPosition> collapsedTextPositions = new ArrayList<TextPosition>();
            for (Object textPositionObj : textPositions) {
                TextPosition textPosition = (TextPosition)textPositionObj;
                // A dot is removed only when its Y lies 2 to 4 space widths beyond minY: with minY
                // 100 and space width 3, dots at Y 106 to 112 go and dots at Y 100 stay.
                if (!textPosition.getUnicode().equals(".") || (textPosition.getY() < minY + textPosition.getWidthOfSpace()*2 || textPosition.getY() > minY + textPosition.getWidthOfSpace()*4)) {
                    collapsedText+=textPosition.getUnicode();
                    collapsedTextPositions.add(textPosition);
                }
            }
            log.logLine("**Replacing '"+text+"' with '"+collapsedText+"'");
            text = collapsedText;
            textPositions = collapsedTextPositions;
        }


        // A heading led or followed by five or more separators is cut out with its positions, so
        // "-----Balance Due" becomes "Balance Due" using positions from index 5.
        if (text.matches("^"+separatorRun+headingPattern+".*") || text.matches(".*"+headingPattern+separatorRun+"$")) {
            String heading = text.replaceAll("^"+separatorRun,"").replaceAll(separatorRun+"$","").trim();
            int pos = text.indexOf(heading);
            text = heading;
            textPositions = textPositions.subList(pos,pos+heading.length());
        }
        // Six or more leading dots before one word or number, as in "......12.50", leave "12.50"
        // with positions from index 6.
        if (text.matches("(\\.){6,}(\\w+[\\.,]?\\w+)")) {
            String numeric = text.replaceFirst("(\\.){6,}","");
            int pos = text.indexOf(numeric);
            text = numeric;
            textPositions = textPositions.subList(pos,pos+numeric.length());
        }




        TextPosition prevTextPosition = null;
        TextPosition prevTextPosition2 = null;
        boolean anyDupes = false;
        List<Boolean> removedPosition = new ArrayList<Boolean>(textPositions.size());
        // One flag per position plus a spare slot; flagged positions are removed below. Flags are
        // only ever set on spaces.
        boolean[] overStrikePresent = new boolean[textPositions.size()+1];
        int i=0;

        // Runs only for strings holding a space or underscore. A space within 0.6 of the
        // neighbouring character's x is flagged, so a space at x 10.0 followed by B at 10.3 is
        // dropped; the flag on the previous slot is cleared when a non-space lies more than 12
        // from the last non-space before it.
        if (text.contains(" ") || text.contains("_")) {
            for (Object textPositionObj : textPositions) {
                TextPosition textPosition = (TextPosition)textPositionObj;
                if (prevTextPosition!=null) {
                    overStrikePresent[i] = false;
                    boolean isSpace = textPosition.getUnicode().equals(" ");
                    if (prevTextPosition.getUnicode().equals(" ") && Math.abs(prevTextPosition.getX()-textPosition.getX())<0.6) {
                        overStrikePresent[i-1] = true;
                    }
                    if (isSpace && Math.abs(prevTextPosition.getX()-textPosition.getX())<0.6)
                        overStrikePresent[i] = true;
                    if (!isSpace && prevTextPosition2!=null && Math.abs(prevTextPosition2.getX()-textPosition.getX())>12) {
                        //only overstrikespace in the same 'word'
                        overStrikePresent[i-1] = false;
                    }
                    if (!isSpace)
                        prevTextPosition2=textPosition;
                }
                prevTextPosition = textPosition;
                i++;
            }

            for (boolean overStrike : overStrikePresent) {
                if (overStrike) {
                    anyDupes = true;
                    break;
                }
            }
            if (anyDupes) {
                // drop overstruck characters and rebuild the text
                text = "";
                int count = 0;
                removedPosition.add(new Boolean(false));
                // Removing through the iterator keeps textPositions in step with the rebuilt text.
                for (Iterator iter = textPositions.iterator();iter.hasNext();) {
                    TextPosition textPosition = (TextPosition)iter.next();
                    if (!overStrikePresent[count++]) {
                        text+=textPosition.getUnicode();
                    } else {
                        iter.remove();
                    }
                }
            }
        }
        // Padding again keeps every character backed by a position before the split.
        if (text.length()>textPositions.size()) { //for some reason not all characters get textPositions after collapsing?
            for (int i2=textPositions.size();i2<text.length();i2++) { //so if this occurs 'pad' them out
                textPositions.add(textPositions.get(textPositions.size()-1)); //using the last tp
            }
        }

        // Splits on a dot with no digit on either side, so "12.50" stays whole, or on a space,
        // middle dot, bullet, tab, pipe or no-break space. Each delimiter is one character, so
        // offSet adds one per chunk, including empty chunks from adjacent delimiters.
        String[] tabChunks = text.split("(?<!\\d)\\.(?!\\d)|[ ·•\\t\\|\u00a0]");
        int offSet = 0;
        for (String chunk : tabChunks) {
            int i2 = 0;
            if (chunk.length()>0) {
                charsProcessed+=chunk.length();

                // offSet maps the chunk back to its positions; the copy lets the split below take
                // fresh sublists.
                List<TextPosition> subList = textPositions.subList(offSet, offSet + chunk.length());
                List<TextPosition> subList2 = new ArrayList<TextPosition>(subList);

                float left = 0f;
                //split multi segments
                for (int j=0;j<chunk.length();j++) {
                    // left is the first character's x; the first later character with a smaller x
                    // starts a second segment, so a chunk splits at most once.
                    if (j==0) {
                        left = subList2.get(j).getX();
                        if (Float.isNaN(lastDirection))
                            lastDirection = subList2.get(j).getDir();
                        else if (subList2.get(j).getDir() != lastDirection) {
                            // A direction other than lastDirection ends the whole call, dropping
                            // this chunk and every later chunk of the string.
                            return;
                        }
                    } else if (subList2.get(j).getX() < left) {
                        String textLeft = chunk.substring(0,j);
                        List<TextPosition> tpLeft = new ArrayList<TextPosition>(subList2.subList(0,j));
                        sink.addSegment(new TextSegment(sink,textLeft,tpLeft,pageIndex));
                        chunk = chunk.substring(j);
                        subList2 = new ArrayList<TextPosition>(subList2.subList(j,subList2.size()));
                        i2=j;
                        break;
                    }
                }
                sink.addSegment(new TextSegment(sink,chunk,subList2,pageIndex));
            }
            // i2 restores the length a split cut off: "12AB" split at 2 advances offSet by 2+2+1 =
            // 5, the same as the unsplit chunk would.
            offSet+=i2+chunk.length()+1;
        }
    }


    @Override
    public final void writePageEnd() throws IOException {
        super.writePageEnd();
        // Incremented after the base page-end handling, so every segment from a page carries that
        // page's zero-based index.
        pageIndex++;

    }

    @Override
    public final void startPage(PDPage page) throws IOException {
        // Cleared first so a page without a MediaBox does not inherit the previous page's limit.
        pageWidthLimit = Float.NaN;
        PDRectangle mbox = page.getMediaBox();
        if (mbox != null) {
            Integer rot = page.getRotation();
            // A 90 or 270-degree rotation swaps to the height. Other rotations use the width.
            boolean rotated = (rot != null && rot.intValue() % 180 == 90);
            pageWidthLimit = rotated ? mbox.getHeight() : mbox.getWidth();
        }
        // The limit is set before the base class starts the page, so it applies to this page's
        // characters.
        super.startPage(page);
    }
}
