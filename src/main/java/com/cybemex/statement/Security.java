package com.cybemex.statement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This type is its own Comparable and Comparator. Both compare by id first, then ticker, then
 * name, ignoring case; a missing field sorts first.
 */
final public class Security implements Comparable, Comparator {
//-----------------------------------------------------------------------------------------------------------------
public String name, ticker, id, notes;

// --------------------------------------------------------------------------------------------------------
public Security(final String namePart, final String tickerPart, final String idPart, final String notesPart) {
// --------------------------------------------------------------------------------------------------------
name = namePart;
ticker = tickerPart;
id = idPart;
notes = notesPart;
}

//--------------------------------------------------------------
public static Security findByTicker(ArrayList securities, final String key) {
//--------------------------------------------------------------
//  looks up a security by its ticker
    //note that it returns null if not found
    Security security = null;
    // Empty keys and keys longer than maxSymbolLength, which is 8, never match, so null is
    // returned without searching. A null key throws before the list check.
    if (key.length() == 0 || key.length() > RecordReader.maxSymbolLength || securities == null) return null;
    // This is a linear scan that returns the first ticker match, and the match is case-sensitive.
    // A security with a null ticker throws here.
    Iterator iterator = securities.iterator();
    while (iterator.hasNext()) {
        security = (Security) iterator.next();
        // This uses equals, not compareToIgnoreCase, so "abc" does not find "ABC".
        if (security.ticker.equals(key)) return security;
    }
    return null;
}

//------------------------------------------------------------
public final int compareTo(final Object object) {
//------------------------------------------------------------
return compare(this, object);
}

//------------------------------------------------------------
public final int compare(final Object object1, Object object2) {
//------------------------------------------------------------
int result = compareField(((Security)object1).id, ((Security)object2).id);
if (result == 0) result = compareField(((Security)object1).ticker, ((Security)object2).ticker);
if (result == 0) result = compareField(((Security)object1).name, ((Security)object2).name);
return result;
}

// A missing field sorts before any text.
private static int compareField(final String field1, final String field2) {
return field1 == null ? (field2 == null ? 0 : -1) : field2 == null ? 1 : field1.compareToIgnoreCase(field2);
}

//------------------------------------------------------------
public final boolean equals(Object object) {
//------------------------------------------------------------
boolean result = false;
// Equality uses case-sensitive equals, while ordering ignores case. When no field is non-null on
// both sides, the result is false. The argument must be a Security, or a ClassCastException is
// thrown.
if (this.id != null && ((Security) object).id != null)
result = (this.id.equals(((Security) object).id));
else if (this.ticker != null && ((Security) object).ticker != null)
result = (this.ticker.equals(((Security) object).ticker));
else if (this.name != null &&  ((Security) object).name  != null)
result =  this.name.equals(((Security) object).name);
// hashCode is not overridden, so hashed collections will not follow this equals.
return result;
}

//---------------------------------------------------------------------------------------------------------------------------------------
} // end of class
