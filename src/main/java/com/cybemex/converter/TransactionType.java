/*
 * Holds a transaction keyword and its inflow, outflow and transfer flags; the keyword is what
 * QifWriter writes in the Action column.
 */
package com.cybemex.converter;

public final class TransactionType {
  public String keyword;
  public boolean inflow;
  public boolean outflow;
  public boolean transfer;
  
  public TransactionType(String keyword, String ofxAction, boolean inflow, boolean outflow, boolean usesShares, boolean hasCommission, boolean affectsCash, int cashSign, int shareSign, boolean transfer, int transferSign, String description) {
    // Only four of the constructor's twelve arguments are kept in fields.
    this.keyword = keyword;
    this.inflow = inflow;
    this.outflow = outflow;
    this.transfer = transfer;
  }
}
