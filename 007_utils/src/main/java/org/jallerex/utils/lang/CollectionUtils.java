/*
 * Static helpers that copy, reverse, combine and search Java collections and arrays, plus lazy
 * views that compute elements only when they are read. The view methods return anonymous Iterable,
 * Iterator, Collection or List wrappers that read their source on every pass, while the create,
 * construct and append methods copy eagerly. Several iterators fetch one element ahead and treat
 * null as the end marker, so their sources must not yield null; the flattening iterator tracks the
 * end with a boolean flag instead. The map helpers share a get-or-create pattern for a per-key
 * container. Results wrapped in OneTimeIterable hand out one shared iterator, so they can be
 * traversed only once.
 */
package org.jallerex.utils.lang;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeSet;

import org.jallerex.utils.algorithms.DefaultComparator;

/**
 * Description: Common routines needed when working with java.util.Collection and Arrays
 *
 */
public class CollectionUtils {

	/**
	 * Drains the iterator into a new growable ArrayList in iteration order; the iterator is
	 * exhausted afterwards and cannot be reused.
	 */
	public static <V> ArrayList<V> createList(Iterator<V> iter) {
		ArrayList<V> list = new ArrayList<V>();
		while (iter.hasNext()) {
			list.add(iter.next());
		}
		return list;
	}

	/**
	 * Copies the collection into a fresh array and wraps it with Arrays.asList, so the result has
	 * a fixed size: set() works and leaves col untouched, while add or remove throw
	 * UnsupportedOperationException. The array passed to toArray is an Object[], so the backing
	 * array is Object[] whatever V is.
	 */
	public static <V> List<V> createCopy(Collection<V> col) {
		return Arrays.asList(col.toArray((V[]) new Object[col.size()]));
	}

	/**
	 * Same fixed-size snapshot as createCopy, taken through the no-argument toArray; later changes
	 * to col are not seen by the returned list.
	 */
	public static <V> List<V> createList(Collection<V> col) {
		Object[] array = col.toArray();
		return Arrays.asList((V[]) array);
	}

	/**
	 * Delegates to the Iterator overload, so the iterable is traversed exactly once.
	 */
	public static <V> ArrayList<V> createList(Iterable<V> iterable) {
		return createList(iterable.iterator());
	}

	/**
	 * Adds each element in iteration order; dest decides what happens to duplicates, so a Set
	 * keeps one copy.
	 */
	public static <V> void addAll(Collection<V> dest, Iterable<V> iterable) {
		for (V v : iterable) {
			dest.add(v);
		}
	}

	/**
	 * Buffers the elements in an ArrayList first, because the array length must be known before
	 * Array.newInstance. The type argument fixes the runtime component type, so a caller can cast
	 * the result to, for example, String[].
	 */
	public static <V> V[] createArray(Iterable<V> iterable, Class<V> type) {
		ArrayList<V> list = createList(iterable.iterator());
		V[] array = (V[]) Array.newInstance(type, list.size());
		return list.toArray(array);
	}

	public static <V> ArrayList<V> createList(Enumeration<V> enm) {
		ArrayList<V> list = new ArrayList<V>();
		while (enm.hasMoreElements()) {
			list.add(enm.nextElement());
		}
		return list;
	}

	/**
	 * Counts by consuming the enumeration, which is empty afterwards, since an Enumeration has no
	 * size query.
	 */
	public static int getSize(Enumeration<?> enm) {
		int size = 0;
		while (enm.hasMoreElements()) {
			enm.nextElement();
			size++;
		}
		return size;
	}

	/**
	 * Walks the whole iterable once, which is O(n) even for collections whose size() is constant
	 * time.
	 */
	public static int getSize(Iterable<?> it) {
		int size = 0;
		for (Object o : it) {
			size++;
		}
		return size;
	}

	/**
	 * The list is sized to items.length up front, so no resize happens while copying.
	 */
	public static <V> ArrayList<V> createList(V... items) {
		ArrayList<V> list = new ArrayList<V>(items.length);
		for (int i = 0; i < items.length; i++) {
			list.add(items[i]);
		}
		return list;
	}
	
	/**
	 * Creates and returns new list that is reversed copy of the input collection.
	 * @param <V> Type of element in the collection.
	 * @param collection Input collection.
	 * @return New fixed-size list that is reversed copy of the input collection.
	 */
	public static <V> List<V> createReversedList(Collection<V> collection) {
		// Reverses the snapshot array in place and then wraps it; for example, [a,b,c] gives
		// [c,b,a].
		Object[] array = collection.toArray();
		ArrayUtils.reverseInPlace(array);
		return Arrays.asList((V[]) array);
	}

	/**
	 * Creates and returns a list with the elements of the iterable in reverse order.
	 * @param <V> Type of element in the iterable.
	 * @param it Original iterable.
	 * @return New list holding the elements of <code>it</code>, but in reverse.
	 */
	public static <V> List<V> reverse(Iterable<V> it) {
		// Copies twice, first into an ArrayList to collect the elements and then into the reversed
		// array, so it works for iterables that have no size.
		return createReversedList(createList(it));
	}

	/**
	 * Arrays.asList is a view on the array, so the returned iterable reflects later writes to
	 * array elements.
	 */
	public static <V> Iterable<V> reverse(V[] array) {
		return reverse(Arrays.asList(array));
	}

	/**
	 * Lazy view: each call to iterator() starts a ListIterator positioned after the last element
	 * and walks backwards, so the list is read at iteration time rather than copied.
	 */
	public static <V> Iterable<V> reverse(final List<V> list) {
		return new Iterable<V>() {
			@Override
			public Iterator<V> iterator() {
				final ListIterator<V> it = list.listIterator(list.size());
				return new Iterator<V>() {
					@Override
					public boolean hasNext() {
						return it.hasPrevious();
					}

					@Override
					public V next() {
						return it.previous();
					};

					@Override
					public void remove() {
						// Deletes from the underlying list the element last returned by
						// previous(), which is the one the caller just received.
						it.remove();
					}

				};
			}
		};
	}

