package com.cybemex.tax;

import com.cybemex.statement.Column;

import java.util.Comparator;

/**
 * Orders of form columns.
 */
final class Columns {
  /** Columns with more rows first, then left to right. */
  static final Comparator<Column> BY_POPULARITY = (a, b) -> a.count() != b.count() ? b.count() - a.count() : a.compareTo(b);
}
