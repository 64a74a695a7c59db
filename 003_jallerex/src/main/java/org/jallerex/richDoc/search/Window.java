/*
 * Keeps a list of elements whose combined toString length stays within maxLength and whose count
 * stays within maxSize, evicting the oldest on overflow. A single element is always kept even if
 * it alone is too long.
 */
package org.jallerex.richDoc.search;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jallerex.utils.lang.StringUtils;

public class Window<E> extends AbstractList<E>
{
	private LinkedList<E> list = new LinkedList<E>();
	/**
	 * Sum of the toString lengths of the held elements.
	 */
	int length = 0;
	private int maxLength;
	private int maxSize = Integer.MAX_VALUE;
	
	public Window(int maxLength)
	{
		this.maxLength = maxLength;
	}
	
	public void setMaxSize(int maxSize)
	{
		this.maxSize = maxSize;
	}
	
	public boolean add(E text)
	{
		list.addLast(text);
		length += text.toString().length();
		// With maxLength 30, adding a 15-character element after a 20-character one gives 35, so
		// the older one is evicted.
		while(list.size() > 1 && (length > maxLength || list.size() > maxSize) )
			removeFirst();
		return true;
	}
	
	public void add(Window<E> window)
	{
		for(E e : window.list)
			add(e);
	}

	/**
	 * Tells whether add would keep the element without evicting anything.
	 */
	public boolean fits(E text)
	{
		return length + text.toString().length() <= maxLength && list.size() + 1  <= maxSize;
	}

	public E get(int i)
	{
		return list.get(i);
	}
	
	public E getLast()
	{
		return list.getLast();
	}
	
	public <T> T[] toArray(T[] array)
	{
		return list.toArray(array);
	}
	
	/**
	 * Collects elements from the end until their lengths sum to exactly the requested length,
	 * otherwise returns null. With lengths [3,4,5], 9 gives the last two elements and 8 gives
	 * null.
	 */
	public List<E> getLastElementsOfLength(int length)
	{
		LinkedList<E> elements = new LinkedList<E>();
		for(ListIterator<E> iter = list.listIterator(list.size()); iter.hasPrevious() && length > 0;)
		{
			E e = iter.previous();
			int thisLength = e.toString().length();
			length -= thisLength;
			elements.addFirst(e);
		}
		return length == 0 ? elements : null;
	}
	
	public int size()
	{
		return list.size();
	}

	public void clear()
	{
		list.clear();
		length = 0;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public String toString()
	{
		return StringUtils.join(toArray(new Object[list.size()]), "");
	}

	public Iterator<E> iterator()
	{
		return list.iterator();
	}

	public E removeFirst()
	{
		length -= list.getFirst().toString().length();
		return list.removeFirst();
	}
}
