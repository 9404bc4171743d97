package com.cybemex.statement;

import com.cybemex.util.SimpleDate;

import java.util.regex.Pattern;

/**
 * Text in a date form: the date, or null when the numbers make no date, and the form.
 */
final class DateMatch {
  /**
   * Null when the text has a date form but the numbers make no date, as with "02/30/2021".
   */
  final SimpleDate date;
  final Pattern pattern;

  DateMatch(SimpleDate date, Pattern pattern) {
    this.date = date;
    this.pattern = pattern;
  }
}
