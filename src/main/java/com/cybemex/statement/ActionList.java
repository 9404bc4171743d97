package com.cybemex.statement;

import java.util.ArrayList;

// ActionList holds the list of investment actions
//
public final class ActionList extends ArrayList {
//--------------------------------------------------------------------------------------------------------

  public ActionList() {
      // Entry zero is a placeholder with no output name, no flags and zero signs. The Action
      // constructor keeps name, output name, the cash, shares, price and category flags, the
      // detrimental sign and the label. The receive and transfer flags, the beneficial sign and
      // the balance are dropped.
      add(new Action("None", null, false, false, false, false, false, 0, 0, false, 0, "None"));
    //
    // Buy turns into BUY
      add(new Action("Buy", "BUY", true, true, true, true, true, -1, 1, false, 1, "Buy"));

    // Sell turns into SELL
      add(new Action("Sell", "SELL", true, true, true, true, true, 1, -1, false, -1, "Sell"));

    // DIVIDEND is mapped into INCOME
      add(new Action("Div", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Dividend"));

    // CGShort, CGMid, CGLong turn into INCOME
      add(new Action("CGShort", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Short Term Capital Gain"));
      // Short, mid and long gains differ only in name and label. The shares flag is set, the price
      // flag is not, and the detrimental sign is zero, so no share count changes.
      add(new Action("CGMid", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Mid Term Capital Gain"));
      add(new Action("CGLong", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Long Term Capital Gain"));

    // INTINC turns into INCOME
      add(new Action("IntInc", "INCOME", true, false, false, true, true, 1, 0, false, -1, "Interest Income"));

    // reinvested dividends and capital gains turn into REINVEST
      add(new Action("ReinvDiv", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Dividend"));
      // Reinvest rows carry shares and price but no category. A detrimental sign of 1 marks shares
      // added, as with Buy.
      add(new Action("ReinvSh", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Short Term Capital Gain"));
      add(new Action("ReinvMd", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Mid Term Capital Gain"));
      add(new Action("ReinvLg", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Long Term Capital Gain"));
      // ReinvInt has no output name and no shares flag, unlike the other reinvest rows, and its
      // detrimental sign is zero.
      add(new Action("ReinvInt", null, true, false, true, false, false, 1, 0, false, 0, "Reinvest Interest"));


    // SHRSIN and SHRSOUT are shown as TRANSFERs
      add(new Action("ShrsIn", "TRANSFER", false, true, true, false, false, 0, 1, true, 1, "Transfer Shares In"));
      // Share transfers are the only share-moving rows with the transfer flag set. In and out
      // differ only in the signs, 1 against -1.
      add(new Action("ShrsOut", "TRANSFER", false, true, true, false, false, 0, -1, true, -1, "Transfer Shares Out"));

    // cash transfers
      add(new Action("XIn", null, true, false, false, false, true, 1, 0, true, 1, "Transfer Cash In"));
      // Cash rows never use shares, price or category, so their detrimental sign stays zero.
      add(new Action("XOut", null, true, false, false, false, true, -1, 0, true, -1, "Transfer Cash out"));
      add(new Action("Cash", null, true, false, false, false, true, 1, 0, true, 1, "Cash"));

    // CONTRIB, DEPOSIT and Online Payment
      add(new Action("Contrib", null, true, false, false, true, true, 1, 0, true, 1, "Contribution"));
      // Deposit and Contribution are identical apart from name and label.
      add(new Action("Deposit", null, true, false, false, true, true, 1, 0, true, 1, "Deposit"));
      // Online Payment is the cash-side row whose beneficial and balance signs are -1.
      add(new Action("OnlPmt", null, true, false, false, true, true, -1, 0, true, -1, "Online Payment"));

    // MiscExp turns into INVEXPENSE
      add(new Action("MiscExp", "INVEXPENSE", true, false, false, true, true, -1, 0, false, -1, "Misc Expense"));
      // MiscInc has no output name, unlike MiscExp just above.
      add(new Action("MiscInc", null, true, false, false, true, true, 1, 0, false, 1, "Misc Income"));

    // MARGIN INTEREST turns into MARGININTEREST
      add(new Action("MargInt", "MARGININTEREST", true, false, false, true, true, -1, 0, false, -1, "Margin Interest"));
      
    // RETURN OF CAPITAL turns into RETOFCAP
      add(new Action("RtrnCap", "RETOFCAP", true, true, false, true, true, 1, 0, false, 1, "Return of Capital"));

    // Short Sell turns into SELL
      add(new Action("ShtSell", "SELL", true, true, true, true, true, 1, -1, false, -1, "Short Sell"));

    // Cover Short Sell turns into BUY
      add(new Action("CvrShrt", "BUY", true, true, true, true, true, -1, 1, false, 1, "Cover Short Sell"));

    // EXERCISE turns into CLOSUREOPT
      add(new Action("Exercise", "CLOSUREOPT", true, true, true, true, true, 1, 0, false, 1, "Option Exerise"));

    // EXPIRE is mapped to a CLOSUREOPT
      add(new Action("Expire", "CLOSUREOPT", false, true, false, false, false, 0, 0, false, 0, "Option Expire"));

    // STKSPLIT turns into SPLIT
      add(new Action("StkSplit", "SPLIT", false, true, true, false, false, 0, 0, false, 0, "Stock Split"));

    // GRANT and VEST
      add(new Action("Grant", null, false, true, true, false, false, 0, 0, false, 0, "Option Grant"));
      // Grant, Vest and Expire touch shares but have a detrimental sign of zero, so the stored
      // sign does not change share counts for them.
      add(new Action("Vest", null, false, true, true, false, false, 0, 0, false, 0, "Option Vest"));

    // REMINDER
      add(new Action("Reminder", null, false, false, false, false, false, 0, 0, false, 0, "Reminder"));
  
    // ADJSHBAL
      add(new Action("AdjShBal", null, false, true, true, false, false, 0, 1, false, 0, "Adjust Share Balance"));
  }

//-------------------------
} // end of class
