package com.cybemex.tax;

import com.cybemex.statement.StatementParser;

/**
 * Lines that start and end the transactions of a statement, as regular expressions of lower-case text.
 */
final class SectionMarkers {
  /**
   * Taken from the parser's own patterns, so both always match the lines the parser matches.
   */
  static final String START = StatementParser.activityHeaderPattern.pattern();
  static final String END = StatementParser.endTotalsPattern.pattern();
}
