/*
 * Implements a map as one array of alternating keys and values, searched by linear scan. put
 * appends new pairs and grows the array by doubling. remove shifts later pairs down, so the pairs
 * stay packed in insertion order. The key, value and entry views, and their iterators, read the
 * live array and size of the enclosing map, and their removes go through the same shifting step.
 * get and containsKey are inherited from AbstractMap, which scans entrySet.
 */
package org.jallerex.utils.lang;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jallerex.utils.algorithms.DefaultComparator;

public class SmallMap<K, V> extends AbstractMap<K, V> {
	
	/**
	 * Number of pairs in use. Pair i holds its key at data[2i] and its value at data[2i+1].
	 */
	private int size;
	private Object[] data; //key-value pairs
	
	public SmallMap() {
		// nothing - data allocated on demand
	}

	/**
	 * Capacity is counted in pairs, so 3 gives an array of 6 slots. Zero gives an empty array that
	 * the first put grows to one pair.
	 */
	public SmallMap(int capacity) {
		data = new Object[capacity * 2];
	}
	
	public SmallMap(Map<K,V> map) {
		// Presizing to the source map's size lets putAll fill the array without growing it.
		this(map.size());
		putAll(map);
	}
	
	/**
	 * Base for the key and entry views. Its size follows the map's count as pairs are added or
	 * removed.
	 */
	private abstract class TheSet<X> extends AbstractSet<X> {

		@Override
		public int size() {
			return size; //accesses the outer class variable
		}
		
	}
	
	private abstract class SetIterator<X> implements Iterator<X> {
		
		/**
		 * The next pair to return. After next it sits one past the pair just returned.
		 */
		protected int index;
		
		public boolean hasNext() {
			return index < size; //accesses the outer class variable
		}
		
		public void remove() {
			if (index > size) {
				throw new NoSuchElementException();
			}
			// An index of 0 means next has not yet returned a pair.
			if (index == 0) {
				throw new IllegalStateException();
			}
			// Stepping index back removes the pair just returned and leaves index on the pair that
			// shifts into its place, so the walk goes on without skipping it.
			removeAtIndex(--index);
		}
	}

	
	@Override
	public Set<K> keySet() {
		return new TheSet<K>() {
			
			@Override
			public Iterator<K> iterator() {
				return new SetIterator<K>() {
					
					@SuppressWarnings("unchecked")
					public K next() {
						if (index >= size) { //accesses the outer class variable
							throw new NoSuchElementException();
						}
						// Keys sit in the even slots.
						return (K)data[index++ * 2]; //accesses the outer class variables
					}
				};
			}
		};
	}

	@Override
	public Collection<V> values() {
		return new AbstractCollection<V>() {

			@Override
			public Iterator<V> iterator() {
				return new SetIterator<V>() {
					
					@SuppressWarnings("unchecked")
					public V next() {
						if (index >= size) { //accesses the outer class variable
							throw new NoSuchElementException();
						}
						// Values sit in the odd slot after their key.
						return (V)data[index++ * 2 + 1]; //accesses the outer class variables
					}
				};
			}

			@Override
			public int size() {
				return size; //accesses the outer class variable
			}
		};
	}
	
	public static <K,V> Set<Map.Entry<K,V>> reverseEntrySet(Map<K,V> map) {
		if (!(map instanceof SmallMap)) {
			final List<Map.Entry<K,V>> list = CollectionUtils.createList(map.entrySet());
			return new AbstractSet<Map.Entry<K,V>>() {
				public Iterator<Map.Entry<K, V>> iterator() {
					return CollectionUtils.reverse(list).iterator();
				}

				@Override
				public int size() {
					return list.size();
				}
			};
		}
		// A SmallMap is walked directly over its own pair array, from the last pair to the first.
		return ((SmallMap<K,V>) map).reverseEntrySet();
	}

