package com.cybemex.statement;

import java.util.ArrayList;

// ColumnList maps column header names to their fields
final class ColumnList extends ArrayList{

/**
 * Order matters if matching uses the first hit. "memo add-on" comes before "memo" and "transfer
 * accnt" before broader names, so the longer headers are tried first.
 */
ColumnList() {
add(new AppPaths("security name", QifParser.securityNamePattern));
add(new AppPaths("transaction id", QifParser.transactionIdPattern));
add(new AppPaths("transaction fee", QifParser.feePattern));
add(new AppPaths("gross amount", QifParser.grossPattern));
add(new AppPaths("refund", QifParser.refundPattern));
add(new AppPaths("transfer accnt", QifParser.transferPattern));
add(new AppPaths("action", QifParser.actionPattern));
add(new AppPaths("amount", QifParser.totalPattern));
add(new AppPaths("category", QifParser.categoryPattern));
add(new AppPaths("cleared", QifParser.clearedPattern));
add(new AppPaths("commission", QifParser.commissionPattern));
add(new AppPaths("memo add-on", QifParser.memoAddOnPattern));
add(new AppPaths("memo", QifParser.memoPattern));
add(new AppPaths("date", QifParser.datePattern));
add(new AppPaths("credits", QifParser.creditPattern));
add(new AppPaths("debits", QifParser.debitPattern));
add(new AppPaths("number", QifParser.numberPattern));
add(new AppPaths("payee", QifParser.payeePattern));
add(new AppPaths("price", QifParser.pricePattern));
add(new AppPaths("quantity", QifParser.unitsPattern));
add(new AppPaths("symbol", QifParser.symbolPattern));
add(new AppPaths("tag", QifParser.tagPattern));
add(new AppPaths("type", QifParser.typePattern));
}  // end of ColumnList() constructor
}
