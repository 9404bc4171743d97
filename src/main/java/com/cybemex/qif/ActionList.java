/*
 * Builds the fixed table of investment actions that ActionLookup searches by name. Each row gives
 * an ActionType its action name, OFX name or null, flags, the sign of its cash and share change,
 * transfer details and a readable description. The constructor fills the list once, and row order
 * does not affect lookups because all thirty names differ even when case is ignored.
 */
package com.cybemex.qif;

import java.util.ArrayList;

final class ActionList extends ArrayList {

	/**
	 * Arguments follow the ActionType constructor order. The two ints after the five flags are the
	 * cash direction and then the share direction, so Buy's -1 and 1 mean cash goes out and shares
	 * come in.
	 */
	ActionList() {
		add(new ActionType("Buy", "BUY", true, true, true, true, true, -1, 1, false, 0, "Buy"));
		add(new ActionType("Sell", "SELL", true, true, true, true, true, 1, -1, false, 0, "Sell"));
		add(new ActionType("Div", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Dividend"));
		add(new ActionType("CGShort", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Short Term Capital Gain"));
		add(new ActionType("CGMid", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Mid Term Capital Gain"));
		add(new ActionType("CGLong", "INCOME", true, true, false, true, true, 1, 0, false, 0, "Long Term Capital Gain"));
		// A null OFX name, as here and on several later rows, means the action has no OFX name, so
		// code that reads ofxName has to allow null.
		add(new ActionType("IntInc", null, true, false, false, true, true, 1, 0, false, 0, "Interest Income"));
		// Reinvest rows move shares in (+1) but leave the cash direction at 0.
		add(new ActionType("ReinvDiv", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Dividend"));
		add(new ActionType("ReinvSh", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Short Term Capital Gain"));
		add(new ActionType("ReinvMd", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Mid Term Capital Gain"));
		add(new ActionType("ReinvLg", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Long Term Capital Gain"));
		add(new ActionType("ReinvInt", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Interest"));
		// Share transfers have usesCash false and a cash direction of 0; only the share count and
		// the transfer direction change.
		add(new ActionType("ShrsIn", "TRANSFER", false, true, true, false, false, 0, 1, true, 1, "Transfer Shares In"));
		add(new ActionType("ShrsOut", "TRANSFER", false, true, true, false, false, 0, -1, true, -1, "Transfer Shares Out"));
		add(new ActionType("XIn", null, true, false, false, false, true, 1, 0, true, 1, "Transfer Cash In"));
		add(new ActionType("XOut", null, true, false, false, false, true, -1, 0, true, -1, "Transfer Cash out"));
		add(new ActionType("Cash", null, true, false, false, false, true, 1, 0, true, 1, "Cash"));
		add(new ActionType("Contrib", null, true, false, false, true, true, 1, 0, true, 1, "Contribution"));
		add(new ActionType("MiscExp", null, true, false, false, true, true, -1, 0, false, 0, "Misc Expense"));
		add(new ActionType("MiscInc", null, true, false, false, true, true, 1, 0, false, 0, "Misc Income"));
		add(new ActionType("MargInt", "MARGININTEREST", true, false, false, true, true, -1, 0, false, 0, "Margin Interest"));
		add(new ActionType("RtrnCap", "RETOFCAP", true, true, false, true, true, 1, 0, false, 0, "Return of Capital"));
		// Short Sell has the same OFX name and signs as Sell, so only its action name tells the
		// two apart.
		add(new ActionType("ShtSell", "SELL", true, true, true, true, true, 1, -1, false, 0, "Short Sell"));
		add(new ActionType("Exercise", "CLOSUREOPT", true, true, true, true, true, -1, 1, false, 0, "Option Exerise"));
		add(new ActionType("Expire", "CLOSUREOPT", false, true, false, false, false, 0, 0, false, 0, "Option Expire"));
		add(new ActionType("StkSplit", "SPLIT", false, true, true, false, false, 0, 1, false, 0, "Stock Split"));
		add(new ActionType("Grant", null, false, true, true, false, false, 0, 0, false, 0, "Option Grant"));
		add(new ActionType("Vest", null, false, true, true, false, false, 0, 0, false, 0, "Option Vest"));
		add(new ActionType("Reminder", null, false, false, false, false, false, 0, 0, false, 0, "Reminder"));
		add(new ActionType("AdjShBal", null, false, true, true, false, false, 0, 1, false, 0, "Adjust Share Balance"));
	}
}
