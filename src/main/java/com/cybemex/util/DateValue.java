/*
 * Wraps a Joda LocalDate and prints it in fixed layouts: long day-month-year text, unpadded short
 * forms in either order, and the padded year-month-day digits used in OFX.
 */
package com.cybemex.util;

import java.text.DecimalFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateValue
{
	private LocalDate date;
	
	private static DecimalFormat twoDigit = new DecimalFormat("##00");

	private static DecimalFormat fourDigit = new DecimalFormat("0000");
	
	private DateTimeFormatter longDateFormat = DateTimeFormat.forPattern("dd-MMM-yyyy");
	
	/**
	 * Any month, day or year that LocalDate rejects, such as month 13, quietly gives today's date
	 * instead of an error.
	 */
	public DateValue (int m, int d, int yr)
	{
		try
		{
		   date = new LocalDate(yr,m,d);
		}
		catch (Exception e)
		{
	      date = new LocalDate();
		}
	}

	public final String toLongDate()
	{
		return longDateFormat.print(date);
	}

	/**
	 * US order prints month/day/year and the other order prints day/month/year, with no zero
	 * padding. Day 5 of month 3 gives "3/5/…" in US order and "5/3/…" otherwise.
	 */
	public final String toShortDate(boolean usOrder)
	{
		if (usOrder)
		return toString();
		return new StringBuilder(String.valueOf(date.getDayOfMonth()))
			.append("/").append(date.getMonthOfYear())
			.append("/").append(date.getYear())
			.toString();
	}

	public DateValue()
	{
		date = new LocalDate();
	}

	/**
	 * Builds yyyyMMdd with padding; year 7, month 3, day 5 gives "00070305".
	 */
	public final String toOfxDate()
	{
		return fourDigit.format(date.getYear()) +
		       twoDigit.format(date.getMonthOfYear()) +
		       twoDigit.format(date.getDayOfMonth()); 
	}
	
	@Override
	public final String toString()
	{
	   return new StringBuilder(String.valueOf(date.getMonthOfYear()))
		  .append("/").append(date.getDayOfMonth())
		  .append("/").append(date.getYear())
		  .toString();
	}
	
	public final LocalDate getDate()
	{
	   return date;
	}
	  
	public final boolean isBefore(DateValue d)
	{
		return date.isBefore(d.date);
	}
}
