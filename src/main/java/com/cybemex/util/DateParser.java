package com.cybemex.util;

import java.text.SimpleDateFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parse a date and return the result as a LocalDate.
 */
public final class DateParser {
  /**
   * SimpleDateFormat is not thread-safe if these are shared.
   */
  private static SimpleDateFormat  dateFormat1 = new SimpleDateFormat("MMM d, yy");
  private static SimpleDateFormat  dateFormat2 = new SimpleDateFormat("d-MMM-yy");
  private static SimpleDateFormat  dateFormat3 = new SimpleDateFormat("MM-dd-yy");
  private static SimpleDateFormat  dateFormat4 = new SimpleDateFormat("dd-MM-yy");
  private static SimpleDateFormat  dateFormat5 = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat  dateFormat6 = new SimpleDateFormat("MMM-d-yy");
  private static SimpleDateFormat  dateFormat7 = new SimpleDateFormat("MMMd-yy");
  
  private static DateTimeFormatter spacedDateFormat = DateTimeFormat.forPattern("MMM d, yy");
  private static DateTimeFormatter dashMonthFormat = DateTimeFormat.forPattern("d-MMM-yy");
  private static DateTimeFormatter compactDashMonthFormat = DateTimeFormat.forPattern("dMMM-yy");
  private static DateTimeFormatter compactMonthFormat = DateTimeFormat.forPattern("dMMMyy");
  private static DateTimeFormatter dashCompactMonthFormat = DateTimeFormat.forPattern("d-MMMyy");
  private static DateTimeFormatter usMonthFormat = DateTimeFormat.forPattern("MM-dd-yy");
  private static DateTimeFormatter dayMonthFormat = DateTimeFormat.forPattern("dd-MM-yy");
  private static DateTimeFormatter isoFormat = DateTimeFormat.forPattern("yyyy-MM-dd");  
  private static DateTimeFormatter dashedMonthFormat = DateTimeFormat.forPattern("MMM-d-yy");
  private static DateTimeFormatter compactMonthDashFormat = DateTimeFormat.forPattern("MMMd-yy");
   
  /**
   * Parse a date string, reading numeric dates in US order.
   * @param input A date, with numbers separated by “-“ or “.” or “/”.
   * @return The input string parsed as a date. Returns null on unrecognized format.
   */
  public static LocalDate parse(final String input) { return parseWithDateOrder(input, true); }
  
  /**
   * Parse a date string.
   * @param input A date, with numbers separated by “-“ or “.” or “/”.
   * @param usDates If true, read numeric dates as mm-dd-yy, else as dd-mm-yy
   * @return The input string parsed as a date. Returns null on unrecognized format.
   */
  public static LocalDate parseWithDateOrder(final String input, final boolean usDates) {
    if (input == null) { return null; }
    LocalDate output = null;
    // Double spaces are reduced once, so "Jan  5, 15" matches "MMM d, yy".
    String input1 = input.replaceAll("  ", " ");
    // Month-name formats are tried only when there are at least three letters, e.g. "Jan".
    if ((input1.length() - input1.replaceAll("[a-zA-Z]", "").length()) >= 3) {
      // Try date with alpha month name
      try { output = spacedDateFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
      catch (IllegalArgumentException e) {}
      if (output == null) {
        try { output = dashMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
      if (output == null) {
        try { output = compactDashMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
      if (output == null) {
        try { output = compactMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
      if (output == null) {
        try { output = dashCompactMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
      if (output == null) {
        try { output = dashedMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
      if (output == null) {
        try { output = compactMonthDashFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
   }
    
    // Slashes and dots between digits become dashes, so "3/4/15" and "3.4.15" both read as
    // "3-4-15".
    input1 = input1.replaceAll("(?<=\\d)[/\\.](?=\\d)", "-"); // Use dashes between numbers
    if (output == null) {
      // The day/month order is chosen here; a result is never checked against the other order.
      if (usDates) {
        try { output = usMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      } else {
        try { output = dayMonthFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
        catch (IllegalArgumentException e) {}
      }
    }
    if (output == null) {
      // ISO order is tried last for inputs like "2015-03-04".
      try { output = isoFormat.parseLocalDate(input1); } catch (UnsupportedOperationException e) {} 
      catch (IllegalArgumentException e) {}
    }

    return output;
  }
}
