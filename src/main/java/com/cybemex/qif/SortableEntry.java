/*
 * Stores a label, code, symbol and description for one list entry, and lets lists of entries be
 * sorted, searched by code and compared. compareTo and compare apply the same case-insensitive
 * fallback rule, while equals applies that rule case-sensitively.
 */
package com.cybemex.qif;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Ordering and equality use the first field, in the order symbol, code, label, that is non-null on
 * both entries. Two entries with no such field compare as 0, although equals finds them unequal.
 */
public final class SortableEntry implements Comparable, Comparator {

	public SortableEntry(String label, String code, String symbol,
			String description) {
		this.label = label;
		this.code = code;
		this.symbol = symbol;
		this.description = description;
	}

    /**
     * Returns the first entry whose code equals the given one exactly, case included. A code
     * longer than Converter.maxLength or a null list gives null, and a null code or an entry with
     * a null code throws NullPointerException.
     */
    public static SortableEntry findByCode(ArrayList list, String code) {
         if (code.length() <= Converter.maxLength && list != null) {
             for (Iterator it = list.iterator(); it.hasNext();) {
                 SortableEntry entry = (SortableEntry)it.next();
                 if (entry.code.equals(code)) {
                     return entry;
                 }
             }
         }
         return null;
    }

	public final int compareTo(Object obj) {

		if ((symbol != null) && (((SortableEntry) obj).symbol != null)) {
			return symbol
					.compareToIgnoreCase(((SortableEntry) obj).symbol);
		}

		if ((code != null) && (((SortableEntry) obj).code != null)) {
			return code.compareToIgnoreCase(((SortableEntry) obj).code);
		}

		if ((label != null) && (((SortableEntry) obj).label != null)) {
			return label
					.compareToIgnoreCase(((SortableEntry) obj).label);
		}

		return 0;
	}

	/**
	 * Lets an entry serve as a Comparator; the entry itself plays no part, and only the two
	 * arguments are compared.
	 */
	public final int compare(Object obj, Object ojb) {
		if ((((SortableEntry) obj).symbol != null)
				&& (((SortableEntry) ojb).symbol != null)) {
			return ((SortableEntry) obj).symbol
					.compareToIgnoreCase(((SortableEntry) ojb).symbol);
		}

		if ((((SortableEntry) obj).code != null)
				&& (((SortableEntry) ojb).code != null)) {
			return ((SortableEntry) obj).code
					.compareToIgnoreCase(((SortableEntry) ojb).code);
		}

		if ((((SortableEntry) obj).label != null)
				&& (((SortableEntry) ojb).label != null)) {
			return ((SortableEntry) obj).label
					.compareToIgnoreCase(((SortableEntry) ojb).label);
		}

		return 0;
	}

	/**
	 * Because symbols are compared case-sensitively here, "ibm" and "IBM" compare as 0 but are not
	 * equal; an argument that is not a SortableEntry throws ClassCastException.
	 */
	public final boolean equals(Object obj) {
		if ((symbol != null) && (((SortableEntry) obj).symbol != null)) {
			return symbol.equals(((SortableEntry) obj).symbol);
		}

		if ((code != null) && (((SortableEntry) obj).code != null)) {
			return code.equals(((SortableEntry) obj).code);
		}

		if ((label != null) && (((SortableEntry) obj).label != null)) {
			return label.equals(((SortableEntry) obj).label);
		}

		return false;
	}

	public String label;
	public String code;
	public String symbol;
	public String description;
}
