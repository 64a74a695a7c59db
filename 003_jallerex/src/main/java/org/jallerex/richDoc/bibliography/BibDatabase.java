/*
 * Holds the single persistent bibliography database: a DbMgr over a file whose root object is a
 * tree map keyed by the ordinals of ROOTS. That map holds the record-ID index, the user-ID index,
 * the top domain and the type-string index. getInstance creates the instance lazily, and the
 * static getDb hands out its manager, which domains and records use to create objects. Records are
 * indexed through registerItem and looked up by either ID. Changes are broadcast to registered
 * listeners through the package-private fire methods, and the tree can be dumped as XML under a
 * bibDatabase element.
 */
package org.jallerex.richDoc.bibliography;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.utils.db.DLong;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.db.DbInitException;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrInfo;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.db.IDObject;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.xml.XmlWriter;

public class BibDatabase
{
    private static final boolean TEST_CREATE = false;

    /**
     * Loaders for the bibliography's own persistent types; createMgr appends them after the
     * manager's common loaders.
     */
    private static final DbMgrObjectLoader[] LOADERS =
    {
        new BibDomain.Load(),
        new BibRecord.Load(),
        new DomainList.Load(),
        new ItemList.Load(),
    };

    /**
     * The singleton, assigned in the constructor only after createMgr returns, so it is still null
     * while the manager is being created.
     */
    private static BibDatabase db;

    private DbMgr mgr;

    private BibDatabase()
    {
        createMgr();
        db = this;
    }

    public static DbMgr getDb()
    {
        return getInstance().mgr;
    }

