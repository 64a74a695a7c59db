package org.jallerex.utils.lang;

import java.util.AbstractList;
import java.util.List;

/**
 * A list that hands every operation on to the given list; subclasses override the operations
 * they extend. All others are built on get, size, set, add and remove by index.
 */
public class ListDecorator<T> extends AbstractList<T> {
	private List<T> list;

	public ListDecorator(List<T> list) {
		this.list = list;
	}

	@Override
	public T get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public T set(int index, T element) {
		return list.set(index, element);
	}

	@Override
	public void add(int index, T element) {
		list.add(index, element);
	}

	@Override
	public T remove(int index) {
		return list.remove(index);
	}
}
