/*
 * Position of a record inside a DbMgr, kept as an int and stored as four bytes. Position 0 means
 * no record: reads turn it into the shared ZERO instance, which has no DbMgr, so get and getCached
 * return null for it. Equality needs both the same position and the same DbMgr instance, while
 * ordering uses the position only. As a GraphNode its follow-ups are those of the object it
 * resolves to.
 */
package org.jallerex.utils.db;

import java.io.IOException;

import org.jallerex.utils.algorithms.GraphNode;
import org.jallerex.utils.lang.HexEncoder;

public class DOffset implements Comparable, GraphNode
{
	private DbMgr db;

	public DbMgr getDb() {
		return db;
	}

	public DOffset(DbMgr db, long offset) {
		// The position is kept as an int, so anything above Integer.MAX_VALUE is rejected.
		if (offset > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("offset " + offset + " is too large");
		}
		this.db = db;
		this.offset = (int) offset;
	}

	public long longValue() {
		return this.offset;
	}

	public int getOffset() {
		return this.offset;
	}

	public int compareTo(Object obj)
	{
		if (!(obj instanceof DOffset))
			throw new IllegalArgumentException("cannot compare DOffset with "+obj.getClass());
		final long l1 = this.longValue();
		final long l2 = ((DOffset)obj).longValue();
		if (l1 == l2)
			return 0;
		// Returns -1, 0 or 1, e.g. 16 against 40 gives -1.
		return (l1 < l2) ? -1 : 1;
	}

	private static int binaryLength = 4;

	public static int binaryLength() {
		return binaryLength;
	}

	public void write(IRandomAccessFile raf) throws IOException
	{
		raf.writeInt(this.offset);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DOffset))
			return false;
		final DOffset o = (DOffset) obj;
		// DbMgr is compared by reference, so equal positions in two DbMgr instances are unequal.
		return this.longValue() == o.longValue() && this.db == o.db;
	}

	public static DOffset read(DbMgr db, IRandomAccessFile raf) throws IOException
	{
		final int offset = raf.readInt();
		// A stored 0 maps to the shared ZERO rather than a new instance tied to db.
		return (offset == 0) ? DOffset.ZERO : new DOffset(db, offset);
	}

	public static DOffset[] read(DbMgr db, IRandomAccessFile raf, final int length) throws IOException
	{
		// All length ints are read in one call before being wrapped; each zero becomes ZERO.
		int[] offsets = raf.readInts(length);
		DOffset[] list =  new DOffset[length];
		for (int i=0; i<length; i++)
			list[i] = (offsets[i] == 0) ? DOffset.ZERO : new DOffset(db, offsets[i]);
		return list;
	}

	@Override
	public String toString() {
		return HexEncoder.toHex(this.offset, 9);
	}

	@Override
	public int hashCode() {
		// Position XOR the DbMgr hash; ZERO hashes to 0 ^ 0 = 0.
		return this.offset ^ (this.db != null ? this.db.hashCode() : 0);
	}

	public static final DOffset ZERO = new DOffset(null, 0);

	@Override
	public DOffset[] getFollowUps() {
		final IDObject o = get();
		// Null both for an offset without a DbMgr and when no object is returned.
		if (o == null)
			return null;
		return o.getFollowUps();
	}

	public IDObject get() {
		// get and getCached differ only in the flag passed to getObject.
		return (this.db != null) ? this.db.getObject(this, false) : null;
	}

	public IDObject getCached() {
		return (this.db != null) ? this.db.getObject(this, true) : null;
	}

	private int offset;
}
