package com.cybemex.tax;

import com.cybemex.statement.Cell;

import java.util.regex.Pattern;

/**
 * How a word of a checks line is read again: not at all (exclude), as letters, or as an amount.
 */
final class ColumnRule {
  Test exclude, letters, amount;

  /** A pattern that the lower-case text of a long enough word contains. */
  static final class Test {
    private final Pattern pattern;

    Test(Pattern pattern) {
      this.pattern = pattern;
    }

    boolean matches(Cell word, int minChars) {
      // Length is checked on text but the pattern runs on raw, and find() accepts a match anywhere
      // in it.
      return word.text.length() >= minChars && pattern.matcher(word.raw).find();
    }
  }
}
