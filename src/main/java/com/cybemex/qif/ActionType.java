/*
 * Holds one action's name, its OFX name, whether it involves cash, shares and a price, and the
 * signs of its cash and share change.
 */
package com.cybemex.qif;

// One investment action: its name, OFX name and how it moves cash and shares.
public final class ActionType {

	public ActionType(String actionName, String ofxName, boolean usesCash, boolean usesShares, boolean hasPrice, boolean incomeRelated, boolean cashRelated, int cashDirection, int shareDirection, boolean isTransfer, int transferDirection, String description) {
		super();
		this.actionName = actionName;
		this.ofxName = ofxName;
		this.usesCash = usesCash;
		this.usesShares = usesShares;
		this.hasPrice = hasPrice;
		this.cashDirection = cashDirection;
		this.shareDirection = shareDirection;
	}

	public String actionName;
	public String ofxName;
	public boolean usesCash;
	public boolean usesShares;
	public boolean hasPrice;
	/**
	 * In every ActionList row the directions are -1, 0 or 1; for example Buy has cash -1 and
	 * shares 1.
	 */
	public int cashDirection;
	public int shareDirection;
}
