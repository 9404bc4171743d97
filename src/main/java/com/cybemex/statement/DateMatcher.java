package com.cybemex.statement;

import com.cybemex.files.ConversionOptions;
import com.cybemex.util.DateParser;
import com.cybemex.util.SimpleDate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

/**
 * Reads dates from cell text. Dates without a year take the statement's year, which is known
 * once the whole statement has been read.
 */
final class DateMatcher {
  /** A leap year before the years that are counted, for dates read before the year is known. */
  static final int UNKNOWN_YEAR = 1972;
  /**
   * A four-digit year from 1900 to 2099 that stands as a whole word.
   */
  static Pattern yearPattern = Pattern.compile("\\b(19|20)\\d\\d\\b");
  static Pattern rangePattern = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{2,4} ?[-:] ?\\d{1,2}/\\d{1,2}/\\d{2,4}");
  static Pattern datePattern = DatePatterns.numericDate;
  private static Pattern number = Pattern.compile("\\d+");
  private static Pattern monthName = Pattern.compile(DatePatterns.month, Pattern.CASE_INSENSITIVE);
  private static String[] months = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

  /** Year of dates without one. */
  int year = UNKNOWN_YEAR;
  /** The statement runs over New Year: dates before July without a year are in the next year. */
  boolean splitsYear;

  DateMatcher(ConversionOptions options) {
    // The override is used only strictly between 1960 and 2050.
    if (options.yearOverride > 1960 && options.yearOverride < 2050) {
      year = options.yearOverride;
    }
  }

  /**
   * @param text       whole text of a cell
   * @param monthFirst read numeric dates month first
   * @return the match, or null when the text is not in a date form
   */
  DateMatch match(String text, boolean monthFirst) {
    String t = text.trim();
    if (DatePatterns.numericDate.matcher(t).matches()) {
      LocalDate date = DateParser.parseWithDateOrder(t, monthFirst);
      return new DateMatch(date == null ? null : new SimpleDate(date), DatePatterns.numericDate);
    }
    if (DatePatterns.shortDate.matcher(t).matches()) {
      String[] parts = t.split("[/-]");
      // Month first reads "03/04" as March 4; otherwise it is April 3.
      int first = RecordReader.parseInteger(parts[0]), second = RecordReader.parseInteger(parts[1]);
      return new DateMatch(monthFirst ? dateOf(first, second, -1) : dateOf(second, first, -1), DatePatterns.shortDate);
    }
    if (DatePatterns.textDate.matcher(t).matches()) {
      Matcher name = monthName.matcher(t);
      // This always finds a name because textDate has matched, and every name starts with one of
      // the three-letter keys, so the loop ends.
      name.find();
      int month = 1;
      while (!name.group().toLowerCase().startsWith(months[month - 1])) {
        month++;
      }
      // the day is the first number; a second number is the year
      Matcher digits = number.matcher(t);
      digits.find();
      int day = RecordReader.parseInteger(digits.group());
      int yearNumber = digits.find() ? RecordReader.parseInteger(digits.group()) : -1;
      if (yearNumber >= 0 && yearNumber < 100) {
        // Two-digit years under 60 are 2000s: "59" gives 2059 and "60" gives 1960. "Mar 12 '21"
        // gives March 12, 2021.
        yearNumber += yearNumber < 60 ? 2000 : 1900;
      }
      return new DateMatch(dateOf(month, day, yearNumber), DatePatterns.textDate);
    }
    return null;
  }

  private SimpleDate dateOf(int month, int day, int yearNumber) {
    if (yearNumber < 0) {
      // With the year 2020 and a split year, a January date without a year goes to 2021 and a
      // December date to 2020.
      yearNumber = splitsYear && month < 7 ? year + 1 : year;
    }
    try {
      return new SimpleDate(new LocalDate(yearNumber, month, day));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
