/*
 * Keeps a list of offsets as a stored object whose record reserves room for maxSize entries, so
 * the record keeps one size while the list changes. save writes the type code, maxSize, the
 * current count and maxSize offset slots, while Load reads the two ints back and then only the
 * counted offsets.
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.utils.lang.CollectionUtils;

class DListImpl extends DObject
{
	ArrayList<DOffset> list = new ArrayList<DOffset>();
	int maxSize = 0;

	private DListImpl(DOffset o) {
		super(o);
	}

	private DListImpl(DbMgr db, int maxSize)
	{
		this.maxSize = maxSize;
		// createObject sizes the new record through binarySize, so maxSize must be set before this
		// call.
		createObject(db);
	}

	static DListImpl createNew(DbMgr db, int maxSize)
	{
		return new DListImpl(db, maxSize);
	}

	@Override
	public IRandomAccessFile save() throws IOException {
		IRandomAccessFile raf = super.save();
		raf.writeInt(this.maxSize);
		raf.writeInt(list.size());
		// Writes exactly maxSize slots so the record matches binarySize, e.g. maxSize 4 holding 2
		// entries writes both offsets, then ZERO twice.
		for (int i = 0; i < this.maxSize; i++) {
			((i < this.list.size()) ? this.list.get(i) : DOffset.ZERO).write(raf);
		}
		return raf;
	}

	@Override
	public int binarySize() {
		// Type code, maxSize int, count int, then one slot per entry: maxSize 4 gives 2+4+4+4*4 =
		// 26 bytes.
		return super._binarySize() + 4 + 4 + DOffset.binaryLength() * this.maxSize;
	}


	static class Load implements DbMgrObjectLoader
	{
		@Override
		public DObject load(DbMgr db, IRandomAccessFile raf, DOffset o)
				throws IOException
		{
			DListImpl r = new DListImpl(o);
			r.maxSize = raf.readInt();
			int listSize = raf.readInt();
			// Only listSize offsets are read and the padding slots are left unread; stored zeros
			// come back as DOffset.ZERO.
			CollectionUtils.append(r.list, DOffset.read(db, raf, listSize));
			return r;
		}

		public Class<? extends IDObject> getHostClass() {
			return DListImpl.class;
		}
	}


	void add(DOffset o) {
		this.list.add(o);
		this.setDirty();
	}

	public DOffset remove(int index) {
		DOffset removed = this.list.remove(index);
		this.setDirty();
		return removed;
	}

	public boolean remove(DOffset obj) {
		// The object is marked dirty even when nothing matched.
		final boolean removed = this.list.remove(obj);
		this.setDirty();
		return removed;
	}

	public void add(int index, DOffset obj) {
		this.list.add(index, obj);
		this.setDirty();
	}
}
