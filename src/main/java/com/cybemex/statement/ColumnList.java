/*
 * Builds a fixed, ordered list of 23 header rules, each pairing an output header name with a
 * pattern taken from QifParser; every rule is added in the constructor, so a new list always holds
 * the same rules in the same order.
 */
package com.cybemex.statement;

import java.util.ArrayList;

// ColumnList maps column header names to their fields
final class ColumnList extends ArrayList{

ColumnList() {
add(new HeaderRule("security name", QifParser.securityNamePattern));
add(new HeaderRule("transaction id", QifParser.transactionIdPattern));
add(new HeaderRule("transaction fee", QifParser.feePattern));
add(new HeaderRule("gross amount", QifParser.grossPattern));
add(new HeaderRule("refund", QifParser.refundPattern));
add(new HeaderRule("transfer accnt", QifParser.transferPattern));
add(new HeaderRule("action", QifParser.actionPattern));
// The header name "amount" is paired with QifParser.totalPattern.
add(new HeaderRule("amount", QifParser.totalPattern));
add(new HeaderRule("category", QifParser.categoryPattern));
add(new HeaderRule("cleared", QifParser.clearedPattern));
add(new HeaderRule("commission", QifParser.commissionPattern));
// "memo add-on", which contains the name "memo", is added before the plain "memo" rule.
add(new HeaderRule("memo add-on", QifParser.memoAddOnPattern));
add(new HeaderRule("memo", QifParser.memoPattern));
add(new HeaderRule("date", QifParser.datePattern));
add(new HeaderRule("credits", QifParser.creditPattern));
add(new HeaderRule("debits", QifParser.debitPattern));
add(new HeaderRule("number", QifParser.numberPattern));
add(new HeaderRule("payee", QifParser.payeePattern));
add(new HeaderRule("price", QifParser.pricePattern));
// The header name "quantity" is paired with QifParser.unitsPattern.
add(new HeaderRule("quantity", QifParser.unitsPattern));
add(new HeaderRule("symbol", QifParser.symbolPattern));
add(new HeaderRule("tag", QifParser.tagPattern));
add(new HeaderRule("type", QifParser.typePattern));
}  // end of ColumnList() constructor
}
