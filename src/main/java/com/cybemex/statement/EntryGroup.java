/*
 * EntryGroup copies an entry's index and name, keys itself by both, and starts with an empty items
 * list.
 */
package com.cybemex.statement;

import java.util.ArrayList;

public final class EntryGroup {
//---------------------------------------------------------------------------------------------------------------------
public int entryIndex;
public String name, key, note;
public ArrayList items;

//--------------------------------------------------------------------------------------------------------------
public EntryGroup(final Account account, final Entry in) {
//--------------------------------------------------------------------------------------------------------------
entryIndex = in.index;
name = in.name;
// An int plus a String concatenates, so index 3 and name "Fee" give key "3Fee".
key = entryIndex + name;
items = new ArrayList();
}

}
