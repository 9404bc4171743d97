/*
 * Account pairs a code and description with an entries list that other code fills; getDisplayName
 * joins code and description with one space, so code "100" and description "Cash" give "100 Cash".
 */
package com.cybemex.statement;

import java.util.ArrayList;

public final class Account {
//---------------------------------------------------------------------------------------------------------------------
private String code, description;

/**
 * Raw, public list that is empty after construction; nothing here adds to it.
 */
public ArrayList entries;
int index;

//----------------------------------------------------------------------------------------------------------------------------------------
public Account(final String codePart, final String descriptionPart) {
//--------------------------------------------------------------------------------------------------------------
code = codePart;
description = descriptionPart;
// Each account gets its own list, so entries are never shared between accounts.
entries = new ArrayList();
}

//-------------------------------------------------------------
public final String getDescription() {
//-------------------------------------------------------------
return description;
}

//-------------------------------------------------------------
public final String getDisplayName() {
//-------------------------------------------------------------
return code + " " + description;
}

//----------------------------------------------------------------------------------------------------------------------------------------
} // end of class
