/*
 * Persistent list of a host BibDomain's child domains. Adding or removing a child keeps that
 * child's parent offset in sync and fires a database event carrying the host and index.
 */
package org.jallerex.richDoc.bibliography;

import java.io.IOException;

import org.jallerex.utils.db.DObject;
import org.jallerex.utils.db.DOffset;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.db.GenericList;
import org.jallerex.utils.db.IRandomAccessFile;

@SuppressWarnings("unchecked")
class DomainList extends GenericList<BibDomain>
{
	/**
	 * Must be set before add, which uses it for the parent offset and the event.
	 */
	BibDomain host;

	private DomainList(DOffset offset)
	{
		super(offset);
	}

	private DomainList(DbMgr mgr, int size)
	{
		super(mgr, size);
	}

	@Override
	public boolean remove(Object object)
	{
		// Goes through remove(int) so the parent reset and the event also happen; returns false
		// when the object is not found.
		int index = indexOf(object);

		if(index != -1)
			remove(index);

		return index != -1;
	}

	@Override
	public BibDomain remove(int index)
	{
		BibDomain removed = super.remove(index);
		// A removed domain is detached by resetting its parent to ZERO.
		removed.parent = DOffset.ZERO;
		
		BibDatabase.getInstance().fireEntityRemoved(host, index, removed);

		return removed;
	}

	@Override
	public boolean add(BibDomain object)
	{
		return super.add(object);
	}

	@Override
	public void add(int index, BibDomain object)
	{
		// Detaches the domain from any current parent first, so it belongs to one list at a time.
		object.removeFromParent();
		super.add(index, object);
		object.parent = host.getOffset();

		BibDatabase.getInstance().fireEntityAdded(host, index, object);
	}

	static class Load implements DbMgrObjectLoader
	{
		public DObject load(DbMgr db, IRandomAccessFile file, DOffset offset) throws IOException
		{
			DomainList list = new DomainList(offset);
			list.loadImpl(db, file);

			return list;
		}

		public Class<DomainList> getHostClass()
		{
			return DomainList.class;
		}
	}

	static DomainList _createNew(DbMgr mgr, int size)
	{
		return new DomainList(mgr, size);
	}
}
