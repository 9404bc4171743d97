/*
 * Looks up ActionType rows by name in one ActionList that is built when the class loads.
 */
package com.cybemex.qif;

import java.util.Iterator;
import java.util.List;

public final class ActionLookup {

	public static ActionType findAction(String name) {
		if (name.length() < 3)
			return null;
		// A trailing X is dropped, so "BuyX" matches Buy; a name under three characters, or one
		// with no case-insensitive match, gives null.
		if (name.endsWith("X"))
			name = name.substring(0, name.length() - 1);
		ActionType ret = null;
		ActionType tmp;
		for (Iterator iterator = actions.iterator(); iterator.hasNext();){
			if ((tmp = (ActionType)iterator.next()).actionName.compareToIgnoreCase(name) == 0) {
				ret = tmp;
				break;
			} 
		}
		return ret;
	}

	public ActionLookup() {
	}

	private static List actions;

	static {
		actions = new ActionList();
	}
}
