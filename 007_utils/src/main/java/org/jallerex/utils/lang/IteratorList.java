/*
 * Presents an iterator as a fixed-size random-access List. Elements are pulled from the iterator
 * only up to the highest index requested and then cached, so revisiting earlier indexes never
 * advances the iterator again.
 */
package org.jallerex.utils.lang;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

public class IteratorList<T> extends AbstractList<T>
{
	private T[] cache;
	private Iterator<T> iterator;
	private int toScan = 0;
	private int size;
	
	public IteratorList(Collection<T> inner)
	{
		this.cache = (T[])new Object[inner.size()];
		this.iterator = inner.iterator();
		size = inner.size();
	}

	public IteratorList(Iterable<T> inner, int size)
	{
		this.cache = (T[])new Object[size];
		this.iterator = inner.iterator();
		this.size = size;
	}

	public T get(int index)
	{
		// With toScan 2, get(5) pulls indexes 2 through 5 and sets toScan to 6.
		if (index >= toScan)
		{
			for (int i = toScan; i <= index; i++)
				cache[i] = iterator.next();
			toScan = index + 1;
		}
		return cache[index];
	}

	public int size()
	{
		return size;
	}
}
