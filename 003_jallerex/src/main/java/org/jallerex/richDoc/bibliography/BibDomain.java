/*
 * Persists a bibliography domain, a node in a tree of domains that also holds a list of records.
 * Its stored form is four offsets: title, parent, subdomain list and item list. save writes them
 * and load reads them in that same order, and binarySize counts them. The title and children are
 * separate persistent objects reached through those offsets. Mutations mark the object dirty, and
 * title changes are announced to database listeners.
 */
package org.jallerex.richDoc.bibliography;

import java.io.IOException;
import java.util.List;

import org.jallerex.utils.db.DObject;
import org.jallerex.utils.db.DOffset;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.db.IRandomAccessFile;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.xml.XmlWriter;

public class BibDomain extends DObject implements BibEntity
{

    /**
     * DOffset.ZERO marks an absent title.
     */
    private DOffset title = DOffset.ZERO;
    private DOffset subdomainsList;
    private DOffset itemsList;
    /**
     * Left package-private; ZERO, the initial value, stands for no parent.
     */
    DOffset parent = DOffset.ZERO;

    public BibDomain(String title)
    {
        this(BibDatabase.getDb(), title);
    }

    /**
     * Takes the manager explicitly, as BibDatabase does when creating the top domain during
     * initialization. Each new domain gets fresh, empty subdomain and item lists.
     */
    BibDomain(DbMgr db, String title)
    {
        createObject(db);
        if (title != null)
        {
            this.title =  DString.createNew(db, title).getOffset();
        }
        this.subdomainsList = DomainList._createNew(db, 0).getOffset();
        this.itemsList = ItemList._createNew(db, 0).getOffset();
        setDirty();
    }

    @Override
    public BibDomain getParent()
    {
       return (BibDomain)parent.get();
    }

    private BibDomain(DOffset offset)
    {
        super(offset);
    }

    /**
     * The base size plus four offsets, matching the four that save writes.
     */
    public int binarySize()
    {
        return _binarySize()
            + 4*DOffset.binaryLength();
    }
    
    static class Load implements DbMgrObjectLoader
    {

        public DObject load(
            DbMgr db,
            IRandomAccessFile f,
            DOffset offset) throws IOException
        {
            BibDomain domain = new BibDomain(offset);
            domain.load(db, f);
            return domain;
        }

        public Class<BibDomain> getHostClass()
        {
            return BibDomain.class;
        }
    }

    /**
     * The field order here must match save; changing either one breaks reading of existing files.
     */
    protected void load(DbMgr db, IRandomAccessFile f) throws IOException
    {
        this.title = DOffset.read(db, f);
        this.parent = DOffset.read(db, f);
        this.subdomainsList = DOffset.read(db, f);
        this.itemsList = DOffset.read(db, f);
    }
    
    @Override
    public IRandomAccessFile save() throws IOException
    {
        IRandomAccessFile file = super.save();
        title.write(file);
        parent.write(file);
        subdomainsList.write(file);
        itemsList.write(file);
        return file;
    }

    /**
     * Each call points the list's host back at this domain before handing the list out.
     */
    public List<BibDomain> getSubdomains()
    {
        DomainList list = (DomainList)subdomainsList.get();
        list.host = this;
        return list; 
    }

    public List<BibRecord> getItems()
    {
        ItemList list = (ItemList)itemsList.get();
        list.host = this;
        return list; 
    }

    public String getTitle()
    {
        DString title = (DString)this.title.get();
        return title != null
            ? title.getValue()
            : null;
    }

    public void setTitle(String title)
    {
        // Each non-null title creates a new persistent string, while null resets the offset to
        // ZERO.
        this.title = (title != null)
            ? DString.createNew(BibDatabase.getDb(), title).getOffset() 
            : DOffset.ZERO;
        setDirty();
        BibDatabase.getInstance().fireEntityChanged(this);
    }

    public void dump(XmlWriter writer)
    {
        writer.writeStartElement("domain");
        if (getTitle() != null)
        {
            writer.writeAttributeString("title", getTitle());
        }

        for (BibDomain subDomain: getSubdomains())
        {
            subDomain.dump(writer);
        }

        for (BibRecord item: getItems())
        {
            item.dump(writer);
        }
        writer.writeEndElement("domain");
    }

    @Override
    public void destroy()
    {
        // Iterates over copies because destroying a subdomain removes it from this domain's live
        // subdomain list.
        for (BibDomain subDomain: CollectionUtils.createCopy(getSubdomains()))
        {
            subDomain.destroy();
        }

        for (BibRecord item: CollectionUtils.createCopy(getItems()))
        {
            item.destroy();
        }

        BibDomain parent = getParent();
        if (parent != null)
        {
            parent.getSubdomains().remove(this);
        }
    }

    /**
     * Walks up the parent chain. For example, with domain A holding B and B holding record C,
     * A.isAncestorOf(C, false) sees that C's parent B is not A, recurses on B, and finds that B's
     * parent is A, giving true. The reflexive flag matters only when the entity is this domain
     * itself.
     */
    public boolean isAncestorOf(BibEntity entity, boolean reflexive)
    {
        if (entity == this)
        {
            return reflexive;
        }
        else
        {
            BibDomain parent = entity.getParent();
            if (parent == null)
            {
                return false;
            }
            if (parent == this)
            {
                return true;
            }
            
            return isAncestorOf(parent, false);
        }

    }

    @Override
    public void removeFromParent()
    {
        BibDomain parent = getParent();
        if (parent != null)
        {
            parent.getSubdomains().remove(this);
        }
    }
}