	/**
	 * Swaps the direction of the given iterator, so forward calls move it backwards and backward
	 * calls move it forwards. Index queries are swapped too: nextIndex() reports the underlying
	 * list index of the element next() would return, which is -1 once the start has been reached.
	 */
	public static <V> ListIterator<V> reverse(final ListIterator<V> it) {
		return new ListIterator<V>() {

			@Override
			public boolean hasNext() {
				return it.hasPrevious();
			}

			@Override
			public V next() {
				return it.previous();
			}

			@Override
			public void remove() {
				it.remove();
			}

			@Override
			public boolean hasPrevious() {
				return it.hasNext();
			}

			@Override
			public V previous() {
				return it.next();
			}

			@Override
			public int nextIndex() {
				return it.previousIndex();
			}

			@Override
			public int previousIndex() {
				return it.nextIndex();
			}

			@Override
			public void set(V arg0) {
				// set and add pass straight through; an add inserts at the underlying cursor,
				// between the elements the two directions would return.
				it.set(arg0);
			}

			@Override
			public void add(V arg0) {
				it.add(arg0);
			}

		};
	}

	/**
	 * Passes the collection's size, so the ArrayList grows at most once before the copy.
	 */
	public static <V> void append(ArrayList<V> dest, Collection<V> source) {
		append(dest, source.iterator(), source.size());
	}

	public static <V> void append(Collection<V> dest, Iterator<V> source) {
		while (source.hasNext()) {
			dest.add(source.next());
		}
	}

	public static <V> void append(Collection<V> dest, Iterable<V> source) {
		append(dest, source.iterator());
	}

	/**
	 * sourceSize is only a capacity hint; every element the iterator yields is added, whether
	 * there are more or fewer than sourceSize.
	 */
	public static <V> void append(ArrayList<V> dest, Iterator<V> source, int sourceSize) {
		dest.ensureCapacity(dest.size() + sourceSize);
		while (source.hasNext()) {
			dest.add(source.next());
		}
	}

	public static <V> void append(ArrayList<V> dest, V[] array) {
		dest.ensureCapacity(dest.size() + array.length);
		for (int i = 0; i < array.length; i++) {
			dest.add(array[i]);
		}
	}

