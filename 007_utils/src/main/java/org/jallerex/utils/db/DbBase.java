/*
 * Base for an object database built on a DbMgr whose root map holds named DTreeMaps, looked up by
 * name and created on first use. Each registered class gets a primary index keyed by its key-field
 * value, or by the object itself when there is no key field, plus optional secondary indexes
 * described by IndexSpec. Links between classes are registered as ClassLink endpoint pairs, and
 * deleteObject walks them to detach peers and cascade deletes. Subclasses supply createMgr and
 * getDbPathName, and must call registerClass, registerIndex and registerLink before objects are
 * added, deleted, dumped or imported. dump writes one XML file per class, and importDb rebuilds
 * the database from a zip of such files in two passes.
 */
package org.jallerex.utils.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.SuppressCloseInputStream;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public abstract class DbBase {
	protected DbMgr mgr;
	protected static DbBase db;
	protected static Hashtable<String, DbBase> dbsByName = new Hashtable<String, DbBase>();
	protected static Hashtable<DbMgr, DbBase> dbsByMgr = new Hashtable<DbMgr, DbBase>();
	/**
	 * Filled by registerClass; import resolves a table's class attribute to its handler factory
	 * through this map.
	 */
	protected Hashtable<String, DSimpleCompoundObject.XmlHandlerFactory> tagNameToHandlerFactory = new Hashtable<String, DSimpleCompoundObject.XmlHandlerFactory>();
	protected Hashtable<Class<? extends DSimpleCompoundObject>, String> classToTagName = new Hashtable<Class<? extends DSimpleCompoundObject>, String>();
	/**
	 * Each link is stored under both of its endpoint classes, so a lookup from either side finds
	 * it.
	 */
	private Hashtable<Class<? extends DSimpleCompoundObject>, HashSet<ClassLink>> clazzToLinks = new Hashtable<Class<? extends DSimpleCompoundObject>, HashSet<ClassLink>>();
	private HashSet<IndexSpec> linkStarts = new HashSet<IndexSpec>();
	private HashSet<IndexSpec> linkEnds = new HashSet<IndexSpec>();
	/**
	 * Keyed by the exact class an IndexSpec names; superclass indexes are not inherited.
	 */
	private Hashtable<Class<? extends DSimpleCompoundObject>, ArrayList<IndexSpec>> indexesByClass = new Hashtable<Class<? extends DSimpleCompoundObject>, ArrayList<IndexSpec>>();
	private String key;

	/**
	 * Returned directly to callers, so every caller shares and can change this one map.
	 */
	private final Hashtable<String, DString> persistentStringsCache = new Hashtable<String, DString>();;

	public Hashtable<String, DString> getPersistentStringsCache() {
		return persistentStringsCache;
	}

	protected abstract File getDbPathName();

	/**
	 * createMgr runs inside the constructor, before any subclass field initializers, so it must
	 * not depend on subclass fields.
	 */
	public DbBase() throws DbInitException {
		createMgr();
	}

	/**
	 * The key is assigned before createMgr so that the implementation can read getKey().
	 */
	public DbBase(String key) throws DbInitException {
		this.key = key;
		createMgr();
	}
    public String getKey() {
		return key;
	}

    public static DbMgr getDb() {
    	return getInstanceBase().mgr;
    }
    
    public DbMgr getMgr() {
		return mgr;
	}
	
	protected abstract void createMgr() throws DbInitException;
    public static DbBase getInstanceBase() {
		return db;
	}
    
    public static DbBase getInstanceBase(String key) {
		return db;
	}
    
    
	protected void registerClass(DSimpleCompoundObject.XmlHandlerFactory factory) {
		tagNameToHandlerFactory.put(factory.getTagName(), factory);
		classToTagName.put(factory.getHostClass(), factory.getTagName());
	}
	
	/**
	 * The index map is named by the class's fully qualified name, for example
	 * "com.example.Person", and getMap creates it if it is missing.
	 */
	public <T extends DSimpleCompoundObject > DTreeMap<IDObject, T> getClassIndex(Class<? extends T> clazz) {
		return getMap(clazz.getName());
	}

	public <T extends DSimpleCompoundObject > T getInstanceFromIndex(Class<T> clazz, IDObject key) {
		return getClassIndex(clazz).get(key);
	}
	/**
	 * A String key becomes a DString and a Long key becomes a DLong; any other key must already be
	 * an IDObject.
	 */
	public <T extends DSimpleCompoundObject> T getInstanceFromIndex(Class<T> clazz, Object key) {
		if (key == null)
			return null;
		return getClassIndex(clazz).get(wrapValueLight(key));
	}
	
	/**
	 * The raw offset is wrapped in a DDummyObject so it can serve as the lookup key.
	 */
	public <T extends DSimpleCompoundObject > T getInstanceFromIndex(Class<T> clazz, long offset) {
		return getInstanceFromIndex(clazz, new DDummyObject(new DOffset(getMgr(), offset)));
	}

	public IDObject getInstanceFromIndex(IndexSpec indexSpec, Object value) {
		DTreeMap<? extends IDObject, ? extends IDObject> map = getMap(indexSpec.getMapName());
		if (map == null)
			return null;
		return map.get(wrapValueLight(value));
	}
	
	/**
	 * These wrappers are built without the manager and are used only for lookups, not stored.
	 */
	private static IDObject wrapValueLight(Object key) {
		return key instanceof String ? new DString((String) key)
				: (key instanceof Long ? new DLong((Long) key) : (IDObject) key);
	}

	private DTreeMap<IDObject, IDObject> getRoot() {
		return (DTreeMap<IDObject, IDObject>) mgr.getRoot();
	}
	
	public <KK extends IDObject, VV extends IDObject> DTreeMap<KK, VV> getMap(final String name) {
		DTreeMap<IDObject, IDObject> root = getRoot();
		// The lookup uses a temporary DString; only a missing map triggers a persistent
		// DString.createNew key and a new DTreeMap under the root.
		DTreeMap<KK, VV> map = (DTreeMap<KK, VV>) root.get(new DString(name));
		if (map == null) {
			map = DTreeMap.createNew(mgr);
			root.put(DString.createNew(mgr, name), (DTreeMap) map);
		}
		return map;
	}

	public void addObject(DSimpleCompoundObject object) {
		String key = object.getKeyField();
		// Classes without a key field are indexed by the object itself, which matches how
		// removeObject looks them up.
		this.<DSimpleCompoundObject>getClassIndex(object.getClass()).put(key != null ? object.get(new DString(key)) : (IDObject) object,
				object);
		// Secondary indexes map field value to object, and fields that are null are skipped.
		for (IndexSpec spec : getIndexesForClass(object)) {
			IDObject value = object.get(new DString(spec.getFieldName()));
			if (value != null) {
				DTreeMap<IDObject, DSimpleCompoundObject> map = getMap(spec.getMapName());
				map.put(value, object);
			}
		} 
				
	}
	
	public void deleteObject(DSimpleCompoundObject object) {
		// Links are checked on the class and each registered ancestor, so a link declared on a
		// superclass also detaches instances of subclasses.
		for (Class<? extends DSimpleCompoundObject> c : getAllKnownSuperclasses(object.getClass())) {
		HashSet<ClassLink> links = clazzToLinks.get(c);
		if (links != null) {
			for (ClassLink link : links) {
				if (link.getFrom().getClazz() == c) {
					maybeRemoveLink(object, link.getFrom(), link.getTo());
				}
				if (link.getTo().getClazz() == c) {
					maybeRemoveLink(object, link.getTo(), link.getFrom());
				}
			}
		}	
		}
		// Primary and secondary index entries are removed only after every link has been detached.
		removeObject(object);
	}

	private void maybeRemoveLink(DSimpleCompoundObject object, ClassLinkEndpoint deletingSide,
			ClassLinkEndpoint otherSide) {
		DString deleteSideFieldName = new DString(deletingSide.getFieldName());
		IDObject value = object.get(deleteSideFieldName);
		// The field is cleared before the peers are visited, so a cascading delete that reaches
		// back to this object finds nothing left to detach.
		object.remove(deleteSideFieldName);
		if (value instanceof DSimpleCompoundObject) {
			unregisterPeer(object, otherSide.getFieldName(), (DSimpleCompoundObject) value, otherSide.isWeak());
		} else if (value instanceof DTreeMap) {
			// A to-many link holds its peers as the keys of a DTreeMap.
			Set<DSimpleCompoundObject> keySet = ((DTreeMap<DSimpleCompoundObject, DDummyObject>) value).keySet();
			for (DSimpleCompoundObject otherObject : keySet) {
				unregisterPeer(object, otherSide.getFieldName(), otherObject, otherSide.isWeak());
			}
		}
	}

	private void unregisterPeer(DSimpleCompoundObject leftObject, String rightFieldName,
			DSimpleCompoundObject rightObject, boolean cascade) {
		DString rightField = new DString(rightFieldName);
		IDObject value = rightObject.get(rightField);
		// The exact class is compared here, not instanceof; a to-many field drops only this
		// object's key, and a to-one field is cleared only if it points at this same object.
		if (value != null && value.getClass() == DTreeMap.class) {
			if (!((DTreeMap<DSimpleCompoundObject, DDummyObject>) value).removeKey(leftObject)) {
				System.err.println("inconsistent link");
			}
		} else if (value ==  leftObject){
			rightObject.remove(rightField);
		} else { 
			// A null or mismatched back reference is only reported on stderr, and processing
			// continues.
			System.err.println("inconsistent link");
		}

		// The cascade flag comes from the other endpoint's isWeak, so a peer on a weak endpoint is
		// deleted recursively through deleteObject.
		if (cascade) {
			deleteObject(rightObject);
		}
	}

	List<IndexSpec> getIndexesForClass(
			DSimpleCompoundObject object) {
		// The lookup uses the exact runtime class, and an empty list is returned when nothing is
		// registered so that callers can loop without a null check.
		ArrayList<IndexSpec> list = indexesByClass.get(object.getClass());
		return list != null ? list : Collections.<IndexSpec>emptyList();
	}

	public boolean removeObject(DSimpleCompoundObject object) {
		if (object == null)
			return false;
		// Objects without a key field are removed from the class index by identity as the key.
		if (object.getKeyField() == null) {
			for (IndexSpec spec : getIndexesForClass(object)) {
				Object value = object.get(new DString(spec.getFieldName()));
				if (value != null) {
					getMap(spec.getMapName()).remove(value);
				}
			}
			return getClassIndex(object.getClass()).remove(object) != null;
		}
		IDObject oldKey = object.get(new DString(object.getKeyField()));
		// Without a key value nothing is removed, not even secondary index entries, and the method
		// returns false.
		if (oldKey == null)
			return false;
		// Index entries are found through the fields' current values, so those values must still
		// match what addObject stored.
		for (IndexSpec spec : getIndexesForClass(object)) {
			Object value = object.get(new DString(spec.getFieldName()));
			if (value != null) {
				getMap(spec.getMapName()).remove(value);
			}
		} 
		// Returns true only when the primary class index actually held an entry for the key.
		return getClassIndex(object.getClass()).remove(oldKey) != null;
	}

	
	public void dump(final IOutputStreamFactory factory) throws IOException {
		try {
			// Each registered class is written to "<tag>.xml"; because the catch block is outside
			// the loop, the first failure stops the remaining files.
			for (final Map.Entry<Class<? extends DSimpleCompoundObject>, String> entry : classToTagName.entrySet()) {
				dumpFile(factory, entry.getValue() + ".xml", new FileDumper() {
					
					@Override
					public void dump(XmlWriter writer) {
						dumpClass(entry.getKey(), writer);
					}
				});
				
			}
		} catch (Throwable e) {
			OutputStream stream = null;
			try {
				// A failure is recorded as a stack trace in error.txt instead of being thrown to
				// the caller.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(factory.createFile("error.txt"), StringUtils.UTF8));
				e.printStackTrace(writer);
				writer.close();
			} finally {
				if (stream != null)
					factory.closeStream(stream);
			}
		}
		
	}
	
	public void dumpFile(IOutputStreamFactory factory, String fileName, FileDumper dumper) throws IOException {
		OutputStream stream = null;
		try {
			stream = factory.createFile(fileName);
			// The output is UTF-8; the flush is needed before the stream is handed back to the
			// factory for closing.
			XmlWriter xmlWriter = new XmlWriter(new PrintWriter(new OutputStreamWriter(stream, StringUtils.UTF8)));
			dumper.dump(xmlWriter);
			xmlWriter.flush();
		} finally {
			// The stream is closed through the factory even if the dumper throws.
			if (stream != null)
				factory.closeStream(stream);
		}
	}
	private void dumpClass(Class<? extends DSimpleCompoundObject> clazz, XmlWriter writer) {
		// Writes one table element, whose class attribute holds
		// ClassUtils.getShortClassName(clazz), and inside it every object in the class index, in
		// the map's iteration order.
		writer.writeStartElement("table", "class", ClassUtils.getShortClassName(clazz));
		for (DSimpleCompoundObject object : getClassIndex(clazz).values()) {
			object.writeXml(writer);
		}
		writer.writeEndElement("table");
	}
	
	public synchronized void importDb(File file) throws IOException {
		synchronized (mgr) {
			try {
				// The old manager is shut down and its file deleted before createMgr builds an
				// empty one, so the import replaces all existing data.
				mgr.shutDown(false);
				getDbPathName().delete();
				createMgr();
				Hashtable<String, DOffset> table = new Hashtable<String, DOffset>();
				// Both passes share one table: the first pass registers every created object
				// through addObject, and the second runs without a listener, reusing what the
				// first recorded in the table.
				importFile(file, true, table);
				importFile(file, false, table);
			} catch (Throwable e) {
				// Any failure, checked or not, reaches the caller as an IOException.
				throw Exceptions.wrap(e, IOException.class);
			}
		}
	}
	
	private void importFile(File file,boolean firstPass,
			Hashtable<String, DOffset> table) throws Exception {
		ZipInputStream stream = null;
		try {
			stream = new ZipInputStream(new FileInputStream(file));
			// Every zip entry is parsed as one table document.
			while (stream.getNextEntry()!=null) {
				importTable(stream, firstPass, table);
			}
		} finally {
			if (stream!=null)
				stream.close();
		}
		
	}

	private class XmlHandlerListener implements DSimpleCompoundObject.XmlHandlerListener{
		public void objectCreated(DSimpleCompoundObject object) {
			addObject(object);
		};
	}

	private static interface FileDumper {
		void dump(XmlWriter writer) throws IOException;		
	}


	private void importTable(ZipInputStream stream, final boolean firstPass, final Hashtable<String, DOffset> table)
			throws Exception {
		// SuppressCloseInputStream keeps the parser from closing the zip stream, which must stay
		// open for the following entries.
		RecursiveDescentSaxHandler.parse(new SuppressCloseInputStream(stream),
				new ElementHandlerAdapter() {
					
					@Override
					public IElementHandler startChildElement(String tagName,
							Attributes attributes) {
						if (tagName.equals("table")) {
							// The class attribute is resolved as a tag name registered by
							// registerClass; an unregistered value yields a null factory, and the
							// createHandler call below then throws.
							DSimpleCompoundObject.XmlHandlerFactory factory = tagNameToHandlerFactory
									.get(attributes.getValue("class"));
							return factory.createHandler(
									firstPass ? new XmlHandlerListener() : null,
									table, getMgr());
						}
						// Only table elements are accepted at this level.
						throw unexpectedTag(tagName);
					}
				});

	}
	
	protected void registerLink(ClassLink link) {
		CollectionUtils.addToHashSetMap(clazzToLinks , link.getFrom().getClazz(), link);
		CollectionUtils.addToHashSetMap(clazzToLinks , link.getTo().getClazz(), link);
		// Only classes named by link endpoints become known classes, which drives the superclass
		// walks below.
		knownClasses.add(link.getFrom().getIndexSpec().getClazz());
		knownClasses.add(link.getTo().getIndexSpec().getClazz());
		linkStarts.add(link.getFrom().getIndexSpec());
		linkEnds.add(link.getTo().getIndexSpec());
	}
	/**
	 * A field counts as a link start if any known class in the spec class's hierarchy declares it;
	 * for example, a link from Base.owner makes (Derived, "owner") match when Derived extends
	 * Base.
	 */
	public boolean isLinkStart(IndexSpec indexSpec) {
		for (Class<? extends DSimpleCompoundObject> c : getAllKnownSuperclasses(indexSpec.getClazz())) {
			if (linkStarts.contains(new IndexSpec(c , indexSpec.getFieldName()))) 
				return true;
		}
		return false;
	}
	
	public boolean isLinkEnd(IndexSpec indexSpec) {
		for (Class<? extends DSimpleCompoundObject> c : getAllKnownSuperclasses(indexSpec.getClazz())) {
			if (linkEnds.contains(new IndexSpec(c , indexSpec.getFieldName())))
				return true;
		}
		return false;
	}
	
	/**
	 * Classes that appear in any registered link endpoint.
	 */
	private HashSet<Class<? extends DSimpleCompoundObject>> knownClasses = new HashSet<Class<? extends DSimpleCompoundObject>>(); 
	
	private HashMap<Class<? extends DSimpleCompoundObject>, Class<? extends DSimpleCompoundObject>> superClasses = new HashMap<Class<? extends DSimpleCompoundObject>, Class<? extends DSimpleCompoundObject>>(); 
	
	/**
	 * Caches for the superclass walks; they are never invalidated, so all links must be registered
	 * before the first delete or isLinkStart/isLinkEnd call.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<Class<? extends DSimpleCompoundObject>, Class<? extends DSimpleCompoundObject>[]> allSuperClasses = new HashMap<Class<? extends DSimpleCompoundObject>, Class<? extends DSimpleCompoundObject>[]>(); 
	
	private Class<? extends DSimpleCompoundObject>[] getAllKnownSuperclasses(
			Class<? extends DSimpleCompoundObject> c) {
		// The result is cached per class, including an empty array for a class with no known
		// ancestors.
		Class<? extends DSimpleCompoundObject>[] superclasses = allSuperClasses.get(c);
		if (superclasses == null) {
			ArrayList<Class<? extends DSimpleCompoundObject>> list =  new ArrayList<Class<? extends DSimpleCompoundObject>>();
			getAllKnownSuperclasses(list, c);
			superclasses = list.toArray(new Class[list.size()]);
			allSuperClasses.put(c, superclasses);
		}
		return superclasses;
	}

	/**
	 * Collects known classes from c upward, nearest first, and stops below DSimpleCompoundObject
	 * or at Object.
	 */
	private void getAllKnownSuperclasses(
			ArrayList<Class<? extends DSimpleCompoundObject>> list,
			Class<? extends DSimpleCompoundObject> c) {
		if (knownClasses.contains(c)) {
			list.add(c);
		}
		Class<?> superclass = c.getSuperclass();
		if (superclass == null || superclass == Object.class || superclass ==  DSimpleCompoundObject.class)
			return;
		getAllKnownSuperclasses(list, (Class) superclass);
	}

	private Class<? extends DSimpleCompoundObject> getKnownSuperclass(
			Class<? extends DSimpleCompoundObject> c) {
		if (knownClasses.contains(c))
			return c;
		// containsKey is used so that a cached null, meaning no known ancestor, is not computed
		// again.
		if (superClasses.containsKey(c))
			return superClasses.get(c);
		Class<? extends DSimpleCompoundObject> p = getKnownSuperclassImpl( c);
		superClasses.put(c, p);
		return p;
	}
	private Class<? extends DSimpleCompoundObject> getKnownSuperclassImpl(
			Class c) {
		Class superclass =  c.getSuperclass();
		if (superclass == DSimpleCompoundObject.class || superclass == null || superclass == Object.class)
			return null;
		if (knownClasses.contains(superclass))
			return superclass;
		return getKnownSuperclassImpl(superclass);
	}

	protected void registerIndex(IndexSpec spec) {
		// Appends the spec under its exact class; getIndexesForClass does not consult
		// superclasses.
		CollectionUtils.addToArrayListMap(indexesByClass, spec.getClazz(), spec);
	}

	public void addLinkInstance(DSimpleCompoundObject from, DSimpleCompoundObject to) {
		// getLink throws IllegalArgumentException if no link covers this class pair; otherwise
		// each side's field is set to point at the other.
		ClassLink link = getLink(from.getClass(), to.getClass());
		from.setFieldLink(link.getFrom(), to);
		to.setFieldLink(link.getTo(), from);
	}

	public void removeLinkInstance(DSimpleCompoundObject from, DSimpleCompoundObject to) {
		// A null side is only reported on stderr, and the call is ignored.
		if (from== null || to == null) {
			System.err.println("failed to remove link instance");
			return;
		}
		ClassLink link = getLink(from.getClass(), to.getClass());
		from.removeFieldLink(link.getFrom(), to);
		to.removeFieldLink(link.getTo(), from);
	}

	private ClassLink getLink(Class<? extends DSimpleCompoundObject> classFrom, Class<? extends DSimpleCompoundObject> classTo) {
		ClassLink link =  getLinkImpl(classFrom, classTo);
		if (link != null)
			return link;
		throw new IllegalArgumentException("unregistered link" + classFrom.getName() + " " + classTo.getName());
	}
	/**
	 * Tries links registered under classFrom first, then retries with classFrom's superclass, then
	 * with classTo's superclass, stopping at DSimpleCompoundObject; for example, (SubA, B) falls
	 * back to (A, B) when only A-B is registered.
	 */
	private ClassLink getLinkImpl(Class<? extends DSimpleCompoundObject> classFrom,
			Class<? extends DSimpleCompoundObject> classTo) {
		HashSet<ClassLink> set = clazzToLinks.get(classFrom);
		if (set != null) {
			for (ClassLink link : set) {
				if (link.matches(classFrom, classTo)) {
					return link;
				}
			}
		}
		Class classFromAlt = classFrom.getSuperclass(); 
		if (classFromAlt != DSimpleCompoundObject.class) {
			ClassLink link =  getLinkImpl(classFromAlt, classTo);
			if (link != null)
				return link;
		}
		Class classToAlt = classTo.getSuperclass(); 
		if (classToAlt != DSimpleCompoundObject.class) {
			ClassLink link =  getLinkImpl(classFrom, classToAlt);
			if (link != null)
				return link;
		}
		return null;
	}

	public void shutDown() {
		mgr.shutDown(true);
	}

	/**
	 * A linear scan of the class index that returns the first object whose field equals value
	 * under DefaultComparator, or null if none does.
	 */
	public <T extends DSimpleCompoundObject> T findValueByField(Class<T> clazz, String fieldName, Object value) {
		for (T v : getClassIndex(clazz).values()) {
			if (DefaultComparator.equal(value, v.getField(fieldName))) {
				return v;
			}
		}
		return null;
	}

	public static DbBase getDb(DbMgr mgr) {
            return dbsByMgr.get(mgr);
	}
	
	
}
