/*
 * Fixed-size List view over an array: reads and set go straight to the array, while add and remove
 * fall to AbstractList and throw UnsupportedOperationException.
 */
package org.jallerex.utils.lang;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

public class ArrayListAdapter<T> extends AbstractList<T> implements RandomAccess
{
	private T[] values;

	public ArrayListAdapter(T... values)
	{
		this.values = values;
	}

	public ArrayListAdapter()
	{

	}

	@Override
	public int size()
	{
		return getValues().length;
	}

	public T[] getValues()
	{
		return values;
	}

	@Override
	public boolean contains(Object o)
	{
		return ArrayUtils.contains(o, getValues());
	}

	@Override
	public Object[] toArray()
	{
		return getValues().clone();
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		Object[] source = getValues();
		int size = source.length;
		// Follows the Collection contract: an array that is too small is replaced by a new one of
		// its runtime type. Otherwise the elements are copied in, and with 2 values and a length
		// of 5, a[2] is set to null to mark the end.
		if (a.length < size)
			return (T[]) Arrays.copyOf(source, size, a.getClass());
		System.arraycopy(source, 0, a, 0, size);
		if (a.length > size)
			a[size] = null;
		return a;
	}

	@Override
	public T get(int index)
	{
		return getValues()[index];
	}

	@Override
	public T set(int index, T element)
	{
		T old = getValues()[index];
		getValues()[index] = element;
		return old;
	}

	@Override
	public int indexOf(Object o)
	{
		return ArrayUtils.indexOf(o, getValues());
	}
}
