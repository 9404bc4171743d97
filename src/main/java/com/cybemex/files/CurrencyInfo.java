package com.cybemex.files;

/**
 * One entry of the currency list: "CODE - Name" with the two flags the list gives it.
 */
final class CurrencyInfo {
  final String name;
  final String code;
  final boolean first;
  final boolean second;

  /**
   * The name needs at least three characters; a shorter one makes substring throw
   * StringIndexOutOfBoundsException.
   */
  CurrencyInfo(String name, boolean first, boolean second) {
    this.name = name;
    // The name begins with the three-letter code.
    this.code = name.substring(0, 3);
    this.first = first;
    this.second = second;
  }
}
