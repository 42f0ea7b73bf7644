package com.brisalio.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CacheGenerator<T> {
	/**
	 * Builders whose open() returns true are already complete and are skipped. If all are
	 * complete, the iterator is never consumed. Each item goes to the remaining builders in
	 * argument order.
	 */
	public static <T> void generate(Iterator<T> iter, CacheGenerator<T>... builders) {
		ArrayList<CacheGenerator<T>> incomplete = new ArrayList<>(builders.length);
		for (CacheGenerator<T> builder : builders) {
			if (!builder.open()) {
				incomplete.add(builder);
			}
		}
		if (incomplete.size() > 0) {
			while (iter.hasNext()) {
				T t = iter.next();
				for (CacheGenerator<T> builder : incomplete) {
					builder.addItem(t);
				}
			}
			for (CacheGenerator<T> builder : incomplete) {
				builder.endWrite();
			}
		}
	}

	/**
	 * Appends value to the list stored under key, creating that list on first use.
	 */
	public static <K, V> void put(Map<K, List<V>> map, K key, V value) {
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	// open the builder. if the builder is finished already, return true to be dismissed
	public abstract boolean open();

	// builder interface: add item
	public abstract void addItem(T item);

	// builder interface: complete and close the files
	public abstract void endWrite();
}
