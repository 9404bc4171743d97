package com.cybemex.util;

import java.text.DecimalFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class QifDate {
	
    /**
     * Pads a number to at least two digits, so 3 becomes "03".
     */
    private static DecimalFormat mmFormatter = new DecimalFormat("##00");
    private static DecimalFormat yyyyFormatter = new DecimalFormat("0000");

	private LocalDate date;
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MMM-yyyy");

    public QifDate(int month, int day, int year) {
        try {
	        // An invalid date, such as day 31 in month 2, silently becomes today.
	        date = new LocalDate(year, month, day);
        } catch (Exception e) {
        	date = new LocalDate();
        }
    }
    public QifDate() {
        date = new LocalDate();
    }

    public final String format() {
		return formatter.print(date);
	}
        
    public String formatDate(boolean writeUsDates) {
        if (writeUsDates) {
            return toString();
        } else {
            // Day, month and year are not zero-padded, so 5 March 2016 gives "5/3/2016".
            return date.getDayOfMonth()+"/"+date.getMonthOfYear()+"/"+date.getYear();
        }
    }
    
    @Override
    public String toString() {
		// US order with no padding, for example "3/5/2016".
		return date.getMonthOfYear()+"/"+date.getDayOfMonth()+"/"+date.getYear();
	}
	
	public LocalDate getDate() {
		return date;
	}
}
