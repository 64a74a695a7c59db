package org.jallerex.utils.db;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Sorted map kept in the store as a red-black tree of DTreeMapEntry nodes; the record holds the
 * root offset and the size. Keys are ordered by their compareTo, so a light key such as
 * new DString(name) finds the stored key of the same value. Keys must be stored objects when put.
 */
public class DTreeMap<K extends IDObject, V extends IDObject> extends DObject {

	/**
	 * Entry colors, as DTreeMapEntry.toString shows them.
	 */
	private static final boolean BLACK = true;
	private static final boolean RED = false;

	private DOffset root = DOffset.ZERO;
	private int size;

	protected DTreeMap(DOffset offset) {
		super(offset);
	}

	protected DTreeMap(DbMgr db) {
		createObject(db);
	}

	public static <KK extends IDObject, VV extends IDObject> DTreeMap<KK, VV> createNew(DbMgr db) {
		return new DTreeMap<KK, VV>(db);
	}

	@Override
	public IRandomAccessFile save() throws IOException {
		IRandomAccessFile file = super.save();
		root.write(file);
		file.writeInt(size);
		return file;
	}

	@Override
	public int binarySize() {
		return super._binarySize() + DOffset.binaryLength() + 4;
	}

	/**
	 * Reads in the order save writes.
	 */
	protected void load(DbMgr db, IRandomAccessFile file) throws IOException {
		root = DOffset.read(db, file);
		size = file.readInt();
	}

	static class Load implements DbMgrObjectLoader {
		@Override
		public DObject load(DbMgr db, IRandomAccessFile file, DOffset offset) throws IOException {
			DTreeMap<IDObject, IDObject> map = new DTreeMap<IDObject, IDObject>(offset);
			map.load(db, file);
			return map;
		}

		@Override
		public Class<? extends IDObject> getHostClass() {
			return DTreeMap.class;
		}
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public V get(Object key) {
		DTreeMapEntry<K, V> entry = getEntry(key);
		return entry != null ? entry.getValue() : null;
	}

	public boolean containsKey(Object key) {
		return getEntry(key) != null;
	}

	public DTreeMapEntry<K, V> getEntry(Object key) {
		DTreeMapEntry<K, V> entry = getRoot();
		while (entry != null) {
			int c = ((IDObject) key).compareTo(entry.getKey());
			if (c == 0)
				return entry;
			entry = c < 0 ? entry.getLeft() : entry.getRight();
		}
		return null;
	}

	/**
	 * An existing entry keeps its key and gets the new value. Returns the previous value.
	 */
	public V put(K key, V value) {
		DTreeMapEntry<K, V> parent = null;
		DTreeMapEntry<K, V> entry = getRoot();
		int c = 0;
		while (entry != null) {
			c = key.compareTo(entry.getKey());
			if (c == 0)
				return entry.setValue(value);
			parent = entry;
			entry = c < 0 ? entry.getLeft() : entry.getRight();
		}
		DTreeMapEntry<K, V> added = DTreeMapEntry.createNew(offset.getDb(), key, value, parent);
		if (parent == null)
			setRoot(added);
		else if (c < 0)
			parent.setLeft(added);
		else
			parent.setRight(added);
		fixAfterInsertion(added);
		size++;
		setDirty();
		return null;
	}

	/**
	 * Set use: adds the key with no value, unless it is there. Returns true if it was added.
	 */
	public boolean add(K key) {
		if (containsKey(key))
			return false;
		put(key, null);
		return true;
	}

	/**
	 * Returns the value of the removed entry, or null.
	 */
	public V remove(Object key) {
		DTreeMapEntry<K, V> entry = getEntry(key);
		if (entry == null)
			return null;
		V value = entry.getValue();
		deleteEntry(entry);
		return value;
	}

	/**
	 * Returns true if there was an entry to remove.
	 */
	public boolean removeKey(Object key) {
		DTreeMapEntry<K, V> entry = getEntry(key);
		if (entry != null)
			deleteEntry(entry);
		return entry != null;
	}

	/**
	 * The keys in ascending order. The view follows the map, and its iterator can remove.
	 */
	public Set<K> keySet() {
		return new AbstractSet<K>() {
			@Override
			public Iterator<K> iterator() {
				return new EntryIterator<K>() {
					@Override
					public K next() {
						return nextEntry().getKey();
					}
				};
			}

			@Override
			public int size() {
				return DTreeMap.this.size;
			}
		};
	}

