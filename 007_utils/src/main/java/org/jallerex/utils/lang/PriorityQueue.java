package org.jallerex.utils.lang;

import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Priority queue. A priority queue is a FIFO queue, in which elements have a priority. Elements
 * are enqueued with a given key and are dequeued in the order of their keys; elements with equal
 * keys are dequeued in the order in which they were enqueued.
 * 
 * <K> the type of the keys, by which elements are ordered in the queue.
 * <V> the type of the values, which the queue contains.
 */
public class PriorityQueue<K, V> extends AbstractCollection<V> {
	private TreeMap<K, LinkedList<V>> impl;
	/**
	 * This counts elements, not keys, because one key may hold several values. Every change to
	 * impl must also update it.
	 */
	private int size;

	public PriorityQueue() {
		impl = new TreeMap<K, LinkedList<V>>();
	}

	public PriorityQueue(Comparator<K> comparator) {
		impl = new TreeMap<K, LinkedList<V>>(comparator);
	}

	public void enqueue(K key, V value) {
		CollectionUtils.addToLinkedListMap(impl, key, value);
		size++;
	}

	/**
	 * Throws NoSuchElementException when the queue is empty.
	 */
	public K firstKey() {
		return impl.firstKey();
	}

	public V dequeue() {
		if (impl.isEmpty()) {
			throw new NoSuchElementException();
		}
		K first = impl.firstKey();
		LinkedList<V> list = impl.get(first);
		V value = list.removeFirst();
		// Empty lists are dropped so that firstKey() always names a key that still has elements.
		if (list.isEmpty()) {
			impl.remove(first);
		}
		size--;
		return value;
	}

	/**
	 * Remove all elements with key equal to or >= fromKey.
	 * 
	 * @param fromKey
	 */
	public void prune(K fromKey) {
		// tailMap is a view, so removing through its iterator also removes from impl. Size is
		// reduced before each list is removed.
		Iterator<LinkedList<V>> iter = impl.tailMap(fromKey).values().iterator();
		while (iter.hasNext()) {
			LinkedList<V> list = iter.next();
			size -= list.size();
			iter.remove();
		}
	}

	public int size() {
		return size;
	}

	public Iterator<V> iterator() {
		return CollectionUtils.flattenLinkedLists(impl.values());
	}
}
