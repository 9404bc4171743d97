package com.cybemex.qif;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Entries are compared by key, then by code, then by name, each case-insensitive. The first field
 * that is non-null on both sides decides the result.
 */
public final class SortableEntry implements Comparable, Comparator {
    
    public String name, code, key, label;
    
    public SortableEntry(String nm, String cd, String k, String l) {
        name = nm;
        code = cd;
        key = k;
        label = l;
    }
    
    /**
     * This is a linear search with an exact, case-sensitive match on code. Null is returned when
     * the list is null or the code is longer than Converter.maxLength.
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
    
    @Override
    public final int compareTo(Object croms) {
        if (key != null && ((SortableEntry)croms).key != null) {
            return key.compareToIgnoreCase(((SortableEntry) croms).key);
        }
        if (code != null && ((SortableEntry) croms).code != null) {
            return code.compareToIgnoreCase(((SortableEntry) croms).code);
        }
        if (name != null && ((SortableEntry) croms).name != null) {
            return name.compareToIgnoreCase(((SortableEntry) croms).name);
        }
        // When no field is set on both sides, the result is always 1. Sorting is then
        // inconsistent, since a compared to b and b compared to a both give 1.
        return 1;
    }

    @Override
    public final int compare(Object croms1, Object croms2) {
        
        if (((SortableEntry) croms1).key != null && ((SortableEntry)croms2).key != null) {
            return ((SortableEntry)croms1).key.compareToIgnoreCase(((SortableEntry) croms2).key);
        }
        if (((SortableEntry) croms1).code != null && ((SortableEntry) croms2).code != null) {
            return ((SortableEntry) croms1).code.compareToIgnoreCase(((SortableEntry) croms2).code);
        }
        if (((SortableEntry) croms1).name != null && ((SortableEntry) croms2).name != null) {
            return ((SortableEntry) croms1).name.compareToIgnoreCase(((SortableEntry) croms2).name);
        }
        return 1;
    }

    /**
     * Equality is case-sensitive, while ordering is not. hashCode is not overridden, so hash-based
     * collections do not follow this equality.
     */
    @Override
    public final boolean equals(Object croms) {
        if (key != null && ((SortableEntry) croms).key != null) {
            return key.equals(((SortableEntry) croms).key);
        }
        if (code != null && ((SortableEntry) croms).code != null) {
            return code.equals(((SortableEntry) croms).code);
        }
        if (name != null && ((SortableEntry) croms).name != null) {
            return name.equals(((SortableEntry) croms).name);
        }
        return false;
    }
}
