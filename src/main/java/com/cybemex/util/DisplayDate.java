package com.cybemex.util;

import java.text.DecimalFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DisplayDate
{

	private LocalDate date;

	private DateTimeFormatter displayFormat = DateTimeFormat
		.forPattern("dd-MMM-yyyy");

	/**
	 * Pads month and day to two digits, e.g. 3 becomes "03".
	 */
	private static DecimalFormat twoDigit = new DecimalFormat("##00");

	private static DecimalFormat fourDigit = new DecimalFormat("0000");

	public DisplayDate()
	{
		date = new LocalDate();
	}

	public String formatDisplay()
	{
		return displayFormat.print(date);
	}

	public String toString()
	{
		// Unpadded month/day/year, e.g. 3/7/2024, unlike toCompactDate.
		return "" + date.getMonthOfYear() + "/" + date.getDayOfMonth() + "/"
			+ date.getYear();
	}

	/**
	 * Returns date in yyyymmdd format without separators.
	 */
	public String toCompactDate()
	{
		// E.g. 7 March 2024 gives "20240307".
		return fourDigit.format(date.getYear())
			+ twoDigit.format(date.getMonthOfYear())
			+ twoDigit.format(date.getDayOfMonth());
	}

	/**
	 * Constructs a date from month, day and year. If the date is invalid, the
	 * current date is used instead.
	 */
	public DisplayDate(int month, int day, int year)
	{
		try
		{
			// Throws for out-of-range values such as month 13 or 31 February; falls back to today
			// rather than failing.
			date = new LocalDate(year, month, day);
		}
		catch (Exception e)
		{
			date = new LocalDate();
		}
		return;
	}
}
