package com.cybemex.qif;

import java.util.ArrayList;

/**
 * Maps the header labels of input columns to column ids. The order is kept for anything that scans
 * the list in sequence.
 */
final class ColumnList extends ArrayList {

    ColumnList() {
        this.add(new ColumnDef("security name", ColumnIds.SECURITY_NAME));
        this.add(new ColumnDef("transaction id", ColumnIds.TRANSACTION_ID));
        this.add(new ColumnDef("transaction fee", ColumnIds.TRANSACTION_FEE));
        this.add(new ColumnDef("gross amount", ColumnIds.GROSS_AMOUNT));
        this.add(new ColumnDef("refund", ColumnIds.REFUND));
        this.add(new ColumnDef("transfer accnt", ColumnIds.TRANSFER_ACCOUNT));
        this.add(new ColumnDef("action", ColumnIds.ACTION));
        this.add(new ColumnDef("amount", ColumnIds.AMOUNT));
        this.add(new ColumnDef("category", ColumnIds.CATEGORY));
        this.add(new ColumnDef("cleared", ColumnIds.CLEARED));
        this.add(new ColumnDef("commission", ColumnIds.COMMISSION));
        // "memo add-on" comes before "memo", which matters if labels are matched by prefix or
        // substring in list order.
        this.add(new ColumnDef("memo add-on", ColumnIds.MEMO_ADD_ON));
        this.add(new ColumnDef("memo", ColumnIds.MEMO));
        this.add(new ColumnDef("date", ColumnIds.DATE));
        this.add(new ColumnDef("credits", ColumnIds.CREDITS));
        this.add(new ColumnDef("debits", ColumnIds.DEBITS));
        this.add(new ColumnDef("number", ColumnIds.NUMBER));
        this.add(new ColumnDef("payee", ColumnIds.PAYEE));
        this.add(new ColumnDef("price", ColumnIds.PRICE));
        this.add(new ColumnDef("quantity", ColumnIds.QUANTITY));
        this.add(new ColumnDef("symbol", ColumnIds.SYMBOL));
        this.add(new ColumnDef("tag", ColumnIds.TAG));
        this.add(new ColumnDef("type", ColumnIds.TYPE));
    }
}
