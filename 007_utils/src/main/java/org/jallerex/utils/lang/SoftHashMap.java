/*
 * Holds values in a Hashtable through soft references, so entries can lose their values once the
 * collector clears them. get drops an entry it finds cleared. put and remove return the previous
 * value only if it is still reachable. The entry set walks a list snapshot of the table and skips
 * cleared values.
 */
package org.jallerex.utils.lang;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.AbstractSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoftHashMap<K,V> extends AbstractMap<K,V> {
	
	private Hashtable<K,SoftReference<V>> inner = new Hashtable<K, SoftReference<V>>();

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K,V>>() {

			@Override
			public Iterator<java.util.Map.Entry<K, V>> iterator() {
				// Walking a copied list means removals, made through this iterator or other map
				// calls, do not disturb the walk.
				final Iterator<java.util.Map.Entry<K, SoftReference<V>>> it = new ArrayList<Map.Entry<K, SoftReference<V>>>(inner.entrySet()).iterator();
				return new Iterator<Map.Entry<K,V>>() {

					// Looked up when the iterator is created, so hasNext only checks for null.
					Map.Entry<K,V> nextValue = findNext();
					Map.Entry<K,V> lastReturned;
					
					public boolean hasNext() {
						return nextValue != null;
					}

					private Map.Entry<K, V> findNext() {
						while (it.hasNext()) {
							final Map.Entry<K, SoftReference<V>> e = it.next();
							final V v = e.getValue().get();
							if (v != null) {
								return new Map.Entry<K, V>() {
									
									public K getKey() {
										return e.getKey();
									}
									
									public V getValue() {
										return v;
									}
									
									// Stores a new soft reference in the table entry and returns
									// the value seen when this entry was found.
									public V setValue(V value) {
										e.setValue(new SoftReference<V>(value));
										return v;
									}
								};
							}
						}
						return null;
					}

					public java.util.Map.Entry<K, V> next() {
						java.util.Map.Entry<K,V> value = nextValue;
						lastReturned = value;
						nextValue = findNext();
						return value;
					}

					public void remove() {
						if (lastReturned == null) {
							throw new IllegalStateException();
						}
						inner.remove(lastReturned.getKey());
						lastReturned = null;
					}
					
				};
			}

			@Override
			public int size() {
				// Counts stored references, including those whose values are cleared but not yet
				// removed.
				return inner.size();
			}
		};
	}
	
	@Override
	public V get(Object key) {
		SoftReference<V> ref = inner.get(key);
		if (ref == null) {
			return null;
		}
		V value = ref.get();
		if (value == null) {
			// The stale key is dropped from the table once its value is seen to be cleared.
			inner.remove(key);
		}
		return value;
	}
	
	@Override
	public V remove(Object key) {
		SoftReference<V> ref = inner.remove(key);
		return (ref != null) ? ref.get() : null;
	}
	
	@Override
	public V put(K key, V value) {
		SoftReference<V> ref = inner.put(key, new SoftReference<V>(value));
		return (ref != null) ? ref.get() : null;
	}

	@Override
	public void clear() {
		inner.clear();
	}
}
