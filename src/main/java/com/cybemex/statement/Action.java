package com.cybemex.statement;

//
//Action contains structure for an investment transaction
//
final public class Action implements Comparable {
//---------------------------------------------------------------------------------------------------------------------
public int sign;
/**
 * name is the key used by compareTo. label is the text for display.
 */
public String name, label;
/**
 * These flags record which fields an action fills in. They are set once in the constructor.
 */
public boolean usesShares, usesPrice, usesCategory;
/**
 * qifName is the QIF output name (null for none); usesCash marks actions that move cash.
 */
public String qifName;
public boolean usesCash;

//
//--------------------------------------------------------------------------------------------------------------
public Action(final String theName, final String QIFName, final boolean cash, final boolean shares, final boolean price, final boolean category, final boolean receive, final int beneficial, final int detrimental, final boolean transfer, final int balance, final String theLabel) {
//--------------------------------------------------------------------------------------------------------------
name=theName;
qifName=QIFName;
usesCash=cash;
// Only these fields are kept. Receive, beneficial, transfer and balance are accepted but not
// stored.
usesShares=shares;
usesCategory=category;
usesPrice=price;
// sign takes the detrimental value, for example Buy 1, Sell -1, and Div 0.
sign=detrimental;
label=theLabel;
}


// -----------------------------------------------------------------------------------------------
public final int compareTo(final Object object) {
//---------------------------------------------------------------------------------------------------------------------
return this.name.compareTo(((Action) object).name);
}

//------------------------------------------------------
} // end of class
