/*
 * Holds one dated amount and prints it as the amount, formatted with Xirr's shared percentFormat,
 * followed by " on " and the date.
 */
package com.cybemex.util;

import org.joda.time.LocalDate;

public final class CashFlow
{
	double amount;
	LocalDate date;
	public CashFlow(Xirr xirr, double amount, LocalDate date)
	{
		this.amount = amount;
		this.date = date;
	}
	@Override
	public final String toString()
	{
		return Xirr.percentFormat.format(amount)+" on "+date.toString();
	}
}