	/**
	 * The values in the order of their keys.
	 */
	public Collection<V> values() {
		return new AbstractCollection<V>() {
			@Override
			public Iterator<V> iterator() {
				return new EntryIterator<V>() {
					@Override
					public V next() {
						return nextEntry().getValue();
					}
				};
			}

			@Override
			public int size() {
				return DTreeMap.this.size;
			}
		};
	}

	private abstract class EntryIterator<E> implements Iterator<E> {
		private DTreeMapEntry<K, V> next = firstEntry();
		private DTreeMapEntry<K, V> lastReturned;

		@Override
		public boolean hasNext() {
			return next != null;
		}

		DTreeMapEntry<K, V> nextEntry() {
			if (next == null)
				throw new NoSuchElementException();
			lastReturned = next;
			next = successor(next);
			return lastReturned;
		}

		@Override
		public void remove() {
			if (lastReturned == null)
				throw new IllegalStateException();
			// An entry with two children takes over its successor's key and value, so the
			// successor is then found in that entry.
			if (lastReturned.getLeft() != null && lastReturned.getRight() != null)
				next = lastReturned;
			deleteEntry(lastReturned);
			lastReturned = null;
		}
	}

	// ** Red-black tree. Entries are fetched through their offsets; the store hands out one
	// instance per offset while it is in use, so entries compare by identity. **

	@SuppressWarnings("unchecked")
	private DTreeMapEntry<K, V> getRoot() {
		return (DTreeMapEntry<K, V>) getObject(root);
	}

	private void setRoot(DTreeMapEntry<K, V> entry) {
		root = entry != null ? entry.getOffset() : DOffset.ZERO;
		setDirty();
	}

	private DTreeMapEntry<K, V> firstEntry() {
		DTreeMapEntry<K, V> entry = getRoot();
		if (entry != null)
			while (entry.getLeft() != null)
				entry = entry.getLeft();
		return entry;
	}

	private DTreeMapEntry<K, V> successor(DTreeMapEntry<K, V> entry) {
		DTreeMapEntry<K, V> p = entry.getRight();
		if (p != null) {
			while (p.getLeft() != null)
				p = p.getLeft();
			return p;
		}
		p = entry.getParent();
		while (p != null && entry == p.getRight()) {
			entry = p;
			p = p.getParent();
		}
		return p;
	}

	private boolean colorOf(DTreeMapEntry<K, V> entry) {
		return entry == null ? BLACK : entry.getColor();
	}

	private DTreeMapEntry<K, V> parentOf(DTreeMapEntry<K, V> entry) {
		return entry == null ? null : entry.getParent();
	}

	private DTreeMapEntry<K, V> leftOf(DTreeMapEntry<K, V> entry) {
		return entry == null ? null : entry.getLeft();
	}

	private DTreeMapEntry<K, V> rightOf(DTreeMapEntry<K, V> entry) {
		return entry == null ? null : entry.getRight();
	}

	private void setColor(DTreeMapEntry<K, V> entry, boolean color) {
		if (entry != null)
			entry.setColor(color);
	}

	private void rotateLeft(DTreeMapEntry<K, V> p) {
		DTreeMapEntry<K, V> r = p.getRight();
		p.setRight(r.getLeft());
		if (r.getLeft() != null)
			r.getLeft().setParent(p);
		DTreeMapEntry<K, V> parent = p.getParent();
		r.setParent(parent);
		if (parent == null)
			setRoot(r);
		else if (parent.getLeft() == p)
			parent.setLeft(r);
		else
			parent.setRight(r);
		r.setLeft(p);
		p.setParent(r);
	}

	private void rotateRight(DTreeMapEntry<K, V> p) {
		DTreeMapEntry<K, V> l = p.getLeft();
		p.setLeft(l.getRight());
		if (l.getRight() != null)
			l.getRight().setParent(p);
		DTreeMapEntry<K, V> parent = p.getParent();
		l.setParent(parent);
		if (parent == null)
			setRoot(l);
		else if (parent.getRight() == p)
			parent.setRight(l);
		else
			parent.setLeft(l);
		l.setRight(p);
		p.setParent(l);
	}

