package org.jallerex.utils.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Presents an Iterator as a List whose size is fixed at construction. It pulls elements only as
 * far as the highest index requested and caches them, so get(2) on a new list calls next three
 * times and a later get(1) calls it not at all.
 */
public class IterableWrapperList<T> extends AbstractList<T> {
	private T[] data;
	private int lastIndex = 0;

	public IterableWrapperList() {}

	@SuppressWarnings("unchecked")
	public IterableWrapperList(Iterator<T> iterator, int size) {
		data = (T[]) new Object[size];
		this.iterator = iterator;
	}

	public IterableWrapperList(Collection<T> collection) {
		this(collection.iterator(), collection.size());
	}

	public T get(int index) {
		while (lastIndex <= index) {
			data[lastIndex] = iterator.next();
			lastIndex++;
		}
		return data[index];
	}

	public int size() {
		return data != null ? data.length : 0;
	}

	private Iterator<T> iterator;
}
