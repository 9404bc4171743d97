/*
 * Base class for writers that turn parsed statement data into an output format, keeping track of
 * one open account at a time and of the counts reported at the end. The expected sequence is
 * startAccount, then transaction writes through subclass overrides, then closeAccount, then
 * finish, which logs the counts and closes the output stream. Once closeAccount has run, every
 * later startAccount returns false and sets errorMessage, because suppressMultipleAccounts is
 * private and only ever false.
 */
package com.cybemex.qif;

import com.cybemex.text.TextSink;
import com.cybemex.util.DisplayDate;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public abstract class Exporter {

	/**
	 * s needs at least seven characters. The first three give the format, with QFX or QBO treated
	 * as OFX, and indices 4 to 6 give fileType; for "QBO QFX", formatName is "OFX", rawFormat is
	 * "QBO" and fileType is "QFX".
	 */
	public Exporter(String s, boolean gDebug) {
		symbol = null;
		suppressMultipleAccounts = false;
		category = null;
		memo = null;
		address = null;
		actionType = null;
		accountOpen = false;
		finished = false;
		accountLimitHit = false;
		errorMessage = "";
		notes = "";
		headerEnabled = true;
		footerEnabled = true;

		formatName = s.substring(0, 3);
		rawFormat = formatName;
		if (rawFormat.equals("QFX") || rawFormat.equals("QBO"))
			formatName = "OFX";

		fileType = s.substring(4, 7);
		if (fileType.equals("QFX") || fileType.equals("QBO"));
		transactionCount = 0;
		lineCount = 0;
		entryCount = 0;
	}

	public boolean setActionType(String s) {
		actionType = s;
		// Resets lineCount so counting starts again for the new action type; the method always
		// returns true.
		lineCount = 0;
		return true;
	}

	public void clearActionType() {
		actionType = null;
	}

	public static void addMemorized() {
	}

	public static void addSplit() {
	}

	public static void endTransaction() {
	}

	public static void addPrice() {
	}

	public static void addCategory() {
	}

	public static void addTag() {
	}

	public static void addAccount() {
	}

	public boolean isSupported() {
		return true;
	}

	public void writeTransaction(DisplayDate date, String fitid, ActionType type, String securityName, String ticker, String cusip, String securityTypeName, String category, String memo, double unitPrice, double shares, double commission, double total, String payee) {
	}

	public void writeBankTransaction(DisplayDate date, String fitid, String transactionType, String payee, String checkNumber, String memo, double amount) {
	}

	public void addSecurity(String name, String ticker, String cusip, String securityType) {
	}

	public final String getAccountName() {
		return accountName;
	}

	public boolean startAccount(String accountType, String account, String symbol, String memoText, String categoryText, TextSink sink) {

		// An empty name falls back to defaultAccount and then to "Account", so accountName is
		// never null or empty after these steps.
		if (account == null || account.length() <= 0)
			account = null;
		if ((account == null || account.length() <= 0) && defaultAccount != null)
			account = defaultAccount;
		if (account == null || account.length() <= 0)
			account = "Account";
		accountName = account;
		log = sink;
		// sink must not be null here, and it is kept in log for later messages.
		sink.append(new StringBuilder()
				.append("Starting account ").append(account).append(" (").append(accountType).append(").\n").toString());
		// For non-OFX formats only non-empty values replace symbol, memo and category; empty or
		// null arguments keep whatever an earlier account set.
		if (!formatName.equals("OFX")) {
			if (symbol != null && symbol.length() > 0)
				this.symbol = symbol;
			if (memoText != null && memoText.length() > 0)
				memo = memoText;
			if (categoryText != null && categoryText.length() > 0)
				category = categoryText;
		}
		if (accountLimitHit) {
			errorMessage = "Only one account can be processed.\nNo more transactions will be written.";
			accountOpen = false;
		} else
			accountOpen = true;
		return accountOpen;
	}

	public void finish(TextSink sink) {
		if (sink != null) {
			sink.append(new StringBuilder().append("..Created ")
					.append(entryCount).append(" entries, ")
					.append(transactionCount).append(" transactions.\n\n\n")
					.toString());
			sink.setCaretPosition(sink.getLineCount());
		}

		// Flushing before closing pushes out the buffered bytes. output is set to null afterwards
		// so a second finish leaves the stream alone, and a failed close is only printed.
		if (output != null) {
			try {
				output.flush();
				output.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			output = null;
		}
	}

	public final void closeAccount() {
		accountName = null;
		accountId = null;
		accountOpen = false;
		// Marks the limit as reached so that the next startAccount refuses a second account.
		if (!suppressMultipleAccounts)
			accountLimitHit = true;
	}

	public final void markFinished() {
		finished = true;
	}

	protected BufferedOutputStream output;
	protected String accountName;
	protected String defaultAccount;
	protected String symbol;
	private String formatName;
	public String fileType;
	private String rawFormat;
	private String accountId;
	protected String category;
	private boolean suppressMultipleAccounts;
	protected String memo;
	protected String address;
	protected String actionType;
	protected boolean accountOpen;
	protected boolean finished;
	private boolean accountLimitHit;
	protected String errorMessage;
	protected String notes;
	protected int entryCount;
	protected int lineCount;
	protected int transactionCount;
	/**
	 * yearFormat pads to at least four digits, e.g. 42 gives "0042". amountFormat always shows two
	 * decimals; priceFormat shows one to four.
	 */
	static DecimalFormat yearFormat;
	static DecimalFormat amountFormat;
	static DecimalFormat priceFormat;
	protected TextSink log;
	protected boolean headerEnabled;
	protected boolean footerEnabled;

	static {
		new DecimalFormat("##00");
		yearFormat = new DecimalFormat("0000");
		amountFormat = new DecimalFormat("############0.00");
		priceFormat = new DecimalFormat("############0.0###");
		new DecimalFormat("############0.0#####");
		new DecimalFormat("#######,###,##0.00");
		new DecimalFormat("#######,###,##0.0###");
		new DecimalFormat("#######,###,##0.0#####");
	}
}
