/*
 * Stand-in for a word recognised by the PDF+ add-on's native OCR engine (see NicomOCR).
 */
package com.cybemex.nicomsoft;

public class WordOCR implements Comparable<WordOCR> {
  public String str = "";
  public int linenum, pagenum, quality;
  public float fontsize;
  /** The word is in the engine's dictionary. */
  public boolean dict;
  /** Box on the page, in points from the top left corner. */
  public float left, top, right, bottom;

  /** Inserts text the given number of characters before the end. */
  public String insertchar(int fromEnd, String text) {
    str = str.substring(0, str.length() - fromEnd) + text + str.substring(str.length() - fromEnd);
    return str;
  }

  public String join(WordOCR next, String separator) {
    str = str + separator + next.str;
    right = next.right;
    return str;
  }

  /** Reading order: page, line, then left to right. */
  public int compareTo(WordOCR other) {
    if (pagenum != other.pagenum) return pagenum - other.pagenum;
    if (linenum != other.linenum) return linenum - other.linenum;
    return Float.compare(left, other.left);
  }
}
