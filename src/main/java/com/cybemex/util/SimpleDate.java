/*
 * Wraps an immutable Joda LocalDate. It prints the date as month/day/year, day/month/year without
 * zero padding, or dd-MMM-yyyy, and compares or shifts dates by making new instances.
 */
package com.cybemex.util;

import java.text.DecimalFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class SimpleDate
{
	static
	{
		new DecimalFormat("##00");
		new DecimalFormat("0000");
	}
	private LocalDate d;
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MMM-yyyy");
	public SimpleDate(int month, int day, int year)
	{
		try
		{
			// Joda rejects out-of-range parts, such as month 13 or day 31 in a 30-day month, and
			// the catch below then falls back to today's date.
			d = new LocalDate(year, month, day);
		}
		catch (Exception e)
		{
			d = new LocalDate();
		}
	}
	public SimpleDate()
	{
		d = new LocalDate();
	}
	public SimpleDate(LocalDate d2)
	{
		d = d2;
	}
	public final String formatLong()
	{
		return formatter.print(d);
	}
	public final String formatDate(boolean monthFirst)
	{
		if (monthFirst)
		{
			return this.toString();
		}
		else
		{
			return d.getDayOfMonth() + "/" + d.getMonthOfYear() + "/" + d.getYear();
		}
	}
	@Override
	public final String toString()
	{
		return d.getMonthOfYear() + "/" + d.getDayOfMonth() + "/" + d.getYear();
	}
	public final LocalDate getDate()
	{
		return d;
	}
	public final int getYear()
	{
		return d.getYear();
	}
	public final int getMonth()
	{
		return d.getMonthOfYear();
	}
	public final int getDay()
	{
		return d.getDayOfMonth();
	}
	/**
	 * Always adds thirty days, whatever i is, and leaves this instance unchanged.
	 */
	public final SimpleDate plusThirtyDays(int i)
	{
		return new SimpleDate(d.plusDays(30));
	}
	/**
	 * Both comparisons are strict, so equal dates give false from isBefore and from isAfter.
	 */
	public final boolean isBefore(SimpleDate d2)
	{
		return d.isBefore(d2.d);
	}
	public final boolean isAfter(SimpleDate d2)
	{
		return d.isAfter(d2.d);
	}

}