	/**
	 * Get-or-create: the key's list is made and stored on first use, then value is appended, and
	 * duplicates are kept. A key present with a null value is treated as missing, and its entry is
	 * replaced.
	 */
	public static <K, V> void addToArrayListMap(Map<K, ArrayList<V>> map, K key, V value) {
		ArrayList<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	/**
	 * Builds the reverse multimap into dest; for example, source {k1=[a,b], k2=[a]} yields dest
	 * {a=[k1,k2], b=[k1]}. Each list's order follows the source's entry iteration order, and dest
	 * keeps whatever entries it already held.
	 */
	public static <K, V> void createInverseArrayListMap(Map<K, ArrayList<V>> source,Map<V,ArrayList<K>> dest) {
		for(Entry<K,ArrayList<V>> entry:source.entrySet()) {
			for(V value:entry.getValue()) {
				addToArrayListMap(dest,value, entry.getKey());
			}
		}
	}

	/**
	 * Same get-or-create as addToArrayListMap, but appends all values at once and keeps their
	 * order.
	 */
	public static <K, V> void addToArrayListMapAll(Map<K, ArrayList<V>> map, K key, Collection<V> values) {
		ArrayList<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.addAll(values);
	}

	/**
	 * Two-level map: the inner Hashtable for key1 is created on demand, and Hashtable rejects a
	 * null key2 or value with a NullPointerException.
	 */
	public static <K1, K2, V> void addToHashtableMap(Map<K1, Hashtable<K2, V>> map, K1 key1, K2 key2, V value) {
		Hashtable<K2, V> hash = map.get(key1);
		if (hash == null) {
			hash = new Hashtable<K2, V>();
			map.put(key1, hash);
		}
		hash.put(key2, value);
	}

	/**
	 * Appends at the tail, so each list keeps insertion order.
	 */
	public static <K, V> void addToLinkedListMap(Map<K, LinkedList<V>> map, K key, V value) {
		LinkedList<V> list = map.get(key);
		if (list == null) {
			list = new LinkedList<V>();
			map.put(key, list);
		}
		list.addLast(value);
	}

	/**
	 * A value already present in this key's set is ignored.
	 */
	public static <K, V> void addToHashSetMap(Map<K, HashSet<V>> map, K key, V value) {
		HashSet<V> set = map.get(key);
		if (set == null) {
			set = new HashSet<V>();
			map.put(key, set);
		}
		set.add(value);
	}

	/**
	 * Like addToHashSetMap, but each set remembers the order in which distinct values were first
	 * added.
	 */
	public static <K, V> void addToLinkedSetMap(Map<K, LinkedHashSet<V>> map, K key, V value) {
		LinkedHashSet<V> set = map.get(key);
		if (set == null) {
			set = new LinkedHashSet<V>();
			map.put(key, set);
		}
		set.add(value);
	}

	/**
	 * The TreeSet uses natural ordering, so values must be mutually Comparable or add throws
	 * ClassCastException.
	 */
	public static <K, V> void addToTreeSetMap(Map<K, TreeSet<V>> map, K key, V value) {
		TreeSet<V> set = map.get(key);
		if (set == null) {
			set = new TreeSet<V>();
			map.put(key, set);
		}
		set.add(value);
	}
	
	public static <K, V> void addToTreeSetMapAll(Map<K, TreeSet<V>> map, K key, Collection<V> values) {
		TreeSet<V> set = map.get(key);
		if (set == null) {
			set = new TreeSet<V>();
			map.put(key, set);
		}
		set.addAll(values);
	}

	/**
	 * Function object used by the transform views and by the closure and cartesian iterators.
	 */
	public interface Transformer<S, D> {
		public D transform(S src);
	}

	/**
	 * Wraps the iterator in a OneTimeIterable so the Iterable overload can be reused; the result
	 * shares and advances the source iterator.
	 */
	public static <S, D> Iterator<D> transform(Iterator<S> source, Transformer<S, D> view) {
		return transform(oneTimeIterable(source), view).iterator();
	}

	/**
	 * Lazy mapping view: nothing is computed up front, and view.transform runs once per next() on
	 * every traversal, so results are not cached between passes.
	 */
	public static <S, D> Iterable<D> transform(final Iterable<S> source, final Transformer<S, D> view) {
		return new Iterable<D>() {
			@Override
			public Iterator<D> iterator() {
				final Iterator<S> iterator = source.iterator();
				return new Iterator<D>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public D next() {
						return view.transform(iterator.next());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

				};
			}
		};
	}

	/**
	 * Works like the Iterable view, and adds size() taken from source without transforming
	 * anything; AbstractCollection builds contains, toArray and the other methods from this
	 * iterator.
	 */
	public static <S, D> Collection<D> transform(final Collection<S> source, final Transformer<S, D> view) {
		return new AbstractCollection<D>() {

			@Override
			public Iterator<D> iterator() {
				final Iterator<S> iterator = source.iterator();
				return new Iterator<D>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public D next() {
						return view.transform(iterator.next());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

				};
			}

			@Override
			public int size() {
				return source.size();
			}

		};
	}

	/**
	 * The list view over Arrays.asList transforms inside get(), so the mapping is applied again on
	 * every access.
	 */
	public static <S, D> List<D> transform(S[] source, Transformer<S, D> view) {
		return transform(Arrays.asList(source), view);
	}

	/**
	 * Eager mapping into a new array whose runtime component type is clazz, so the result really
	 * is a clazz array; each source element is transformed exactly once.
	 */
	public static <S, D> D[] transformArray(S[] source, Transformer<S, D> view, Class<? extends D> clazz) {
		D[] dest = (D[]) Array.newInstance(clazz, source.length);
		for (int i = 0; i < source.length; i++) {
			dest[i] = view.transform(source[i]);
		}
		return dest;
	}

	/**
	 * The array length comes from size(), and i tracks the slot for each element the iterator
	 * yields.
	 */
	public static <S, D> D[] transformArray(Collection<S> source, Transformer<S, D> view, Class<? extends D> clazz) {
		D[] dest = (D[]) Array.newInstance(clazz, source.size());
		int i = 0;
		for(Iterator<S> it=source.iterator();it.hasNext();i++) {
			dest[i] = view.transform(it.next());
		}
		return dest;
	}

	/**
	 * Each Integer result is unboxed into the primitive array, so a null result throws
	 * NullPointerException.
	 */
	public static <S> int[] transformToIntArray(S[] source, Transformer<S, Integer> view) {
		int[] dest = (int[]) Array.newInstance(Integer.TYPE, source.length);
		for (int i = 0; i < source.length; i++) {
			dest[i] = view.transform(source[i]);
		}
		return dest;
	}

	/**
	 * The destination takes the source array's runtime component type, so a String[] source gives
	 * a String[] result.
	 */
	public static <T> T[] transformArray(T[] source, Transformer<T, T> view) {
		T[] dest = (T[]) Array.newInstance(source.getClass().getComponentType(), source.length);
		for (int i = 0; i < source.length; i++) {
			dest[i] = view.transform(source[i]);
		}
		return dest;
	}

	/**
	 * Random-access view: get(index) transforms source.get(index) on demand, so each access costs
	 * the source's get plus one transform, and changes to source show up immediately.
	 */
	public static <S, D> List<D> transform(final List<S> source, final Transformer<S, D> view) {
		return new AbstractList<D>() {

			@Override
			public Iterator<D> iterator() {
				final Iterator<S> iterator = source.iterator();
				return new Iterator<D>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public D next() {
						return view.transform(iterator.next());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size() {
				return source.size();
			}

			@Override
			public D get(int index) {
				return view.transform(source.get(index));
			}

		};
	}

	/**
	 * Lazy de-duplication that keeps the first occurrence of each element in source order, judged
	 * by equals and hashCode. Each traversal builds its own visited set, which grows with the
	 * number of distinct elements seen.
	 */
	public static <V> Iterable<V> unique(final Iterable<V> source) {
		return new Iterable<V>() {

			@Override
			public Iterator<V> iterator() {
				return new Iterator<V>() {
					HashSet<V> visited = new HashSet<V>();

					Iterator<V> iterator = source.iterator();

					// The field initialiser fetches the first distinct element as soon as
					// iterator() is called; null is the end marker, so source elements must not be
					// null.
					V next = findNext();

					private V findNext() {
						while (true) {
							if (!iterator.hasNext()) {
								return null;
							}
							V n = iterator.next();
							if (!visited.contains(n)) {
								visited.add(n);
								return n;
							}
						}
					}

					@Override
					public boolean hasNext() {
						return next != null;
					}

					@Override
					public V next() {
						// Returns the element fetched ahead and looks for the next one, so the
						// source always stays one distinct element ahead of the caller.
						V next = this.next;
						this.next = findNext();
						return next;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * Predicate used by filter(), select() and the Max and Min selectors; implementations may keep
	 * state between calls.
	 */
	public interface Filter<X> {
		public boolean matches(X value);
	}
	
	/**
	 * Accepts every value, so it works as a filter that lets everything through.
	 */
	public static class PassingFilter<X> implements Filter<X> {
		@Override
		public boolean matches(X value) {
			return true;
		}
	}

	public static <V> Iterable<V> filter(V[] source, Filter<V> filter) {
		return filter(Arrays.asList(source), filter);
	}
	/**
	 * A null filter means no filtering and returns source itself, not a wrapper.
	 */
	public static <V> Iterable<V> filter(final Iterable<V> source, final Filter<V> filter) {
		if(filter == null) { return source; }
		return new Iterable<V>() {

			@Override
			public Iterator<V> iterator() {
				final Iterator<V> iterator = source.iterator();
				return new Iterator<V>() {
					// Fetches the first match when the iterator is created, so matches() runs one
					// element ahead of the caller; a null element ends the iteration, so sources
					// must not yield null.
					private V next = findNext();

					@Override
					public boolean hasNext() {
						return next != null;
					}

					private V findNext() {
						while (iterator.hasNext()) {
							V next = iterator.next();
							if (filter.matches(next)) {
								return next;
							}
						}
						return null;
					}

					@Override
					public V next() {
						V next = this.next;
						this.next = findNext();
						return next;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

				};
			}

		};
	}

	/**
	 * Chains the iterators of each Iterable drawn from outer and skips empty ones. Unlike the
	 * other iterators here, it records the end of data in a boolean flag, so null elements inside
	 * the inner iterables pass through.
	 */
	private static class FlatteningIterator<V> implements Iterator<V> {

		private Iterator<? extends Iterable<V>> outer;
		private Iterator<V> inner;
		private V next;
		private boolean hasNext;

		public FlatteningIterator(Iterator<? extends Iterable<V>> outer) {
			this.outer = outer;
			this.next = findNext();
		}

		/**
		 * Continues the current inner iterator while it has more; otherwise it advances outer
		 * until some inner iterator yields an element. hasNext is set to true on entry and cleared
		 * only when outer runs out, so it describes the element being returned.
		 */
		private V findNext() {
			hasNext = true;
			if (inner != null && inner.hasNext()) {
				return inner.next();
			}
			next = null;
			while (outer.hasNext()) {
				inner = outer.next().iterator();
				if (inner.hasNext()) {
					return inner.next();
				}
			}
			hasNext = false;
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		/**
		 * The element handed out was fetched by the previous call, and this lookahead may already
		 * pull from the next inner iterable.
		 */
		@Override
		public V next() {
			V next = this.next;
			this.next = findNext();
			return next;
		}

	}

	/**
	 * The flatten overloads differ only in the container type they accept; each one builds the
	 * same lazy iterator.
	 */
	public static <V> Iterator<V> flattenArrayLists(Collection<ArrayList<V>> collection) {
		return new FlatteningIterator<V>(collection.iterator());
	}

	public static <V> Iterator<V> flattenCollections(Collection<Collection<V>> collection) {
		return new FlatteningIterator<V>(collection.iterator());
	}
	
	public static <V> Iterator<V> flattenLinkedLists(Collection<LinkedList<V>> collection) {
		return new FlatteningIterator<V>(collection.iterator());
	}
	
	/**
	 * Yields root's descendants, plus root itself when reflexive is set, in depth-first pre-order,
	 * calling children once per yielded node. Each iterator() call starts a fresh traversal.
	 */
	public static <C> Iterable<C> closureIterable(final C root,final Transformer<C,Iterable<C>> children,final boolean reflexive) {
		return new Iterable<C>() {

			@Override
			public Iterator<C> iterator() {
				return new ClosureIterator<C>(root,reflexive,children);
			}
			
		};
	}
	
	/**
	 * Traverses with an explicit stack. For root R with children [A,B], where A has child [C], the
	 * order is R, A, C, B. Visited nodes are not remembered, so a node reachable by two paths is
	 * yielded twice.
	 */
	private static class ClosureIterator<C> implements Iterator<C> {
		private C next;
		private Stack<C> stack = new Stack<C>();
		private Transformer<C,Iterable<C>> transformer;
		public ClosureIterator(C root,boolean reflexive,Transformer<C,Iterable<C>> transformer) {
			this.transformer = transformer;
			if(reflexive) {
				stack.push(root);
			} else {
				pushChildren(root);
			}
			next = findNext();
		}
		
		/**
		 * Reversing puts the first child on top of the stack so it is popped first, which keeps
		 * siblings in their given order.
		 */
		private void pushChildren(C root) {
			// Push the children in the reverse order onto the stack
			LinkedList<C> children = new LinkedList<C>();
			for(C child:transformer.transform(root)) {
				children.addFirst(child);
			}
			for(C child:children) {
				stack.push(child);
			}
		}
		
		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public C next() {
			C next = this.next;
			this.next = findNext();
			return next;
		}
		
		/**
		 * Pops the next node and pushes its children at once, so a node's children are requested
		 * when that node is returned; null marks the end, so children must not be null.
		 */
		private C findNext() {
			if(stack.isEmpty()) { return null; }
			C top = stack.pop();
			pushChildren(top);
			return top;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Returns the same iterator on every call, so the iterable can be traversed once and a second
	 * loop finds it already exhausted.
	 */
	public static class OneTimeIterable<V> implements Iterable<V> {
		private Iterator<V> iterator;
		public OneTimeIterable(Iterator<V> iterator) {
			this.iterator = iterator;
		}
		@Override
		public Iterator<V> iterator() {
			return iterator;
		}
	}
	
	public static <V> Iterable<V> oneTimeIterable(Iterator<V> iterator) {
		return new OneTimeIterable<V>(iterator);
	}

	/**
	 * Because the result is a OneTimeIterable, the flattened sequence can be iterated only once,
	 * and the outer iterator is taken when this method is called.
	 */
	public static <V> Iterable<V> flattenIterables(final Iterable<Iterable<V>> collection) {
		return new OneTimeIterable<V>(new FlatteningIterator<V>(collection.iterator()));
	}

	public static <V> Iterable<V> flattenArrayListIterables(final Iterable<ArrayList<V>> collection) {
		return new OneTimeIterable<V>(new FlatteningIterator<V>(collection.iterator()));
	}
	
	public static <V> Iterable<V> flattenLinkedListIterables(final Iterable<LinkedList<V>> collection) {
		return new OneTimeIterable<V>(new FlatteningIterator<V>(collection.iterator()));
	}

	public static <V> Iterable<V> flattenCollectionIterables(final Iterable<Collection<V>> collection) {
		return new OneTimeIterable<V>(new FlatteningIterator<V>(collection.iterator()));
	}

	/**
	 * Iterates the given iterables one after the other without copying them.
	 */
	public static <V> Iterator<V> concatenatedCollectionIterator(final Iterable<V>... collections) {
		return new FlatteningIterator<V>(Arrays.asList(collections).iterator());
	}

	/**
	 * Live view of the given collections: contains and iterator read them on each call, but size
	 * is summed on its first call and then cached, so parts of size 2 and 3 keep reporting 5.
	 */
	@SuppressWarnings("serial")
	public static <V> Collection<V> concatenatedCollection(final Collection<V>... collections) {
		return new AbstractCollection<V>() {
			private Integer size;

			@Override
			public int size() {
				if (size == null) {
					size = 0;
					for (Collection<V> l : collections) {
						size += l.size();
					}
				}
				return size;
			}

			@Override
			public boolean contains(Object o) {
				for (Collection<V> c : collections) {
					if (c.contains(o)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public Iterator<V> iterator() {
				return concatenatedCollectionIterable(collections).iterator();
			}

		};
	}
	
	/**
	 * Indexed view over the lists in order; size is summed once and then cached, as in
	 * concatenatedCollection.
	 */
	@SuppressWarnings("serial")
	public static <V> List<V> concatenatedList(final List<V>... lists) {
		return new AbstractList<V>() {
			private Integer size;

			@Override
			public V get(int index) {
				// Walks the lists, subtracting each size until the index falls inside one. For
				// example, with sizes 2 and 3, index 3 skips the first list and returns
				// lists[1].get(1). The cost grows with the number of lists.
				int listIndex = 0;
				while (index >= lists[listIndex].size()) {
					index -= lists[listIndex].size();
					listIndex++;
				}
				return lists[listIndex].get(index);
			}

			@Override
			public int size() {
				if (size == null) {
					size = 0;
					for (List<V> l : lists) {
						size += l.size();
					}
				}
				return size;
			}
		};
	}

	/**
	 * Each iterator() call starts afresh from the first iterable.
	 */
	public static <V> Iterable<V> concatenatedCollectionIterable(final Iterable<V>... iterables) {
		return new Iterable<V>() {

			@Override
			public Iterator<V> iterator() {
				return concatenatedCollectionIterator(iterables);
			}

		};
	}

	/**
	 * Enumerates every combination of one element per iterable and hands each combination array to
	 * combinator. For A=[a1,a2] and B=[b1,b2], the order is (a1,b1), (a2,b1), (a1,b2), (a2,b2), so
	 * the first position changes fastest. A null result from combinator ends the iteration.
	 */
	private static class CartesianIterator<V, C> implements Iterator<C> {
		private Iterator<V>[] index;
		private V[] values;
		private Iterable<V>[] iterables;
		private Transformer<V[], C> combinator;
		private C value;

		public CartesianIterator(Transformer<V[], C> combinator, Class<V> valueClass, Iterable<V>[] iterables) {
			this.iterables = iterables;
			this.combinator = combinator;
			this.index = new Iterator[iterables.length];
			// values is one shared array rewritten in place on every step, so a combinator that
			// keeps it must copy it.
			this.values = (V[]) Array.newInstance(valueClass, iterables.length);
			// With every position still null, this first increment starts each iterator and loads
			// the first combination; it returns false, which is ignored here.
			increment();
			value = combinator.transform(values);
		}

		private C findNext() {
			if (!increment()) {
				return null;
			}
			return combinator.transform(values);
		}

		@Override
		public boolean hasNext() {
			return value != null;
		}

		@Override
		public C next() {
			C value = this.value;
			this.value = findNext();
			return value;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		// Advances the first position that still has values, restarting all positions before it;
		// returns false once every position has wrapped around.
		private boolean increment() {
			for (int i = 0; i < index.length; i++) {
				if (index[i] != null && index[i].hasNext()) {
					values[i] = index[i].next();
					return true;
				}
				index[i] = iterables[i].iterator();
				if (!index[i].hasNext()) {
					index[i] = iterables[i].iterator();
				}
				values[i] = index[i].next();
			}
			return false;
		}
	}

	/**
	 * The product can be iterated only once, and its first combination is computed when this
	 * method is called.
	 */
	public static <V, C> Iterable<C> cartesianProductIterable(final Transformer<V[], C> combinator,
			final Class<V> clazz, final Iterable<V>... iterables) {
		return new OneTimeIterable<C>(new CartesianIterator<V, C>(combinator, clazz, iterables));
	}

	/**
	 * A missing key counts as not containing the value.
	 */
	public static <K, V> boolean setHashContains(Map<K, HashSet<V>> map, K key, V value) {
		HashSet<V> set = map.get(key);
		if (set == null) {
			return false;
		}
		return set.contains(value);
	}

	/**
	 * keys.length drives the loop, so objects must be at least as long. A later duplicate key
	 * overwrites the earlier mapping, and Hashtable rejects null keys or values with a
	 * NullPointerException.
	 */
	public static <K, V> Hashtable<K, V> constructHashtable(K[] keys, V[] objects) {
		Hashtable<K, V> table = new Hashtable<K, V>();
		for (int i = 0; i < keys.length; i++) {
			table.put(keys[i], objects[i]);
		}
		return table;
	}

	/**
	 * Each pair array gives pair[0] as the key and pair[1] as the value; any entries beyond the
	 * first two are ignored.
	 */
	public static <V> Hashtable<V, V> constructHashtable(V[]... pairs) {
		Hashtable<V, V> table = new Hashtable<V, V>();
		for (V[] pair : pairs) {
			table.put(pair[0], pair[1]);
		}
		return table;
	}

	/**
	 * Reads the arguments as alternating key and value, so ("a","1","b","2") gives {a=1, b=2}; an
	 * odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	public static <T> Hashtable<T, T> constructHashtable(T... keysAndValues) {
		Hashtable<T, T> table = new Hashtable<T, T>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			table.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return table;
	}

	/**
	 * Same as the array Hashtable overload, but iteration follows the order of keys, and null keys
	 * or values are allowed.
	 */
	public static <K, V> LinkedHashMap<K, V> constructLinkedHashMap(K[] keys, V[] objects) {
		LinkedHashMap<K, V> table = new LinkedHashMap<K, V>();
		for (int i = 0; i < keys.length; i++) {
			table.put(keys[i], objects[i]);
		}
		return table;
	}

	/**
	 * keys.size() drives the loop, and each value is taken from objects at the matching index.
	 */
	public static <K, V> Hashtable<K, V> constructHashtable(List<K> keys, V[] objects) {
		Hashtable<K, V> table = new Hashtable<K, V>();
		for (int i = 0; i < keys.size(); i++) {
			table.put(keys.get(i), objects[i]);
		}
		return table;
	}

	/**
	 * Duplicates collapse to one entry, judged by equals and hashCode.
	 */
	public static <V> HashSet<V> constructHashSet(V... objects) {
		HashSet<V> set = new HashSet<V>();
		for (int i = 0; i < objects.length; i++) {
			set.add(objects[i]);
		}
		return set;
	}

	/**
	 * The wrapper blocks changes, and because the set is freshly built, no other reference to it
	 * exists.
	 */
	public static <V> Set<V> constructUnmodifiableHashSet(V[] objects) {
		return Collections.unmodifiableSet(constructHashSet(objects));
	}

	public static <V> int indexOf(Collection<V> col, V value) {
		return indexOf(col.iterator(), value);
	}

	/**
	 * Counts positions from zero and returns the first whose element equals value, or -1; the
	 * iterator is consumed up to that point.
	 */
	public static <V> int indexOf(Iterator<V> it, V value) {
		int i = 0;
		while (it.hasNext()) {
			V o = it.next();
			if (o.equals(value)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Returns a new HashSet of the elements of a that b.contains accepts, so b's own notion of
	 * equality decides membership.
	 */
	public static <V> Set<V> intersect(Set<? extends V> a, Set<? extends V> b) {
		HashSet<V> result = new HashSet<V>();
		for (V element : a) {
			if (b.contains(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Returns a copy of <code>sa</code> with <code>sb</code> deleted from it.
	 */
	public static <V> HashSet<V> substract(Set<V> sa, Set<V> sb) {
		// Iterates sa and keeps each element that sb.contains rejects; neither input is changed.
		HashSet<V> result = new HashSet<V>();
		for (V element : sa) {
			if (!sb.contains(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Steps the iterator index times and then returns the next element, which is O(index); an
	 * index at or beyond the size throws NoSuchElementException.
	 */
	public static <V> V get(Collection<V> collection, int index) {
		Iterator<V> iterator = collection.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}
		return iterator.next();
	}

	/**
	 * Adds one, starting from zero for an absent key.
	 */
	public static <K> int increment(Map<K, Integer> map, K key) {
		return increment(map, key, 1);
	}

	/**
	 * Returns the new count: starting from an empty map, amounts 3 then 2 give 3 and then 5. A
	 * zero amount only reads, so an absent key stays absent. Sums wrap around on int overflow.
	 */
	public static <K> int increment(Map<K, Integer> map, K key, int amount) {
		Integer old = map.get(key);
		if (amount == 0) {
			return old != null ? old.intValue() : 0;
		}
		int value = old != null ? old + amount : amount;
		map.put(key, value);
		return value;
	}
	/**
	 * Same contract with double counts: amount 0 reads without writing.
	 */
	public static <K> double incrementDouble(Map<K, Double> map, K key, double amount) {
		Double old = map.get(key);
		if (amount == 0) {
			return old != null ? old : 0;
		}
		double value = old != null ? old + amount : amount;
		map.put(key, value);
		return value;
	}

	/**
	 * Callbacks for merge over two ascending sequences; E lets the callbacks throw a checked
	 * exception, which merge passes on to its caller.
	 */
	public interface Merger<V extends Comparable<V>, E extends Exception> {

		public void appendFirst(int index, V value) throws E;

		public void appendSecond(int index, V value) throws E;

		public void merge(int index1, V value1, int index2, V value2) throws E;
	}

	/**
	 * int version of Merger; merge receives a single value because both sides are equal.
	 */
	public interface MergerInt<E extends Exception> {

		public void appendFirst(int index, int value) throws E;

		public void appendSecond(int index, int value) throws E;

		public void merge(int index1, int index2, int value) throws E;
	}

	public static <V extends Comparable<V>, E extends Exception> void merge(V[] seq1, V[] seq2, Merger<V, E> merger)
			throws E {
		merge(Arrays.asList(seq1), Arrays.asList(seq2), merger);
	}

	public static <V extends Comparable<V>, E extends Exception> void merge(Iterable<V> seq1, Iterable<V> seq2,
			Merger<V, E> merger) throws E {
		merge(seq1.iterator(), seq2.iterator(), merger);
	}

	/**
	 * Walks two ascending sequences like the merge step of merge sort, keeping one lookahead per
	 * side with null as the end marker, so elements must not be null. index1 and index2 count
	 * positions in each sequence. For [1,3] and [2,3], the calls are appendFirst(0,1),
	 * appendSecond(0,2) and merge(1,3,1,3).
	 */
	public static <V extends Comparable<V>, E extends Exception> void merge(Iterator<V> i1, Iterator<V> i2,
			Merger<V, E> merger) throws E {
		V v1 = i1.hasNext() ? i1.next() : null;
		V v2 = i2.hasNext() ? i2.next() : null;
		int index1 = 0;
		int index2 = 0;
		while (v1 != null || v2 != null) {
			if (v1 != null && v2 != null) {
				int c = v1.compareTo(v2);
				if (c < 0) {
					merger.appendFirst(index1++, v1);
					v1 = i1.hasNext() ? i1.next() : null;
				} else if (c > 0) {
					merger.appendSecond(index2++, v2);
					v2 = i2.hasNext() ? i2.next() : null;
				} else {
					// Equal elements are paired and both sides advance, so duplicates within one
					// sequence pair off one-to-one with those of the other.
					merger.merge(index1++, v1, index2++, v2);
					v1 = i1.hasNext() ? i1.next() : null;
					v2 = i2.hasNext() ? i2.next() : null;
				}
			} else if (v1 != null) {
				merger.appendFirst(index1++, v1);
				v1 = i1.hasNext() ? i1.next() : null;
			} else if (v2 != null) {
				merger.appendSecond(index2++, v2);
				v2 = i2.hasNext() ? i2.next() : null;
			}
		}
	}

	/**
	 * Same merge on int arrays, using the indexes as cursors instead of a null sentinel, so every
	 * int value is allowed. For [1,4] and [4], the calls are appendFirst(0,1) and merge(1,0,4).
	 */
	public static <E extends Exception> void merge(int[] a1, int[] a2, MergerInt<E> merger) throws E {
		int index1 = 0;
		int index2 = 0;

		while (index1 < a1.length || index2 < a2.length) {
			if (index1 < a1.length && index2 < a2.length) {
				int v1 = a1[index1];
				int v2 = a2[index2];
				if (v1 < v2) {
					merger.appendFirst(index1++, v1);
				} else if (v1 > v2) {
					merger.appendSecond(index2++, v2);
				} else {
					merger.merge(index1++, index2++, v1);
				}
			} else if (index1 < a1.length) {
				// Arguments are evaluated left to right, so the callback receives the index before
				// the increment inside the array access, which is the element's own position.
				merger.appendFirst(index1, a1[index1++]);
			} else if (index2 < a2.length) {
				merger.appendSecond(index2, a2[index2++]);
			}
		}
	}

	/**
	 * Base class for iterators that only supply getNext(): value holds the element fetched ahead,
	 * and null means the end, so getNext returns null exactly when data runs out.
	 */
	public abstract static class SimpleIterator<V> implements Iterator<V> {
		protected V value;

		protected SimpleIterator() {
			// Runs getNext() during construction, before subclass field initialisers have run, so
			// getNext must not rely on subclass fields here.
			value = getNext();
		}

		// Leaves the first value unfetched, for subclasses that must initialise state before getNext() runs.
		protected SimpleIterator(int i) {
		}

		/**
		 * Called once at construction and once per next(); return null to end the iteration.
		 */
		protected abstract V getNext();

		@Override
		public boolean hasNext() {
			return value != null;
		}

		@Override
		public V next() {
			V value = this.value;
			this.value = getNext();
			return value;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Expects list to be sorted ascending by compareTo, and returns the index of an element equal
	 * to value, or -1. An empty list returns -1 before the recursion, which would otherwise call
	 * get(0).
	 */
	public static <V extends Comparable<V>> int binarySearch(List<V> list, V value) {
		if (list.isEmpty()) {
			return -1;
		}
		return binarySearch(list, value, 0, list.size());
	}

	/**
	 * Searches positions lo to hi-1. For [1,3,5,7] and 6, mid 2 (5) is smaller, so range 2..3
	 * gives mid 3 (7), which is larger; range 2..2 gives mid 2 again, and since mid+1 is not below
	 * hi the result is -1. For 7, it finds index 3 in two steps.
	 */
	private static <V extends Comparable<V>> int binarySearch(List<V> list, V value, int lo, int hi) {
		int mid = (lo + hi) / 2;
		V midv = list.get(mid);
		int c = value.compareTo(midv);
		if (c == 0) {
			return mid;
		}
		if (c < 0) {
			return lo < mid ? binarySearch(list, value, lo, mid) : -1;
		}
		return mid + 1 < hi ? binarySearch(list, value, mid, hi) : -1;
	}

	/**
	 * For an ascending array, returns the index of the first element that is >= value: 0 if value
	 * <= list[0], list.length if value exceeds the last element, and otherwise the result of the
	 * binary search. For [1,3,5], value 4 gives 2 and value 3 gives 1.
	 */
	public static int getHighestLower(double[] list, double value) {

		if (list.length == 0) {
			return -1; // this is undefined anyhow...
		}
		if (value <= list[0]) {
			return 0;
		}
		if (value > list[list.length - 1]) { // right-open intervals
			return list.length; // denotes undefined
		}
		return getHighestLower(list, value, 1, list.length - 1);
	}

	/**
	 * Narrows lo..hi to the first index whose element is >= value; the caller's checks guarantee
	 * list[hi] >= value, so a range that shrinks to one index is the answer.
	 */
	private static int getHighestLower(double[] list, double value, int lo, int hi) {
		if (lo == hi) {
			return lo;
		}
		int mid = (lo + hi) / 2;
		double midv = list[mid];
		if (value <= midv) {
			return getHighestLower(list, value, lo, mid);
		}
		return getHighestLower(list, value, mid + 1, hi);
	}

	/**
	 * Same rules as the double version, applied to a long array.
	 */
	public static int getHighestLower(long[] list, long value) {

		if (list.length == 0) {
			return -1; // this is undefined anyhow...
		}
		if (value <= list[0]) {
			return 0;
		}
		if (value > list[list.length - 1]) { // right-open intervals
			return list.length; // denotes undefined
		}
		return getHighestLower(list, value, 1, list.length - 1);
	}

	private static int getHighestLower(long[] list, double value, int lo, int hi) {
		if (lo == hi) {
			return lo;
		}
		int mid = (lo + hi) / 2;
		double midv = list[mid];
		if (value <= midv) {
			return getHighestLower(list, value, lo, mid);
		}
		return getHighestLower(list, value, mid + 1, hi);
	}
	
	/**
	 * One shared raw-typed instance; emptySortedMap casts it to any key and value type, since it
	 * never holds an entry.
	 */
	public static final Map EMPTY_SORTED_MAP = new EmptySortedMap();

	/**
	 * Unmodifiable SortedMap that's empty.
	 */
	public static final <K, V> SortedMap<K, V> emptySortedMap() {
		return (SortedMap) EMPTY_SORTED_MAP;
	}
	
	
	/**
	 * Implementation of an empty Map
	 */
	private static class EmptySortedMap extends AbstractMap<Object, Object> implements SortedMap<Object, Object> {
		/**
		 * Every query reports emptiness, and the mutators are inherited from AbstractMap, whose
		 * put throws UnsupportedOperationException.
		 */
		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public boolean containsKey(Object key) {
			return false;
		}

		@Override
		public boolean containsValue(Object value) {
			return false;
		}

		@Override
		public Object get(Object key) {
			return null;
		}

		@Override
		public Set<Object> keySet() {
			return Collections.emptySet();
		}

		@Override
		public Collection<Object> values() {
			return Collections.<Object> emptySet();
		}

		@Override
		public Set<Entry<Object, Object>> entrySet() {
			return Collections.emptySet();
		}

		/**
		 * Equal to any empty Map, and a hashCode of 0 matches the Map rule that the hash is the
		 * sum of the entry hashes.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Map && ((Map) o).size() == 0;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public Comparator<? super Object> comparator() {
			return null;
		}

		/**
		 * Every range of an empty map is also empty, so the same instance serves for it.
		 */
		@Override
		public SortedMap<Object, Object> subMap(Object fromKey, Object toKey) {
			return this;
		}

		@Override
		public SortedMap<Object, Object> headMap(Object toKey) {
			return this;
		}

		@Override
		public SortedMap<Object, Object> tailMap(Object fromKey) {
			return this;
		}

		/**
		 * No keys exist, so firstKey and lastKey throw NoSuchElementException.
		 */
		@Override
		public Object firstKey() {
			throw new NoSuchElementException();
		}

		@Override
		public Object lastKey() {
			throw new NoSuchElementException();
		}
	}
	
	/**
	 * Each method is synchronized on the wrapper, so calls through it never overlap; direct use of
	 * inner bypasses this lock.
	 */
	public static <T> Queue<T> synchronizedQueue(final Queue<T> inner) {
		return new Queue<T>() {

			@Override
			public synchronized boolean add(T o) {
				return inner.add(o);
			}

			@Override
			public synchronized boolean addAll(Collection<? extends T> c) {
				return inner.addAll(c);
			}

			@Override
			public synchronized void clear() {
				inner.clear();
			}

			@Override
			public synchronized boolean contains(Object o) {
				return inner.contains(o);
			}

			@Override
			public synchronized boolean containsAll(Collection<?> c) {
				return inner.containsAll(c);
			}

			@Override
			public synchronized T element() {
				return inner.element();
			}

			@Override
			public synchronized boolean equals(Object o) {
				return inner.equals(o);
			}

			@Override
			public synchronized int hashCode() {
				return inner.hashCode();
			}

			@Override
			public synchronized boolean isEmpty() {
				return inner.isEmpty();
			}

			// The returned iterator is not locked, so a caller iterating while other threads use
			// the queue should hold the wrapper's monitor for the whole loop.
			@Override
			public synchronized Iterator<T> iterator() {
				return inner.iterator();
			}

			@Override
			public synchronized boolean offer(T o) {
				return inner.offer(o);
			}

			@Override
			public synchronized T peek() {
				return inner.peek();
			}

			@Override
			public synchronized T poll() {
				return inner.poll();
			}

			@Override
			public synchronized T remove() {
				return inner.remove();
			}

			@Override
			public synchronized boolean remove(Object o) {
				return inner.remove(o);
			}

			@Override
			public synchronized boolean removeAll(Collection<?> c) {
				return inner.removeAll(c);
			}

			@Override
			public synchronized boolean retainAll(Collection<?> c) {
				return inner.retainAll(c);
			}

			@Override
			public synchronized int size() {
				return inner.size();
			}

			@Override
			public synchronized Object[] toArray() {
				return inner.toArray();
			}

			@Override
			public synchronized <T> T[] toArray(T[] a) {
				return inner.toArray(a);
			}
			
		};
	}
	
	/**
	 * containsKey is checked first, so a key mapped to null returns null rather than the key
	 * itself, while an unmapped key maps to itself.
	 */
	public static <T> T maybeMap(T key,Map<T,T> map) {
		return map.containsKey(key)?map.get(key):key;
	}
	
	/**
	 * Linear scan that compares with DefaultComparator.equal and returns true on the first hit.
	 */
	public static <T> boolean contains(Iterable<T> iterable,T value) {
		for(T v:iterable) {
			if(DefaultComparator.equal(v,value)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recursively copies the contents of ArrayList, Hashtable and LinkedHashMap: each container is
	 * shallow-cloned, then every element or map value is replaced by its own deep clone. Map keys
	 * are shared, not cloned. The tests run in order, so an ArrayList subclass takes the ArrayList
	 * branch.
	 */
	public static <T> T deepClone(T object) {
		if(object instanceof ArrayList) {
			ArrayList c = (ArrayList)object;
			ArrayList clone = (ArrayList)c.clone();
			for(int i=0;i<clone.size();i++) {
				clone.set(i,deepClone(clone.get(i)));
			}
			return (T) clone;
		}
		if(object instanceof Hashtable) {
			Hashtable c = (Hashtable)object;
			Hashtable clone = (Hashtable)c.clone();
			// setValue changes values only and makes no structural change, so updating entries
			// while iterating the clone's entrySet is permitted.
			for(Entry e:((Set<Entry>)clone.entrySet())) {
				e.setValue(deepClone(e.getValue()));
			}
			return (T) clone;
		}
		if(object instanceof LinkedHashMap) {
			LinkedHashMap c = (LinkedHashMap)object;
			LinkedHashMap clone = (LinkedHashMap)c.clone();
			for(Entry e:((Set<Entry>)clone.entrySet())) {
				e.setValue(deepClone(e.getValue()));
			}
			return (T) clone;
		}
		// Delegates to the object's own clone(), which decides how deep the copy goes.
		if(object instanceof PublicCloneable) {
			return (T) ((PublicCloneable)object).clone();
		}
		if(object instanceof Object[]) {
			return (T) ArrayUtils.deepClone((Object[])object);
		}
		// Any other object is returned as the same reference, uncopied.
		return object;
	}
	
	/**
	 * Returns the last element for which selector matched, or null when none match or the iterable
	 * is empty; a stateful selector such as Max turns this into a running best. For [3,7,5] with
	 * Max, matches returns true, true, false, so the result is 7.
	 */
	public static <T> T select(Iterable<T> iterable,Filter<T> selector) {
		T ret = null;
		for(T x:iterable) {
			if(selector.matches(x)) {
				ret = x;
			}
		}
		return ret;
	}
	
	/**
	 * Accepts a value only when it is strictly greater than every value seen before, so among
	 * equal maxima select returns the first. It keeps state, so use a new instance for each
	 * selection.
	 */
	public static class Max<T extends Comparable<T>> implements Filter<T> {
		private T max;
		
		@Override
		public boolean matches(T value) {
			if(max == null) {
				max = value;
				return true;
			}
			if(value.compareTo(max)>0) {
				max = value;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Mirror of Max with the comparison reversed, so among equal minima select returns the first.
	 */
	public static class Min<T extends Comparable<T>> implements Filter<T> {
		private T min;
		@Override
		public boolean matches(T value) {
			if(min == null) {
				min = value;
				return true;
			}
			if(value.compareTo(min)<0) {
				min = value;
				return true;
			}
			return false;
		}
	}
}
