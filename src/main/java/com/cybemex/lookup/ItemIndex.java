package com.cybemex.lookup;

import com.cybemex.statement.Action;
import com.cybemex.statement.ActionList;

import java.util.HashMap;
import java.util.List;

public final class ItemIndex {

	private static List items = new ActionList();
	private static HashMap indexByKey = new HashMap(150);

	// Maps each item's code (as given, lower and upper case, optionally with an "X" suffix)
	// and its alternate key to the item's position in the list.
	static {
		int i = 0;
		for (Action item : (List<Action>) items) {
			indexByKey.put(item.name, i);
			indexByKey.put(item.name.toLowerCase(), i);
			indexByKey.put(item.name.toUpperCase(), i);
			if (item.usesCategory) {
				indexByKey.put(item.name + "X", i);
				indexByKey.put(item.name.toUpperCase() + "X", i);
				indexByKey.put(item.name.toLowerCase() + "x", i);
			}
			// A key repeated across items maps to the last such item's position.
			indexByKey.put(item.qifName, i);
			i++;
		}
	}

	public static Action find(final String key) {
		// Keys under three characters return null even when mapped; other keys must match exactly,
		// so only the listed case forms are found.
		if (key.length() < 3) return null;
		Integer index = (Integer) indexByKey.get(key);
		if (index == null) return null;
		return (Action) items.get(index);
	}
}
