/*
 * Looks up a transaction type by keyword, ignoring case, with a trailing "X" allowed.
 */
package com.cybemex.converter;

import java.util.List;

public final class TransactionTypes {
  private static List<TransactionType> types = new TransactionTypeList();
  
  public static TransactionType findType(String keyword) { TransactionType result = null;
    // Keywords shorter than 3 characters, the length of "Buy", "Div" and "XIn", return null.
    if (keyword.length() < 3) {
      return null;
    }
    // "BuyX" is treated as "Buy"; a keyword with no match returns null.
    if (keyword.endsWith("X")) {
      keyword = keyword.substring(0, keyword.length() - 1);
    }
    
    for (TransactionType type : types) {
      if (type.keyword.compareToIgnoreCase(keyword) == 0) {
        result = type;
        break;
      }
    }
    
    return result;
  }
}