    /**
     * Creates the instance on the first call; later calls return that same instance.
     */
    public static BibDatabase getInstance()
    {
        if (db == null)
        {
            try
            {
                new BibDatabase();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
        }
        return db;
    }

    /**
     * The root map's keys are these ordinals, stored in the database file, so reordering or
     * inserting constants would make an existing file's roots resolve to the wrong entries.
     */
    private static enum ROOTS
    {
        ITEM_ID_INDEX,
        ITEM_USER_ID_INDEX,
        TOP_DOMAIN,
        TYPE_INDEX;
    }

    protected void createMgr() throws DbInitException
    {
        mgr = new DbMgr(
            getDbFile(), 
            getClass().getName(),
            new DbMgrInfo()
            {
                public DbMgrObjectLoader[] getLoaders()
                {
                    return ArrayUtils.concatenate(DbMgr.COMMON_LOADERS, LOADERS);
                }
        
                public void initialize(DbMgr db)
                {
                    // Runs for a new database and builds the root map with one entry per ROOTS
                    // constant. The top domain uses the BibDomain constructor that takes this
                    // manager directly instead of going through getDb.
                    DTreeMap<IDObject, IDObject> rootMap = DTreeMap.createNew(db);
                    rootMap.put(DLong.createNew(db, ROOTS.ITEM_ID_INDEX.ordinal()), DTreeMap.createNew(db));
                    rootMap.put(DLong.createNew(db, ROOTS.ITEM_USER_ID_INDEX.ordinal()), DTreeMap.createNew(db));
                    rootMap.put(DLong.createNew(db, ROOTS.TOP_DOMAIN.ordinal()), new BibDomain(db, null));
                    rootMap.put(DLong.createNew(db, ROOTS.TYPE_INDEX.ordinal()), DTreeMap.createNew(db));
                }
        
                public void finalize(DbMgr db)
                {
                }
            },
            true)
            {
                @Override
                public synchronized void shutDown(boolean waitForAWTShutdown)
                {
                    // Logs, at finer level, the stack trace of whatever requested shutdown, then
                    // shuts down as usual.
                    LoggerUtils.finer(this.getClass(), StringUtils.getStackTrace());
                    super.shutDown(waitForAWTShutdown);
                }
    
                @Override
                protected boolean needsInitialization()
                {
                    // When the manager reports that initialization is needed, IOUtils.mkdirs is
                    // run on the database path first.
                    boolean needsInit = super.needsInitialization();
                    if (needsInit)
                    {
                        IOUtils.mkdirs(BibDatabase.getDbFile());
                    }
                    return needsInit;
                }
            };
    }

    private DTreeMap<IDObject, IDObject> getRootMap()
    {
        return (DTreeMap<IDObject, IDObject>) mgr.getRoot();
    }

    public BibDomain getRootDomain()
    {
        // Root lookups build a plain DLong key from the ordinal, whereas initialize stored keys
        // made with DLong.createNew.
        return (BibDomain) getRootMap().get(new DLong(ROOTS.TOP_DOMAIN.ordinal()));
    }

    private DTreeMap<DString, BibRecord> getItemIdIndex()
    {
        return (DTreeMap<DString, BibRecord>) getRootMap().get(
            new DLong(ROOTS.ITEM_ID_INDEX.ordinal()));
    }

    private DTreeMap<DString, BibRecord> getItemUserIdIndex()
    {
        return (DTreeMap<DString, BibRecord>) getRootMap().get(
            new DLong(ROOTS.ITEM_USER_ID_INDEX.ordinal()));
    }

    private DTreeMap<DString, DString> getTypeIndex()
    {
        return (DTreeMap<DString, DString>) getRootMap().get(
            new DLong(ROOTS.TYPE_INDEX.ordinal()));
    }

    /**
     * A system property named after this class plus .path, for example
     * org.jallerex.richDoc.bibliography.BibDatabase.path, overrides the default location under the
     * user's home directory.
     */
    public static File getDbFile()
    {
        String customPath = System.getProperty(BibDatabase.class.getName() + ".path");
        return (customPath != null)
            ? new File(customPath)
            : new File(IOUtils.getUserHome() + "/jallerex/bibliography/.database");
    }

    /**
     * Writes the whole database to .bibDump.xml in the working directory and then exits.
     */
    public static void main(String[] args) throws IOException
    {
        testDumpDb();
        System.exit(0);
    }

    private static void testCreateDb()
    {
        db = getInstance();
        BibDomain root = db.getRootDomain();
        BibDomain newDomain = new BibDomain("DOMAIN#1");
        BibRecord item = new BibRecord("item", BibType.unstructured);
        item.setValue("title", "RALVAZO MANUAL");
        item.setValue("author", "Jan Nov\u00e1k");
        newDomain.getItems().add(item);
        root.getSubdomains().add(newDomain);
    }

    private static void testDumpDb() throws IOException
    {
        db = getInstance();

        XmlWriter writer = null;
        try
        {
            writer = new XmlWriter(
                new PrintWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(".bibDump.xml"),
                        StringUtils.UTF8)));
            db.getRootDomain().dump(writer);
        }
        finally
        {
            if (writer != null) writer.close();
        }
    }

    /**
     * Every record goes into the ID index, but a record enters the user-ID index only when its
     * user-ID object is non-null.
     */
    void registerItem(BibRecord item)
    {
        registerById(item);
        registerByUserId(item);
    }

    void unregisterItem(BibRecord item)
    {
    }

    private void registerByUserId(BibRecord item)
    {
        DString userIdObject = item.getUserIdObject();
        if (userIdObject != null)
        {
            getItemUserIdIndex().put(userIdObject, item);
        }
    }

    private void registerById(BibRecord item)
    {
        getItemIdIndex().put(item.getIdObject(), item);
    }

    /**
     * Looks the record up using a transient DString key built from the given value.
     */
    public BibRecord getItemByID(String value)
    {
        return getItemIdIndex().get(new DString(value));
    }

    public BibRecord getItemByUserId(String value)
    {
        return getItemUserIdIndex().get(new DString(value));
    }

    /**
     * Interns type names. The first call for a type creates a persistent DString and maps it to
     * itself, and later calls for that type return the same object, so each name is stored once.
     */
    DString getTypeString(BibType type)
    {
        DTreeMap<DString, DString> typeIndex = getTypeIndex();
        String value = type.toString();
        DString valueObject = typeIndex.get(new DString(value));
        if (valueObject == null)
        {
            valueObject = DString.createNew(mgr, value);
            typeIndex.put(valueObject, valueObject);
        }
        return valueObject;
    }

    /**
     * Writes UTF-8 through a buffered stream, and the writer is closed even when dumping fails.
     */
    public void dump(String path) throws IOException
    {
        XmlWriter writer = null;
        try
        {
            writer = new XmlWriter(new PrintWriter(
                new OutputStreamWriter(new BufferedOutputStream(
                    new FileOutputStream(path)), StringUtils.UTF8)));
            dump(writer);
        }
        finally
        {
            if (writer != null)
            {
               writer.close();
            }
        }
    }

    public void dump(XmlWriter writer)
    {
        writer.writeStartElement("bibDatabase");
        getRootDomain().dump(writer);
        writer.writeEndElement("bibDatabase");
    }


    /**
     * Listeners live only in memory on this instance and are never persisted; the fire methods
     * notify them in the order they were added.
     */
    private ArrayList<BibDatabaseListener> listeners = new ArrayList<BibDatabaseListener>(); 

    public void addBibDatabaseListener(BibDatabaseListener listener)
    {
        listeners.add(listener);
    }

    public void removeBibDatabaseListener(BibDatabaseListener listener)
    {
        listeners.remove(listener);
    }

    /*
     * package-private!!
     */
    void fireEntityAdded(BibDomain domain, int index, BibEntity entity)
    {
        for (BibDatabaseListener listener: listeners)
        {
            listener.entityAdded(domain, index, entity);
        }
    }

    /*
     * package-private!!
     */
    void fireEntityRemoved(BibDomain domain, int index, BibEntity entity)
    {
        for (BibDatabaseListener listener: listeners)
        {
            listener.entityRemoved(domain, index, entity);
        }
    }

    /*
     * package-private!!
     */
    void fireEntityChanged(BibEntity entity)
    {
        for (BibDatabaseListener listener: listeners)
        {
            listener.entityChanged(entity);
        }
    }

}