	public Set<Map.Entry<K,V>> reverseEntrySet() {
		return new TheSet<Map.Entry<K, V>>() {

			@Override
			public Iterator<java.util.Map.Entry<K, V>> iterator() {
				return new Iterator<Map.Entry<K,V>>() {
					
					// Starts at the last pair as of iterator creation and counts down to 0.
					int index = size - 1;

					public boolean hasNext() {
						return index >= 0;
					}

					public void remove() {
						if (index < 0) {
							throw new NoSuchElementException();
						}
						// An index still at size - 1 is read as no pair returned yet.
						if (index == size - 1) {
							throw new IllegalStateException();
						}
						// next() already moved index below the returned pair, so index + 1 points
						// back at it. The shift only moves higher pairs, which the walk has
						// already passed.
						removeAtIndex(index + 1);
					}

					public java.util.Map.Entry<K, V> next() {
						if (index < 0) {
							throw new NoSuchElementException();
						}
						// The entry captures the slot position, not the key, so getKey and
						// getValue read whatever pair occupies that slot when they are called.
						final int current = index;
						index--;
						return new Map.Entry<K, V>() {

							@SuppressWarnings("unchecked")
							public K getKey() {
								return (K) data[current * 2];
							}

							@SuppressWarnings("unchecked")
							public V getValue() {
								return (V) data[current * 2 + 1];
							}

							@SuppressWarnings("unchecked")
							public V setValue(V value) {
								V old = (V) data[current * 2 + 1];
								data[current * 2 + 1] = value;
								return old;
							}
							
							public String toString() {
								return getKey() + "=" + getValue();
							}
						};
					}
				};
			}
		};
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return new TheSet<Map.Entry<K, V>>() {

			@Override
			public Iterator<java.util.Map.Entry<K, V>> iterator() {
				return new SetIterator<Map.Entry<K,V>>() {

					public java.util.Map.Entry<K, V> next() {
						if (index >= size) { //accesses the outer class variable
							throw new NoSuchElementException();
						}
						// As in the reverse walk, the entry is bound to the slot position, not to
						// the key.
						final int current = index;
						index++;
						return new Map.Entry<K, V>() {

							@SuppressWarnings("unchecked")
							public K getKey() {
								return (K) data[current * 2];
							}

							@SuppressWarnings("unchecked")
							public V getValue() {
								return (V) data[current * 2 + 1];
							}

							@SuppressWarnings("unchecked")
							public V setValue(V value) {
								V old = (V) data[current * 2 + 1];
								data[current * 2 + 1] = value;
								return old;
							}
							
							public String toString() {
								return getKey() + "=" + getValue();
							}
						};
					}
				};
			}
		};
	}
	
	/**
	 * Shifts the pairs after i down one place. Example: with size 3 and i 1, x is 2, and the 2
	 * slots of pair 2 are copied onto pair 1 before size drops to 2.
	 */
	private void removeAtIndex(int i) {
		int x = 2 * i;
		System.arraycopy(data, x + 2, data, x, 2*size - x - 2);
		size--;
	}

	public V remove(Object key) {
		int index = findIndex(key);
		// The same null is returned for an absent key and for a key mapped to null.
		if (index == -1) {
			return null;
		}
		@SuppressWarnings("unchecked")
		V oldValue = (V) data[index * 2 + 1];
		removeAtIndex(index);
		return oldValue;
	}

	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		// Keys are matched with DefaultComparator.equal, the same test remove uses.
		int oldIndex = findIndex(key);
		Object oldValue;
		int x;
		if (oldIndex == -1) {
			oldValue = null;
			x = size * 2;
			// size grows before ensureSize so that the check includes the new pair. For the same
			// reason, ensureSize copies only size - 1 pairs.
			size++;
			ensureSize();
		} else {
			x = oldIndex * 2;
			oldValue = data[x + 1];
		}
		data[x] = key;
		data[x + 1] = value;
		return (V) oldValue;
	}

	/**
	 * Returns the pair index, not the slot index, or -1. x tracks the key slot 2i.
	 */
	private int findIndex(Object key) {
		int x = 0;
		int i = 0;
		while (i < size) {
			if (DefaultComparator.equal(key, data[x])) {
				return i;
			}
			i++;
			x += 2;
		}
		return -1;
	}

	private void ensureSize() {
		// Example: an array of 2 pairs that already holds 2 pairs gets a third put. size becomes 3
		// and 4 < 6, so alloc goes from 2 to 4 pairs and the 4 old slots are copied.
		if (data == null || data.length < size * 2) {
			// A null array, left by the no-argument constructor, gives alloc 0, which is then
			// raised to one pair.
			int alloc = (data == null) ? 0 : data.length / 2;
			alloc = Math.max(alloc * 2, 1); //double the capacity, at least one pair
			Object[] newData = new Object[alloc * 2];
			if (size > 1) {
				System.arraycopy(data, 0, newData, 0, (size - 1) * 2); //as the element has been already added to size
			}
			data = newData;
		}
	}
	
	public int getSize() {
		return size;
	}

	/**
	 * Fills the array directly without key lookups, relying on the source's keys being distinct.
	 * size is set last, to the source's entry count.
	 */
	public static <K,V> Map<K,V> pack(Map<K,V> map) {
		SmallMap<K,V> small = new SmallMap<K, V>(map.size());
		int i = 0;
		for (Map.Entry<K,V> e : map.entrySet()) {
			small.data[i++] = e.getKey();
			small.data[i++] = e.getValue();
		}
		small.size = map.size();
		return small;
	}

}
