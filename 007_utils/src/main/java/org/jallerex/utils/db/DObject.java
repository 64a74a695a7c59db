/*
 * Base for stored objects. Each one holds its offset in a DbMgr and begins its record with a
 * two-byte code that the DbMgr gives for its runtime class. New objects get space through
 * createObject, which appends binarySize bytes, registers the object and queues it as dirty.
 * Loaded objects are registered by the offset constructor. Subclasses extend save and binarySize
 * by appending their fields after the code. A static counter rises in each constructor and falls
 * on finalization.
 */
package org.jallerex.utils.db;

import java.io.IOException;

public abstract class DObject implements IDObject
{
	private boolean dirty = false;
	protected DOffset offset = DOffset.ZERO;
	protected static final int typeCodeBinaryLength = 2;

	@Override
	public IRandomAccessFile save() throws IOException
	{
		return this.saveObject();
	}

	protected IRandomAccessFile saveObject() throws IOException
	{
		// The stream comes from this object's own offset; subclasses keep writing their fields to
		// the returned stream after the type code.
		IRandomAccessFile raf = this.getStream();
		raf.writeShort(this.offset.getDb().getCodeForType(this.getClass()));
		return raf;
	}

	protected IRandomAccessFile getStream()
	{
		return this.offset.getDb().getStream(this.offset);
	}

	protected IRandomAccessFile getStreamContinue()
	{
		return this.offset.getDb().getStream();
	}

	private static int instances = 0;

	protected DObject() {
		synchronized (DObject.class) { instances++; }
	}

	protected DObject(DOffset offset) {
		synchronized (DObject.class) { instances++; }
		this.offset = offset;
		// Loaded objects register with the DbMgr named by their offset, so that offset must carry
		// a DbMgr.
		this.register();
	}

	public static int getInstances() {
		synchronized (DObject.class) { return instances; }
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		synchronized (DObject.class) { instances--; }
	}

	private void register()
	{
		this.offset.getDb().register(this);
	}

	public abstract int binarySize();

	protected int _binarySize()
	{
		return DObject.typeCodeBinaryLength;
	}

	protected static IDObject getObject(DOffset offset)
	{
		return (offset.getDb() != null)
			? offset.getDb().getObject(offset, false)
			: null;
	}

	protected void createObject(DbMgr db)
	{
		// binarySize is called here, so subclass fields it depends on must already be set.
		this.offset = new DOffset(db, db.append(this.binarySize()));
		this.register();
		// Clearing the flag first makes setDirty pass its check and hand the object to dirtySet,
		// even if it was marked earlier.
		this.dirty = false;
		this.setDirty();
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}


	protected void setDirty() {
		// The flag makes dirtySet run once until resetDirty clears it, so the next change queues
		// the object again.
		if (!this.dirty) {
			this.dirty = true;

			this.offset.getDb().dirtySet(this);
		}
	}

	@Override
	public void resetDirty() {
		this.dirty = false;
	}

	public DOffset getOffset() {
		return this.offset;
	}

	public String identity() {
		return ""+super.hashCode();
	}

	@Override
	public int compareTo(IDObject o) {
		// Orders objects by their record position only.
		return this.offset.compareTo(o.getOffset());
	}

	@Override
	public DOffset[] getFollowUps() {
		return null;
	}

	@Override
	public Boolean hasFollowUps() {
		return null;
	}

	@Override
	public String[] getFollowUpNames() {
		return null;
	}

	@Override
	public int hashCode() {
		// Objects at one offset hash alike; any object still at ZERO hashes to 31*0 = 0.
		if (this.offset != null)
			return 31 * this.offset.hashCode();
		return super.hashCode();
	}
}
