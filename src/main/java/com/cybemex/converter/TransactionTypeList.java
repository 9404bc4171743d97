/*
 * Fills a fixed table of investment transaction types in the order that TransactionTypes searches.
 * Each entry gives the keyword, an action name or null, flags for inflow, outflow, share use,
 * commission and cash effect, cash and share signs, a transfer flag with its sign, and a
 * description. Signs are -1, 0 or 1, showing whether cash or shares go down, stay the same or go
 * up.
 */
package com.cybemex.converter;

import java.util.ArrayList;

final class TransactionTypeList extends ArrayList<TransactionType> {
  TransactionTypeList() {
    // Buy takes cash (cash sign -1) and adds shares (share sign 1); Sell does the opposite.
    add(new TransactionType("Buy", "BUY", true, true, true, true, true, -1, 1, false, 0, "Buy"));
    add(new TransactionType("Sell", "SELL", true, true, true, true, true, 1, -1, false, 0, "Sell"));
    // Income entries such as dividends and capital gains add cash and leave shares unchanged.
    add(new TransactionType("Div", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Dividend"));
    add(new TransactionType("CGShort", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Short Term Capital Gain"));
    add(new TransactionType("CGMid", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Mid Term Capital Gain"));
    add(new TransactionType("CGLong", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Long Term Capital Gain"));
    add(new TransactionType("IntInc", null, true, false, false, true, true, 1, 0, false, 0, "Interest Income"));
    // Reinvest entries add shares without touching cash and have no commission.
    add(new TransactionType("ReinvDiv", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Dividend"));
    add(new TransactionType("ReinvSh", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Short Term Capital Gain"));
    add(new TransactionType("ReinvMd", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Mid Term Capital Gain"));
    add(new TransactionType("ReinvLg", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Long Term Capital Gain"));
    // Unlike the other reinvest entries, ReinvInt adds cash rather than shares and has no action
    // name.
    add(new TransactionType("ReinvInt", null, true, false, true, false, false, 1, 0, false, 0, "Reinvest Interest"));
    // Share transfers are marked as transfers but not inflow; the transfer sign follows the
    // direction of the shares.
    add(new TransactionType("ShrsIn", "TRANSFER", false, true, true, false, false, 0, 1, true, 1, "Transfer Shares In"));
    add(new TransactionType("ShrsOut", "TRANSFER", false, true, true, false, false, 0, -1, true, -1, "Transfer Shares Out"));
    // Cash transfers, Cash and Contrib move only cash, with the transfer sign matching the cash
    // sign.
    add(new TransactionType("XIn", null, true, false, false, false, true, 1, 0, true, 1, "Transfer Cash In"));
    add(new TransactionType("XOut", null, true, false, false, false, true, -1, 0, true, -1, "Transfer Cash out"));
    add(new TransactionType("Cash", null, true, false, false, false, true, 1, 0, true, 1, "Cash"));
    add(new TransactionType("Contrib", null, true, false, false, true, true, 1, 0, true, 1, "Contribution"));
    add(new TransactionType("MiscExp", null, true, false, false, true, true, -1, 0, false, 0, "Misc Expense"));
    add(new TransactionType("MiscInc", null, true, false, false, true, true, 1, 0, false, 0, "Misc Income"));
    add(new TransactionType("MargInt", "MARGININTEREST", true, false, false, true, true, -1, 0, false, 0, "Margin Interest"));
    add(new TransactionType("RtrnCap", "RETOFCAP", true, true, false, true, true, 1, 0, false, 0, "Return of Capital"));
    add(new TransactionType("ShtSell", "SELL", true, true, true, true, true, 1, -1, false, 0, "Short Sell"));
    add(new TransactionType("Exercise", "CLOSUREOPT", true, true, true, true, true, -1, 1, false, 0, "Option Exerise"));
    // Option expiry changes neither cash nor shares.
    add(new TransactionType("Expire", "CLOSUREOPT", false, true, false, false, false, 0, 0, false, 0, "Option Expire"));
    add(new TransactionType("StkSplit", "SPLIT", false, true, true, false, false, 0, 1, false, 0, "Stock Split"));
    add(new TransactionType("Grant", null, false, true, true, false, false, 0, 0, false, 0, "Option Grant"));
    add(new TransactionType("Vest", null, false, true, true, false, false, 0, 0, false, 0, "Option Vest"));
    // Reminder has every flag false and every sign 0.
    add(new TransactionType("Reminder", null, false, false, false, false, false, 0, 0, false, 0, "Reminder"));
    // Adjusting a share balance only adds shares.
    add(new TransactionType("AdjShBal", null, false, true, true, false, false, 0, 1, false, 0, "Adjust Share Balance"));
  }
}