	private void fixAfterInsertion(DTreeMapEntry<K, V> x) {
		x.setColor(RED);
		while (x != null && !x.getOffset().equals(root) && colorOf(parentOf(x)) == RED) {
			DTreeMapEntry<K, V> parent = parentOf(x);
			DTreeMapEntry<K, V> grandParent = parentOf(parent);
			if (parent == leftOf(grandParent)) {
				DTreeMapEntry<K, V> uncle = rightOf(grandParent);
				if (colorOf(uncle) == RED) {
					setColor(parent, BLACK);
					setColor(uncle, BLACK);
					setColor(grandParent, RED);
					x = grandParent;
				} else {
					if (x == rightOf(parent)) {
						x = parent;
						rotateLeft(x);
					}
					setColor(parentOf(x), BLACK);
					setColor(parentOf(parentOf(x)), RED);
					rotateRight(parentOf(parentOf(x)));
				}
			} else {
				DTreeMapEntry<K, V> uncle = leftOf(grandParent);
				if (colorOf(uncle) == RED) {
					setColor(parent, BLACK);
					setColor(uncle, BLACK);
					setColor(grandParent, RED);
					x = grandParent;
				} else {
					if (x == leftOf(parent)) {
						x = parent;
						rotateRight(x);
					}
					setColor(parentOf(x), BLACK);
					setColor(parentOf(parentOf(x)), RED);
					rotateLeft(parentOf(parentOf(x)));
				}
			}
		}
		getRoot().setColor(BLACK);
	}

	private void deleteEntry(DTreeMapEntry<K, V> p) {
		size--;
		setDirty();
		// An entry with two children takes over its successor's key and value, and the
		// successor, which has at most one child, is unlinked instead.
		if (p.getLeft() != null && p.getRight() != null) {
			DTreeMapEntry<K, V> s = successor(p);
			p.setKey(s.getKey());
			p.setValue(s.getValue());
			p = s;
		}
		DTreeMapEntry<K, V> replacement = p.getLeft() != null ? p.getLeft() : p.getRight();
		DTreeMapEntry<K, V> parent = p.getParent();
		if (replacement != null) {
			replacement.setParent(parent);
			if (parent == null)
				setRoot(replacement);
			else if (p == parent.getLeft())
				parent.setLeft(replacement);
			else
				parent.setRight(replacement);
			p.setLeft(null);
			p.setRight(null);
			p.setParent(null);
			if (p.getColor() == BLACK)
				fixAfterDeletion(replacement);
		} else if (parent == null) {
			setRoot(null);
		} else {
			// A leaf is unlinked after the fix-up, which uses it as a placeholder.
			if (p.getColor() == BLACK)
				fixAfterDeletion(p);
			parent = p.getParent();
			if (parent != null) {
				if (p == parent.getLeft())
					parent.setLeft(null);
				else if (p == parent.getRight())
					parent.setRight(null);
				p.setParent(null);
			}
		}
	}

	private void fixAfterDeletion(DTreeMapEntry<K, V> x) {
		while (!x.getOffset().equals(root) && colorOf(x) == BLACK) {
			if (x == leftOf(parentOf(x))) {
				DTreeMapEntry<K, V> sibling = rightOf(parentOf(x));
				if (colorOf(sibling) == RED) {
					setColor(sibling, BLACK);
					setColor(parentOf(x), RED);
					rotateLeft(parentOf(x));
					sibling = rightOf(parentOf(x));
				}
				if (colorOf(leftOf(sibling)) == BLACK && colorOf(rightOf(sibling)) == BLACK) {
					setColor(sibling, RED);
					x = parentOf(x);
				} else {
					if (colorOf(rightOf(sibling)) == BLACK) {
						setColor(leftOf(sibling), BLACK);
						setColor(sibling, RED);
						rotateRight(sibling);
						sibling = rightOf(parentOf(x));
					}
					setColor(sibling, colorOf(parentOf(x)));
					setColor(parentOf(x), BLACK);
					setColor(rightOf(sibling), BLACK);
					rotateLeft(parentOf(x));
					x = getRoot();
				}
			} else {
				DTreeMapEntry<K, V> sibling = leftOf(parentOf(x));
				if (colorOf(sibling) == RED) {
					setColor(sibling, BLACK);
					setColor(parentOf(x), RED);
					rotateRight(parentOf(x));
					sibling = leftOf(parentOf(x));
				}
				if (colorOf(rightOf(sibling)) == BLACK && colorOf(leftOf(sibling)) == BLACK) {
					setColor(sibling, RED);
					x = parentOf(x);
				} else {
					if (colorOf(leftOf(sibling)) == BLACK) {
						setColor(rightOf(sibling), BLACK);
						setColor(sibling, RED);
						rotateLeft(sibling);
						sibling = leftOf(parentOf(x));
					}
					setColor(sibling, colorOf(parentOf(x)));
					setColor(parentOf(x), BLACK);
					setColor(leftOf(sibling), BLACK);
					rotateRight(parentOf(x));
					x = getRoot();
				}
			}
		}
		setColor(x, BLACK);
	}
}
