/*
 * Stores a record as a sorted map from field-name DString keys to stored values: scalars (strings,
 * and longs made from numbers or dates) or nested DTreeMap sets. Callers read and write through
 * setField and getField, which wrap Java values into IDObjects and unwrap them back. setField also
 * keeps the database's key map and field index maps in step by taking the object out before a
 * value changes and putting it back afterwards. Field-name keys are shared through a per-database
 * cache and a per-class "#f" map, and the overridden put commits any light key or value before
 * storing it. writeXml emits object, field, set and list elements, and XmlHandler reads them back
 * in two passes that share an id-to-offset table.
 */
package org.jallerex.utils.db;

import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public abstract class DSimpleCompoundObject
    extends DTreeMap<DString,IDObject>
{
    // This class represents a "logical object" which can be persistent on its own.
    // From within Java, it appears as a map from field names to field values.
    // A field value can either be any scalar (string, long, number, date)
    // or a sorted set, based on either a string, long, or object.
    // All these values are represented by one unique map.
    // Their keys are the field name string, and the DTreeMap peers for sets.
    // A string field value can either be a normal DString (with max. size 65535),
    // or a DHugeString (with arbitrary size).

    protected DSimpleCompoundObject(DOffset offset)
    {
        super(offset);
    }

    protected DSimpleCompoundObject(DbMgr mgr)
    {
        super(mgr);
    }

    protected DSimpleCompoundObject(DbMgr mgr, Map<String,?> map)
    {
        super(mgr);

        // setFields skips keys not returned by getFieldNames, so extra entries in map are dropped
        // rather than stored.
        setFields(map);
    }

    private DString getPersistentString(String value)
    {
        // During the scope of this request, each field name (string) always
        // maps to the same persistent DString object, so we can use == instead
        // of equals() to compare it to keys in field map.
        // This also helps reconciling key and comparator expectations (which deal with DString)
        // and users (who deals with strings for field names).

        final DbBase db = getDb();
        DString persistent = db.getPersistentStringsCache().get(
            value);

        // On a cache miss, a light DString probe looks in the per-class field-name map named after
        // the class plus "#f". An existing key is reused, so one stored DString serves each name
        // in every session; otherwise a new one is created and registered with a null value.
        if (persistent == null)
        {
            final DTreeMap<DString,?> fieldMap =
                db.getMap(getClass().getName() + "#f");

            final DTreeMapEntry<DString,?> entry =
                fieldMap.getEntry(new DString(value));

            if (entry != null)
            {
                persistent = entry.getKey();
            }
            else
            {
                persistent = DString.createNew(db.getMgr(), value);
                fieldMap.put(persistent, null);
            }
            // The cache is keyed by the plain Java string, so later calls for the same name skip
            // the map lookup.
            db.getPersistentStringsCache().put(value, persistent);
        }

        return persistent;
    }

    /**
     * The value is wrapped with persistent set to true, so commit is called on a light IDObject
     * first. A missing set is created lazily in the same database and stored through setField, and
     * DTreeMap.add's result is returned.
     */
    public boolean addToMultiField(String fieldName, Object value)
    {
        final IDObject wrapped = wrapValue(value, true);

        // getField hands a DTreeMap back unchanged, because unwrap only converts DString,
        // DHugeString and DLong.
        DTreeMap<IDObject,?> map = (DTreeMap<IDObject,?>)getField(fieldName);

        if (map == null)
        {
            map = DTreeMap.createNew(offset.getDb());
            setField(fieldName, map);
        }
        return map.add(wrapped);
    }

    /**
     * object must already be in stored key form, for example a light DString for a string set. An
     * unset field yields null, and the removed value is unwrapped before it is returned.
     */
    public Object removeFromMultiField(String fieldName, IDObject object)
    {
        final DTreeMap<IDObject,?> map =
            (DTreeMap<IDObject,?>)getField(fieldName);

        if (map == null)
            return null;

        return unwrap(map.remove(object));
    }

    /**
     * Trims the value and turns a blank one into null, so setField removes the field instead of
     * storing whitespace; for example "  " becomes null.
     */
    public void setFieldNoEmpty(String fieldName, String value)
    {
        if (value != null)
        {
            value = value.trim();
            if (value.length() == 0)
                value = null;
        }
        setField(fieldName, value);
    }

    public void setField(String fieldName, Object value)
    {
        final Object oldValue = getField(fieldName);

        // Compares unwrapped values: setting "abc" when "abc" is stored returns at once, leaving
        // the key map and indexes untouched.
        if (DefaultComparator.equal(value, oldValue))
        {
            // No need to do anything, won't impact index
            return;
        }

        // DO NOT COMMIT NEW VALUE YET B/C WE MAY HAVE TO REMOVE AND
        // RE-ADD THIS OBJECT FROM INDICES, AND WE WANT INDICES TO FIND THEM
        // STILL IF THE OBJECT HAS BEEN COMMITTED, IN THE SAME STATE AS WHEN
        // THEY WERE CREATED.

        final DString persistent = getPersistentString(fieldName);

        // reAdd records that removeObject found the object in the key map, so it must be added
        // back once the new key value is in place.
        boolean reAdd = false;
        DTreeMap<IDObject, IDObject> indexToReAdd = null;

        final DbBase db = getDb();

        // If we change the field used as key, we must remove the object from
        // the top map *before* we change anything, or it won't be found.
        if (fieldName.equals(getKeyField())
            && db.removeObject(this))
        {
            // If gone, the object had been added. Re-add it afterwards
            reAdd = true;
        }

        // Now, remove the object from all indexes where it was added
        for (IndexSpec indexSpec : db.getIndexesForClass(this))
        {
            // Only indexes on this field are touched. Their key is the old stored value, so it
            // must be removed before put below replaces that value.
            if (fieldName.equals(indexSpec.getFieldName()))
            {
                final DTreeMap<IDObject, IDObject> map =
                    db.getMap(indexSpec.getMapName());
                // With no old value nothing is removed and indexToReAdd stays null, so the index
                // is only repopulated when an old value existed.
                if (oldValue != null)
                {
                    map.remove(getFieldRaw(fieldName));
                    indexToReAdd = map;
                }
            }
        }

        // Scalars become new stored DString or DLong objects here, and null wraps to null, which
        // removes the field below.
        final IDObject wrapped = wrapValue(value, true);

        if (wrapped != null)
            put(persistent, wrapped);
        else
            remove(persistent);

        // If we removed the object from the map for the given fieldName,
        // re-add it (such an object is one with a non-null old value)
        if (indexToReAdd != null && wrapped != null)
            indexToReAdd.put(wrapped, this);

        // Same thing with object, if we had to remove it because we changed
        // the field used as key.
        if (reAdd)
            db.addObject(this);
    }

    /**
     * Maps a String to DString or DHugeString through DString.createNew, any Number to a DLong of
     * longValue (3.7 becomes 3), and a Date to a DLong of epoch milliseconds. An IDObject passes
     * through, after commit is called on it when persistent is true and it is light. Any other
     * type throws IllegalArgumentException.
     */
    private IDObject wrapValue(final Object value, boolean persistent)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof String)
        {
            return DString.createNew(offset.getDb(), (String)value);
        }
        else if (value instanceof Number)
        {
            return DLong.createNew(
                offset.getDb(),
                ((Number)value).longValue());
        }
        else if (value instanceof Date)
        {
            return DLong.createNew(
                offset.getDb(),
                ((Date)value).getTime());
        }
        else if (value instanceof IDObject)
        {
            final IDObject dvalue = (IDObject)value;
            if (persistent && dvalue instanceof ILightObject)
            {
                final ILightObject light = (ILightObject)dvalue;
                if (light.isLight())
                    light.commit(offset.getDb());
            }
            return dvalue;
        }
        throw new IllegalArgumentException();
    }

    public void setFields(Map<String,?> data)
    {
        final HashSet<String> allowedFields =
            new HashSet<String>(Arrays.asList(getFieldNames()));

        // Each allowed entry goes through setField one at a time, so index upkeep runs per field
        // in the entry-set order of data.
        for (Map.Entry<String,?> entry : data.entrySet())
        {
            final String key = entry.getKey();

            if (allowedFields.contains(key))
                setField(key, entry.getValue());
        }
    }

    public Object getField(String fieldName)
    {
        final IDObject value = getFieldRaw(fieldName);

        return unwrap(value);
    }

    /**
     * DString and DHugeString become String and DLong becomes Long. Anything else, such as sets,
     * linked objects or null, is returned as is.
     */
    private Object unwrap(IDObject value)
    {
        if (value instanceof DString)
            return ((DString)value).getValue();
        else if (value instanceof DHugeString)
            return ((DHugeString)value).getValue();
        else if (value instanceof DLong)
            return new Long(((DLong)value).getValue());
        else
            return value;
    }

    public int getMultiFieldSize(String fieldName)
    {
        // An unset field counts as 0; a scalar field fails the cast with ClassCastException.
        final DTreeMap value = (DTreeMap)getFieldRaw(fieldName);
        return value != null? value.size() : 0;
    }

    public boolean multiFieldContainsValue(String fieldName, IDObject value)
    {
        final DTreeMap map = (DTreeMap)getFieldRaw(fieldName);
        return map != null? map.containsKey(value) : false;
    }

    /**
     * Returns a live view, because each iterator() call reads the field again, so a set created
     * after the view exists still shows up. Elements are unwrapped on the way out, and iterator
     * removal acts directly on the stored set's key iterator.
     */
    public <T> Collection<T> getMultiFieldValues(final String fieldName)
    {
        return new AbstractCollection<T>()
        {
            public Iterator<T> iterator()
            {
                final DTreeMap<IDObject,?> value =
                    (DTreeMap<IDObject,?>)getFieldRaw(fieldName);
                final Iterator<IDObject> iterator =
                    value != null? value.keySet().iterator() :
                    Collections.EMPTY_SET.iterator();

                return new Iterator<T>()
                {
                    public void remove()
                    {
                        iterator.remove();
                    }

                    public boolean hasNext()
                    {
                        return iterator.hasNext();
                    }

                    public T next()
                    {
                        return (T)unwrap(iterator.next());
                    }
                };
            }

            public boolean add(T o)
            {
                // The element is wrapped here and again inside addToMultiField; wrapping an
                // IDObject returns it unchanged, so it is converted only once.
                return DSimpleCompoundObject.this.addToMultiField(
                    fieldName, wrapValue(o, true));
            }

            public boolean remove(Object o)
            {
                final DTreeMap<IDObject,?> map =
                    (DTreeMap<IDObject,?>)getField(fieldName);

                if (map == null)
                    return false;

                // o is wrapped into a new stored IDObject, which serves as the lookup key.
                return map.removeKey(wrapValue(o, true));
            }

            public int size()
            {
                final DTreeMap<IDObject,?> map =
                    (DTreeMap<IDObject,?>)getFieldRaw(fieldName);
                return map != null? map.size() : 0;
            }
        };
    }

    /**
     * An absent field returns -1; a field holding a non-Long value throws ClassCastException.
     */
    public long getLongField(String fieldName)
    {
        final Long value = (Long)getField(fieldName);
        return value != null? value.longValue() : -1;
    }

    /**
     * A light key is enough here, because DString matches keys by text and not by identity.
     */
    public IDObject getFieldRaw(String fieldName)
    {
        // Look up with a light DString key built from the field name.

        return get(new DString(fieldName));
    }

    /**
     * Writes one object element whose id is the offset string, then one child per stored field in
     * key order. Fields for which isLinkStart is true for this class are skipped. Nested sets
     * (DTreeMaps that are not compound objects) become set elements and GenericLists become list
     * elements. Strings become field elements with text content, while longs and objects carry a
     * value attribute holding the number or the offset.
     */
    public void writeXml(XmlWriter writer)
    {
        writer.writeStartElement(
            "object",
            "id",            getOffset().toString());

        final DString[] dfields = keySet().toArray(new DString[size()]);
        for (DString dfield : dfields)
        {
            final String field = dfield.getValue();
            if (!getDb().isLinkStart(new IndexSpec(getClass(), field)))
            {
                final Object value = getField(field);

                if (value instanceof DTreeMap && !(value instanceof DSimpleCompoundObject))
                    writeSetEntry(writer, field, (DTreeMap)value);
                else if (value instanceof GenericList)
                    writeListEntry(writer, field, (GenericList)value);
                else
                {
                    if (value != null)
                    {
                        if (value instanceof String)
                        {
                            // Format: <field type="string" name="youhou">content</field>
                            writer.writeElement("field",
                                                new String [] { "name", "type" },
                                                new String [] { field, getType(value) },
                                                (String)value);
                        }
                        else
                            writer.writeElement("field",
                                                new String [] { "name", "type", "value" },
                                                new String [] { field, getType(value), getValueAsString(value) }
                                                );
                    }
                }
            }
        }
        writer.writeEndElement("object");
    }

    /**
     * An empty list writes nothing. The type attribute is taken from the first element as stored,
     * without unwrapping.
     */
    private void writeListEntry(XmlWriter writer, String fieldName, GenericList<IDObject> list)
    {
        if (list.isEmpty())
            return;

        writer.writeStartElement("list",
                                 "name", fieldName,
                                 "type" , getType(list.iterator().next()));

        for (IDObject dvalue : list)
        {
            final Object value = unwrap(dvalue);
            if (value instanceof String)
                writer.writeElement("field", (String)value);
            else
                writer.writeElement("field", "value", getValueAsString(value));
        }

        writer.writeEndElement("list");
    }

    /**
     * An empty set writes nothing. The type attribute comes from the first unwrapped key and
     * stands for every member.
     */
    private void writeSetEntry(XmlWriter writer, String fieldName, DTreeMap<IDObject,?> map)
    {
        if (map.isEmpty())
            return;

        writer.writeStartElement("set",
                                 "name", fieldName,
                                 "type" , getType(unwrap(map.keySet().iterator().next())));

        for (IDObject dvalue : map.keySet())
        {
            final Object value = unwrap(dvalue);
            if (value instanceof String)
                writer.writeElement("field", (String)value);
            else
                writer.writeElement("field", "value", getValueAsString(value));
        }

        writer.writeEndElement("set");
    }

    private String getType(Object value)
    {
        if (value instanceof String)
            return "string";
        else if (value instanceof Long)
            return "long";
        else
            return "object";
    }

    /**
     * Any value that is not a String or a Long is cast to IDObject and written as its offset, so
     * the reader can resolve it through the id table.
     */
    private String getValueAsString(Object value)
    {
        if (value instanceof String)
            return value.toString();
        else if (value instanceof Long)
            return value.toString();
        else
            return ((IDObject)value).getOffset().toString();
    }

    /**
     * Called with each object when its element ends; having a listener is also what marks the
     * first pass.
     */
    public interface XmlHandlerListener
    {
        void objectCreated(DSimpleCompoundObject object);
    }

    /**
     * Reads object elements in two passes over the same document. The first pass creates objects,
     * stores scalar fields and records each id in table; the second looks objects up by id and
     * wires object references.
     */
    protected static abstract class XmlHandler
        extends ElementHandlerAdapter
    {
        private XmlHandlerListener listener;
        private DSimpleCompoundObject object;
        /**
         * Shared by both passes, mapping each XML id to the offset of the object created for it in
         * the first pass.
         */
        private Hashtable<String, DOffset> table;
        protected DbMgr db;

        public XmlHandler(XmlHandlerListener listener,
                          Hashtable<String,DOffset> table,
                          DbMgr db)
        {
            this.listener = listener;
            this.table = table;
            this.db = db;
        }

        /**
         * A handler built without a listener runs the second pass and only reads the table.
         */
        private boolean isFirstPass()
        {
            return listener != null;
        }
        public IElementHandler startChildElement(String tag, final Attributes attributes)
        {
            if ("object".equals(tag))
            {
                String id = attributes.getValue("id");
                if (isFirstPass())
                {
                    // An id that was not recorded in the first pass makes table.get return null
                    // and then fail with NullPointerException.
                    object = createObject();
                    table.put(id, object.getOffset());
                }
                else object = (DSimpleCompoundObject)table.get(id).get();

                return new ElementHandlerAdapter()
                {
                    public IElementHandler startChildElement(String tag, final Attributes attributes)
                    {
                        // For a set element, type and name come from the set itself and apply to
                        // every nested field element.
                        final String type = attributes.getValue("type");
                        final boolean isObject = "object".equals(type);
                        final String fieldName = attributes.getValue("name");

                        if ("field".equals(tag))
                        {
                            if (isObject)
                            {
                                // Object references are resolved only in the second pass, when
                                // every id in the document is already in table.
                                if (!isFirstPass())
                                    setObjectField(fieldName, attributes.getValue("value"), false);
                            }
                            else
                            {
                                if (isFirstPass())
                                {
                                    if ("string".equals(type))
                                    {
                                        // String fields carry their content as element text, so
                                        // this child handler stores whatever characters it
                                        // receives.
                                        return new ElementHandlerAdapter()
                                        {
                                            public void characters(String s)
                                            {
                                                object.setField(fieldName, s);
                                            }
                                        };
                                    }
                                    // Other scalars carry a value attribute, which
                                    // setField(Attributes) decodes by type.
                                    object.setField(attributes);
                                }
                            }

                            return NOP;
                        }
                        else if ("set".equals(tag))
                        {
                            return new ElementHandlerAdapter()
                            {
                                public IElementHandler startChildElement(String tag, final Attributes attributes)
                                {
                                    if ("field".equals(tag))
                                    {
                                        if (isObject)
                                        {
                                            if (!isFirstPass())
                                                setObjectField(fieldName, attributes.getValue("value"), true);
                                        }
                                        else if ("string".equals(type))
                                        {
                                            return new ElementHandlerAdapter()
                                            {
                                                public void characters(String s)
                                                {
                                                    object.addToMultiField(fieldName, s);
                                                }
                                            };
                                        }
                                        else
                                        {
                                            // Non-string scalar members are decoded from their
                                            // value attribute; object-typed members never reach
                                            // decodeValue.
                                            object.addToMultiField(
                                                fieldName, decodeValue(type, attributes.getValue("value")));
                                        }
                                        return NOP;
                                    }
                                    else throw unexpectedTag(tag);
                                }
                            };
                        }
                        else throw unexpectedTag(tag);
                    }

                    // An id missing from table is printed to stderr and skipped. If this class and
                    // field form a link end, the pair is recorded through addLinkInstance instead
                    // of a plain field. Otherwise the target is added to the set or stored as the
                    // single value.
                    private void setObjectField(String fieldName, String sValue, boolean multi)
                    {
                        final DOffset offset = table.get(sValue);
                        if (offset == null)
                            System.err.println("broken link: " + object.getOffset() + "#" + fieldName + "=" + sValue);
                        else
                        {
                            final DSimpleCompoundObject value = (DSimpleCompoundObject)offset.get();
                            final DbBase dbb = DbBase.getDb(db);
                            if (dbb.isLinkEnd(new IndexSpec(object.getClass(), fieldName)))
                            {
                                dbb.addLinkInstance(value, object);
                            }
                            else if (multi)
                                object.addToMultiField(fieldName, value);
                            else
                                object.setField(fieldName, value);
                        }
                    }
                };
            }
            else throw unexpectedTag(tag);
        }
        public void endChildElement(String tag)
        {
            // Only first-pass handlers have a listener, so objects are reported once per document.
            if (listener != null)
                listener.objectCreated(object);
        }

        protected abstract DSimpleCompoundObject createObject();
        protected abstract String getTagName();
    }

    /**
     * "long" is parsed with Long.parseLong, so a non-numeric value throws NumberFormatException.
     * "object" throws NotImplementedException, and any other type throws IllegalArgumentException.
     */
    private static Object decodeValue(String type, String value)
    {
        if ("string".equals(type))
            return value;
        else if ("long".equals(type))
            return new Long(Long.parseLong(value));
        else if ("object".equals(type))
            throw new NotImplementedException();
        else
            throw new IllegalArgumentException();
    }

    protected abstract String getTagName();
    protected abstract String []getFieldNames();
    /**
     * Names the field whose value keys the object in the database's key map; setField checks it to
     * decide whether the object must be removed and re-added.
     */
    protected abstract String getKeyField();

    public Object getKeyValue()
    {
        return getField(getKeyField());
    }

    /**
     * Prints one "name = value" line per declared field. Compound values print only their short
     * class name instead of their contents.
     */
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        final String [] fields = getFieldNames();
        for (int i=0; i<fields.length; i++)
        {
            if (i > 0)
                buffer.append("\n");

            buffer.append(fields[i]).append(" = ");

            final Object value = getField(fields[i]);

            buffer.append(value instanceof DSimpleCompoundObject?
                          ClassUtils.getShortClassName(value.getClass()) :
                          String.valueOf(value));
        }
        return buffer.toString();
    }

    /**
     * Builds the XmlHandler for one stored class and names the tag and host class it serves.
     */
    protected static interface XmlHandlerFactory
    {
        XmlHandler createHandler(XmlHandlerListener listener, Hashtable<String,DOffset> table, DbMgr db);
        String getTagName();
        Class<? extends DSimpleCompoundObject> getHostClass();
    }

    /**
     * For example, name="age" type="long" value="42" stores Long 42 under age through setField.
     */
    public void setField(Attributes attributes)
    {
        final String fieldName = attributes.getValue("name");
        final String type = attributes.getValue("type");
        final String value = attributes.getValue("value");

        setField(fieldName, decodeValue(type, value));
    }

    /**
     * A view of a string multi field as a Set. add, remove and removeAll return true whether or
     * not the set changed.
     */
    public class TagSet
        extends AbstractSet<String>
    {
        private String fieldName;

        public TagSet(String fieldName)
        {
            this.fieldName = fieldName;
        }

        public Iterator<String> iterator()
        {
            return DSimpleCompoundObject.this.<String>getMultiFieldValues(fieldName).iterator();
        }

        public int size()
        {
            return getMultiFieldSize(fieldName);
        }

        public boolean add(String value)
        {
            addToMultiField(fieldName, value);
            return true;
        }

        public boolean remove(Object o)
        {
            // A light DString matches the stored string key by text.
            removeFromMultiField(fieldName, new DString((String)o));
            return true;
        }
        public boolean removeAll(Collection<?> c)
        {
            for (Object s : c)
            {
                remove(s);
            }
            return true;
        }
    }

    // ** Entry linking the two endpoints of a class link **

    void setFieldLink(ClassLinkEndpoint linkSpec, DSimpleCompoundObject peer)
    {
        // Writes through put directly, bypassing setField's index upkeep. A multiple link goes
        // into a set created lazily under the shared field-name key. A single link throws
        // IllegalStateException if the field already holds a value.
        if (linkSpec.isMultiple())
        {
            @SuppressWarnings("unchecked")
            DTreeMap<IDObject, ?> map = (DTreeMap) get(new DString(linkSpec.getFieldName()));
            if (map == null)
            {
                map = DTreeMap.createNew(offset.getDb());
                put(getPersistentString(linkSpec.getFieldName()), map);
            }
            map.put(peer, null);
        }
        else
        {
            if (get(new DString(linkSpec.getFieldName())) != null)
                throw new IllegalStateException("link already established");
            put(getPersistentString(linkSpec.getFieldName()), peer);
        }
    }

    /**
     * For a single link the field is removed whatever peer it holds; peer is only used for
     * multiple links.
     */
    void removeFieldLink(ClassLinkEndpoint linkSpec, DSimpleCompoundObject peer)
    {
        if (linkSpec.isMultiple())
        {
            @SuppressWarnings("unchecked")
            final DTreeMap<IDObject, ?> map = (DTreeMap) get(new DString(linkSpec.getFieldName()));
            if (map != null)
                map.remove(peer);
        }
        else
            remove(getPersistentString(linkSpec.getFieldName()));
    }

    // ** Enforcement of light objects regarding keys
    // (since they're being sorted, need to make sure they're committed before
    // they're put as keys)

    @Override
    public IDObject put(DString key, IDObject value)
    {
        // When a light key matches an existing entry, the stored key is kept and only the value is
        // swapped, so no new DString gets committed. Otherwise the light key is committed before
        // insertion, because keys in the sorted map must be stored.
        if (key.isLight())
        {
            DTreeMapEntry<DString, IDObject> entry = getEntry(key);
            if (entry != null)
            {
                // Existing entry: keep its key and only replace the value
                return entry.setValue(value);
            }
            key = maybeCommit(key);
        }
        // Values are committed too: for example, a light DString value becomes a stored DString or
        // DHugeString.
        value = maybeCommit(value);

        return super.put(key, value);
    }

    /**
     * For a light object this returns the result of commit, for DString a new stored instance, and
     * otherwise the value itself.
     */
    @SuppressWarnings("unchecked")
    private <T extends IDObject> T maybeCommit(T value)
    {
        if (value instanceof ILightObject)
        {
            final ILightObject ivalue = (ILightObject)value;
            if (ivalue.isLight())
                value = (T) ivalue.commit(getOffset().getDb());
        }
        return value;
    }

    protected DbBase getDb()
    {
        return DbBase.getDb(offset.getDb());
    }

    // ** Date management **

    public String getDate(Locale locale, String fieldName)
    {
        return getDate(locale, getDate(fieldName));
    }

    /**
     * Uses the pattern day, full month name in the given locale, then year.
     */
    public String getDate(Locale locale, Date date)
    {
        return new SimpleDateFormat(
            "dd. MMMM, yyyy", locale).format(date);
    }

    /**
     * An absent field gives getLongField's -1, which is one millisecond before the epoch.
     */
    public Date getDate(String fieldName)
    {
        return new Date(getLongField(fieldName));
    }
}
