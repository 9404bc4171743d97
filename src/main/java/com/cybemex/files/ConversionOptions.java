package com.cybemex.files;

import com.cybemex.util.SettingsStore;
import com.cybemex.util.SimpleDate;

/**
 * Options of one PDF statement conversion, as the statement engine reads them. Each option has
 * one field; the window sets the same fields.
 */
public final class ConversionOptions implements Cloneable {
  public String accountType = "Bank";
  /** Read numeric dates month first (US order); the window's read-US-dates setting. */
  public boolean readUsDates = true;
  /** Payee words to strip, one regular expression each. */
  public String[] patternStrings = {"(?!)", "(?!)", "(?!)", "(?!)", "(?!)", "(?!)", "(?!)", "(?!)", "(?!)", "(?!)"};
  /** Zero-based page range; -1 means all pages. */
  public int firstPage = -1, lastPage = -1;
  /** Page width in inches; 5 or less means the width of the PDF page. */
  public float pageWidth;
  public int fontMode;
  /** The PDF+ add-on (text recognition) may be used; only a licence allows it. */
  public boolean pdfPlus;
  public int yearOverride;
  public String startPattern, stopPattern;
  public boolean singleColumnCurrency;
  /** Skip the text pass and recognize the page images. */
  public boolean forceOcr;
  /** Text spacing factor; 0 tries 1.0 to 3.0. */
  public Float spacing = 0f;
  public Float ocrScale = 0f;
  /** 0 statement, 1 table or tax form, 2 and above not read. */
  public int format;
  /**
   * Each "(?!)" is an empty negative lookahead, which fails at every position, so a pattern left
   * at this default matches no text, like the unset patternStrings slots.
   */
  public String creditRegex = "(?!)", debitRegexA = "(?!)", debitRegexB = "(?!)", transRegex = "(?!)",
      balanceRegex = "(?!)", checksRegex = "(?!)", positionsRegex = "(?!)";
  public int textMode;
  public boolean skipBalance;
  /** Transactions dated after this are not written (licence expiry plus 30 days); null: no limit. */
  public SimpleDate lastDate;
  /** Set by the developer's test-file names only; the engine does not read them. */
  public boolean nosePdates, requireAlphas = true, debug;
  public int blurRadius;

  public ConversionOptions() {
  }

  public ConversionOptions(boolean debug) {
    this.debug = debug;
  }
  /** Offer languages in the preview; only handed to it. */
  public boolean languages;

  /**
   * A copy whose patternStrings can be edited without changing this object. Every other field is
   * copied as clone copies it, so both objects share the same lastDate.
   */
  public ConversionOptions copy() {
    try {
      ConversionOptions copy = (ConversionOptions) clone();
      copy.patternStrings = patternStrings.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      // Not reached, since the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Stores the options the user chooses, under their lower-case names.
   */
  public void saveTo(SettingsStore settings) {
    // Only these four options are stored. loadFrom reads readUsDates under its own key, but it is
    // not written here.
    settings.putBoolean("forceocr", forceOcr);
    settings.putBoolean("singlecolumncurrency", singleColumnCurrency);
    settings.putInt("firstpage", firstPage);
    settings.putInt("lastpage", lastPage);
  }

  /**
   * Reads the options saveTo stored, and the read date order that the window's settings store.
   */
  public void loadFrom(SettingsStore settings) {
    // Each read falls back to the current field value, so a key that was never stored keeps the
    // default or the value set before.
    readUsDates = settings.getBoolean("readusdates", readUsDates);
    forceOcr = settings.getBoolean("forceocr", forceOcr);
    singleColumnCurrency = settings.getBoolean("singlecolumncurrency", singleColumnCurrency);
    firstPage = settings.getInt("firstpage", firstPage);
    lastPage = settings.getInt("lastpage", lastPage);
  }
}
