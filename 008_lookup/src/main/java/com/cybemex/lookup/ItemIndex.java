package com.cybemex.lookup;

import java.util.HashMap;
import java.util.List;

public final class ItemIndex {

	private static List items = new ItemList();
	private static HashMap indexByKey = new HashMap(150);

	// Maps each item's code (as given, lower and upper case, optionally with an "X" suffix)
	// and its alternate key to the item's position in the list.
	static {
		int i = 0;
		for (Item item : (List<Item>) items) {
			indexByKey.put(item.code, i);
			indexByKey.put(item.code.toLowerCase(), i);
			indexByKey.put(item.code.toUpperCase(), i);
			if (item.hasSuffixVariant) {
				indexByKey.put(item.code + "X", i);
				indexByKey.put(item.code.toUpperCase() + "X", i);
				indexByKey.put(item.code.toLowerCase() + "x", i);
			}
			// A key repeated across items maps to the last such item's position.
			indexByKey.put(item.alternateKey, i);
			i++;
		}
	}

	public static Item find(final String key) {
		// Keys under three characters return null even when mapped; other keys must match exactly,
		// so only the listed case forms are found.
		if (key.length() < 3) return null;
		Integer index = (Integer) indexByKey.get(key);
		if (index == null) return null;
		return (Item) items.get(index);
	}
}
