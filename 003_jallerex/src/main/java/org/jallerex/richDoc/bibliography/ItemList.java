/*
 * A persistent list of BibRecord objects that belong to one BibDomain, built on GenericList.
 * Indexed add and remove keep each record's parent offset in step with its membership and report
 * the change to the BibDatabase singleton. The boolean remove goes through indexOf and the indexed
 * remove. New lists come from _createNew, and stored ones are rebuilt by the nested loader through
 * loadImpl.
 */
package org.jallerex.richDoc.bibliography;

import java.io.IOException;

import org.jallerex.utils.db.DObject;
import org.jallerex.utils.db.DOffset;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.db.GenericList;
import org.jallerex.utils.db.IRandomAccessFile;

class ItemList extends GenericList<BibRecord>
{
    /**
     * Owning domain. Its offset is written into the parent of each record added by index, and it
     * is passed with every add and remove event, so it must be set before an indexed add.
     */
    BibDomain host;

    private ItemList(DOffset offset)
    {
        super(offset);
    }

    private ItemList(DbMgr mgr, int size)
    {
        super(mgr, size);
    }

    @Override
    public boolean remove(Object object)
    {
        // indexOf finds only the first equal element, so a duplicate stays in the list; false is
        // returned and nothing fires when the object is absent.
        int index = indexOf(object);
        if (index != -1)
            remove(index);
        return index != -1;
    }

    @Override
    public BibRecord remove(int index)
    {
        BibRecord removed = super.remove(index);
        // DOffset.ZERO marks the record as detached. The event then carries the index the record
        // had before removal.
        removed.parent = DOffset.ZERO;
        BibDatabase.getInstance().fireEntityRemoved(host, index, removed);
        return removed;
    }

    @Override
    public boolean add(BibRecord object)
    {        
        return super.add(object);        
    }

    @Override
    public void add(int index, BibRecord object)
    {
        // removeFromParent runs before the insert. parent is set and the event fires only after
        // super.add returns, so an insert that throws leaves parent and listeners untouched.
        object.removeFromParent();
        super.add(index, object);
        object.parent = host.getOffset();
        BibDatabase.getInstance().fireEntityAdded(host, index, object);
    }

    static class Load implements DbMgrObjectLoader
    {

        @Override
        public DObject load(DbMgr db, IRandomAccessFile f, DOffset offset) throws IOException
        {
            // The list is constructed at its stored offset first, and loadImpl then fills it from
            // the file.
            ItemList list = new ItemList(offset);
            list.loadImpl(db, f);
            return list;
        }

        @Override
        public Class<ItemList> getHostClass()
        {
            return ItemList.class;
        }
    }
    
    static ItemList _createNew(DbMgr mgr, int size)
    {
        return new ItemList(mgr, size);
    }
}
