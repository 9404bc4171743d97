/*
 * Lists the header rules for the columns of a statement. Each rule pairs a column label with the
 * QifParser pattern for it.
 */
package com.cybemex.qif;

import com.cybemex.statement.HeaderRule;
import com.cybemex.statement.QifParser;

import java.util.ArrayList;

/**
 * The rules are kept in the order they are added. A caller walking the list therefore meets "memo
 * add-on" before "memo", and "transaction fee" and "gross amount" before "amount".
 */
final class ColumnList extends ArrayList {

    /**
     * All 23 rules are built here, when the list is constructed.
     */
    ColumnList() {
        this.add(new HeaderRule("security name", QifParser.securityNamePattern));
        this.add(new HeaderRule("transaction id", QifParser.transactionIdPattern));
        this.add(new HeaderRule("transaction fee", QifParser.feePattern));
        this.add(new HeaderRule("gross amount", QifParser.grossPattern));
        this.add(new HeaderRule("refund", QifParser.refundPattern));
        this.add(new HeaderRule("transfer accnt", QifParser.transferPattern));
        this.add(new HeaderRule("action", QifParser.actionPattern));
        // The label and the pattern name differ in places. Here "amount" uses totalPattern.
        this.add(new HeaderRule("amount", QifParser.totalPattern));
        this.add(new HeaderRule("category", QifParser.categoryPattern));
        this.add(new HeaderRule("cleared", QifParser.clearedPattern));
        this.add(new HeaderRule("commission", QifParser.commissionPattern));
        this.add(new HeaderRule("memo add-on", QifParser.memoAddOnPattern));
        this.add(new HeaderRule("memo", QifParser.memoPattern));
        this.add(new HeaderRule("date", QifParser.datePattern));
        this.add(new HeaderRule("credits", QifParser.creditPattern));
        this.add(new HeaderRule("debits", QifParser.debitPattern));
        this.add(new HeaderRule("number", QifParser.numberPattern));
        this.add(new HeaderRule("payee", QifParser.payeePattern));
        this.add(new HeaderRule("price", QifParser.pricePattern));
        // "quantity" uses unitsPattern, and "credits" and "debits" use creditPattern and
        // debitPattern.
        this.add(new HeaderRule("quantity", QifParser.unitsPattern));
        this.add(new HeaderRule("symbol", QifParser.symbolPattern));
        this.add(new HeaderRule("tag", QifParser.tagPattern));
        this.add(new HeaderRule("type", QifParser.typePattern));
    }
}
