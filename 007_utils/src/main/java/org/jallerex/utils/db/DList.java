/*
 * Keeps a stored list of stored objects by their offsets only. The record holds one offset to a
 * DListImpl whose list holds the element offsets, and each access fetches that DListImpl and the
 * elements through getObject. A new list calls initialize and a loaded one calls loadImpl; save
 * writes the impl offset where loadImpl reads it. The List methods written out here work on
 * offsets directly, and the rest go through an AbstractList view built on get, size, add, remove
 * and set, so they share the same growth.
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stored list of objects. The record holds the offset of a DListImpl with the entries' offsets;
 * when that is full, a DListImpl of twice the capacity takes its place. Subclasses give the loader.
 */
public abstract class DList<T extends IDObject> extends DObject implements List<T> {

	/**
	 * Stays ZERO until initialize or loadImpl sets it; getImpl fetches whatever this offset points
	 * to.
	 */
	private DOffset impl = DOffset.ZERO;
	/**
	 * The compound object that last handed out this list.
	 */
	DCompoundObject owner;

	/**
	 * The List methods not written out below work through this view.
	 */
	private final List<T> view = new AbstractList<T>() {
		@Override
		public T get(int index) {
			return DList.this.get(index);
		}

		@Override
		public int size() {
			return DList.this.size();
		}

		@Override
		public void add(int index, T element) {
			DList.this.add(index, element);
		}

		@Override
		public T remove(int index) {
			return DList.this.remove(index);
		}

		@Override
		public T set(int index, T element) {
			// Swaps the offset at index by removing and then inserting, so the size stays the same
			// and no growth check is needed; the old element is fetched first so it can be
			// returned.
			T old = DList.this.get(index);
			DListImpl list = getImpl();
			list.remove(index);
			list.add(index, element.getOffset());
			return old;
		}
	};

	protected DList(DOffset offset) {
		super(offset);
	}

	protected DList() {
	}

	protected void initialize(DbMgr db, int size) {
		impl = DListImpl.createNew(db, size).getOffset();
		createObject(db);
	}

	/**
	 * Reads the offset that save writes after the fields of super.save.
	 */
	protected void loadImpl(DbMgr db, IRandomAccessFile file) throws IOException {
		impl = DOffset.read(db, file);
	}

	@Override
	public IRandomAccessFile save() throws IOException {
		IRandomAccessFile file = super.save();
		impl.write(file);
		return file;
	}

	@Override
	public int binarySize() {
		return super._binarySize() + DOffset.binaryLength();
	}

	private DListImpl getImpl() {
		return (DListImpl) getObject(impl);
	}

	@Override
	public int size() {
		return getImpl().list.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (T) getObject(getImpl().list.get(index));
	}

	@Override
	public void add(int index, T element) {
		DListImpl list = getImpl();
		// When the impl is full, a copy with twice the capacity, but at least 4, replaces it:
		// maxSize 0 grows to 4, and 4 grows to 8. setDirty marks this record because its impl
		// offset changed.
		if (list.list.size() >= list.maxSize) {
			DListImpl larger = DListImpl.createNew(offset.getDb(), Math.max(4, 2 * list.maxSize));
			larger.list.addAll(list.list);
			impl = larger.getOffset();
			setDirty();
			list = larger;
		}
		list.add(index, element.getOffset());
	}

	@Override
	public boolean add(T element) {
		add(size(), element);
		return true;
	}

	@Override
	public T remove(int index) {
		// The element is fetched before its offset is removed, so the caller gets the object
		// itself.
		T removed = get(index);
		getImpl().remove(index);
		return removed;
	}

	public boolean remove(DOffset element) {
		return getImpl().remove(element);
	}

	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index != -1)
			remove(index);
		return index != -1;
	}

	/**
	 * Compares offsets, so the objects in the list are not loaded.
	 */
	@Override
	public int indexOf(Object o) {
		return (o instanceof IDObject) ? getImpl().list.indexOf(((IDObject) o).getOffset()) : -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		return (o instanceof IDObject) ? getImpl().list.lastIndexOf(((IDObject) o).getOffset()) : -1;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public Iterator<T> iterator() {
		// The view's iterator calls back into get, size and remove(int), so iterator.remove works
		// on the stored list.
		return view.iterator();
	}

	@Override
	public ListIterator<T> listIterator() {
		return view.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		return view.listIterator(index);
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		return view.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return view.toArray();
	}

	@Override
	public <A> A[] toArray(A[] a) {
		return view.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return view.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		return view.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		return view.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return view.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return view.retainAll(c);
	}

	@Override
	public void clear() {
		view.clear();
	}

	@Override
	public T set(int index, T element) {
		return view.set(index, element);
	}
}
