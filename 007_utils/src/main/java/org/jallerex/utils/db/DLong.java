/*
 * Wraps a long that either lives only in memory ("light") or is stored in the database as a type
 * code followed by eight bytes. The public constructor and clone give light objects, which never
 * mark themselves dirty. commit turns the current value into a new stored object, and Load
 * rebuilds a stored one from its offset. Comparison is by value and only against other DLong
 * objects.
 */
package org.jallerex.utils.db;

import java.io.IOException;

public class DLong extends DObject implements ILightObject
{
	protected long value;
	private boolean light;

	private DLong(DOffset o) {
		super(o);
	}

	public DLong(long value) {
		this.value = value;
		// A light object keeps offset ZERO, whose DbMgr is null, so setValue must not reach
		// setDirty for it.
		light = true;
	}

	private DLong(DbMgr db, long value)
	{
		this.value = value;
		this.createObject(db);
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long value) {
		// An equal value skips the write, so an unchanged stored object is not queued as dirty.
		if (this.value != value) {
			this.value = value;
			if (!light)
				this.setDirty();
		}
	}

	/**
	 * Returns a new stored object; this one stays light and unchanged.
	 */
	public IDObject commit(DbMgr db) {
		return createNew(db, value);
	}

	public boolean isLight() {
		return light;
	}

	public static DLong createNew(DbMgr db, long value)
	{
		return new DLong(db, value);
	}

	public IRandomAccessFile save() throws IOException
	{
		final IRandomAccessFile r = super.save();
		r.writeLong(value);
		return r;
	}


	public int binarySize()
	{
		// Two-byte type code plus the eight-byte long gives 10 bytes.
		return this._binarySize() + 8;
	}



	static class Load implements DbMgrObjectLoader
	{
		public DObject load(DbMgr db, IRandomAccessFile raf, DOffset o)
				throws IOException
		{
			final DLong r = new DLong(o);
			r.value = raf.readLong();
			return r;
		}

		public Class<? extends IDObject> getHostClass() {
			return DLong.class;
		}
	}

	@Override
	public String toString() {
		return "" + value;
	}

	@Override
	public int compareTo(IDObject o) {
		if (!(o instanceof DLong))
			throw new IllegalArgumentException("cannot compare DLong with " + o);
		return new Long(value).compareTo(new Long(((DLong) o).value));
	}

	@Override
	public DLong clone()
	{
		try {
			DLong c = (DLong) super.clone();
			c.light = true;
			// Resetting the offset detaches the copy from the original's record, and light keeps
			// its changes from being queued.
			c.offset = DOffset.ZERO;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

	}
}
