/*
 * Stores one bibliography entry as a persistent object in the BibDatabase's DbMgr. Id, type and
 * user id are offsets to DString objects, and parent and superordinate are offsets to other stored
 * objects. Field values live in a DTreeMap from DString keys to DString values, with multi-valued
 * fields kept as numbered keys such as author0, author1, read up to the first missing index. Each
 * mutator clears the static paragraph-text cache and fires an entity-changed event.
 * getParagraphText renders the entry by expanding its type's BibStyle pattern, and Load must read
 * the six offsets in the order save writes them.
 */
package org.jallerex.richDoc.bibliography;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.bibliography.types.BibTypes;
import org.jallerex.richDoc.model.DefaultObjectRegistry;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.utils.db.DObject;
import org.jallerex.utils.db.DOffset;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.db.DTreeMapEntry;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.db.IDObject;
import org.jallerex.utils.db.IRandomAccessFile;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class BibRecord extends DObject implements IBibRecord, BibEntity
{
	private DOffset id;
	private DOffset type;
	/**
	 * DOffset.ZERO marks an absent user id; setUserId stores ZERO when given null.
	 */
	private DOffset userId = DOffset.ZERO;
	private DOffset data;
	/**
	 * Rendered paragraph text per locale and per record, shared by every BibRecord and
	 * BibRecordProxy; any change to any BibRecord clears all of it.
	 */
	private static Hashtable<Locale, Hashtable<IBibRecord, String>> cache = new Hashtable<Locale, Hashtable<IBibRecord, String>>();
	private DOffset superordinate = DOffset.ZERO;

	/**
	 * Package-visible offset of the owning BibDomain; ZERO while the record is not attached.
	 */
	DOffset parent = DOffset.ZERO;

	public BibRecord(String userId, BibType type)
	{
		// A fresh unique token becomes the record id.
		this(StringUtils.createUniqueToken(), userId, type);
	}

	/**
	 * A null type or user id leaves the matching field unset; the data map always starts empty.
	 */
	public BibRecord(String id, String userId, BibType type)
	{
		DbMgr db = BibDatabase.getDb();

		this.id = DString.createNew(db, id).getOffset();

		if(type != null)
			this.type = DString.createNew(db, type.toString()).getOffset();

		if(userId != null)
			this.userId = DString.createNew(db, userId).getOffset();

		data = DTreeMap.createNew(db).getOffset();

		createObject(db);
		BibDatabase.getInstance().registerItem(this);
	}

	/**
	 * Used only by Load, which fills every offset from the file.
	 */
	private BibRecord(DOffset offset)
	{
		super(offset);
	}

	public BibDomain getParent()
	{
		return (BibDomain) parent.get();
	}

	@SuppressWarnings("unchecked")
	public void setValue(String key, String value)
	{
		// An empty string counts as null, so setValue(key, "") removes the key instead of storing
		// "".
		if(value != null && value.length() == 0)
			value = null;

		DTreeMap map = getMap();

		DbMgr db = BibDatabase.getDb();

		// The lookup key stays uncommitted and is only committed to the database when a new entry
		// is inserted.
		DString dkey = new DString(key);

		DTreeMapEntry entry = map.getEntry(dkey);

		if(entry == null)
		{
			if(value != null)
				map.put(dkey.commit(db), DString.createNew(db, value));
		}
		else
		{
			if(value == null)
				map.remove(dkey);
			else
			{
				// An unchanged value writes no new DString, but the cache is still cleared and the
				// change event still fires.
				if(!((DString) entry.getValue()).getValue().equals(value))
					entry.setValue(DString.createNew(db, value));
			}
		}

		invalidateCache();
		BibDatabase.getInstance().fireEntityChanged(this);
	}

	/**
	 * Raw stored keys, numeric suffixes included, in the map's key order.
	 */
	public Set<String> allKeys()
	{
		return new LinkedHashSet<String>(CollectionUtils.transform(getMap().keySet(), new CollectionUtils.Transformer<IDObject, String>()
		{
			public String transform(IDObject value)
			{
				return ((DString) value).getValue();
			}
		}));
	}

	@SuppressWarnings("unchecked")
	private DTreeMap getMap()
	{
		return (DTreeMap) data.get();
	}

	/**
	 * Strips trailing digits and merges duplicates, so author0, author1 and title give author and
	 * title.
	 */
	public Set<String> getKeys()
	{
		Set<String> allKeys = allKeys();
		LinkedHashSet<String> keys = new LinkedHashSet<String>();

		for(String key : allKeys)
			keys.add(getBareFieldName(key));

		return keys;
	}

	/**
	 * Reads key0, key1, ... and stops at the first gap: with author0 and author2 set, only author0
	 * is returned.
	 */
	public String[] getValues(String key)
	{
		ArrayList<String> values = new ArrayList<String>();

		for(int i = 0;; i++)
		{
			String value = getValue(key + i);

			if(value == null)
				return values.toArray(new String[values.size()]);

			values.add(value);
		}
	}

	public String getValue(String key)
	{
		DString value = (DString) getMap().get(new DString(key));

		return value != null ? value.getValue() : null;
	}

	public int binarySize()
	{
		// Six offsets follow the base size, one for each field that save writes.
		return _binarySize() + 6 * DOffset.binaryLength();
	}

	static class Load implements DbMgrObjectLoader
	{
		/**
		 * Reads id, type, userId, parent, data and superordinate, the same order save writes them;
		 * changing one side alone corrupts loading.
		 */
		public DObject load(DbMgr db, IRandomAccessFile f, DOffset offset) throws IOException
		{
			BibRecord item = new BibRecord(offset);

			item.id = DOffset.read(db, f);
			item.type = DOffset.read(db, f);
			item.userId = DOffset.read(db, f);
			item.parent = DOffset.read(db, f);
			item.data = DOffset.read(db, f);
			item.superordinate = DOffset.read(db, f);

			return item;
		}

		public Class<BibRecord> getHostClass()
		{
			return BibRecord.class;
		}
	}

	@Override
	public IRandomAccessFile save() throws IOException
	{
		IRandomAccessFile file = super.save();

		id.write(file);
		type.write(file);
		userId.write(file);
		parent.write(file);
		data.write(file);
		superordinate.write(file);

		return file;
	}

	public String getId()
	{
		return ((DString) id.get()).getValue();
	}

	DString getIdObject()
	{
		return (DString) id.get();
	}

	DString getUserIdObject()
	{
		return (DString) userId.get();
	}

	public String getUserId()
	{
		DString userId = (DString) this.userId.get();
		return userId != null ? userId.getValue() : null;
	}

	public void setUserId(String userId)
	{
		// A new DString is created on every call; null stores ZERO.
		this.userId = userId != null ? DString.createNew(BibDatabase.getDb(), userId).getOffset() : DOffset.ZERO;
		setDirty();

		invalidateCache();
		BibDatabase.getInstance().fireEntityChanged(this);
	}

	public BibType getType()
	{
		String value = ((DString) type.get()).getValue();
		// The stored name "phdthesis" maps to BibType.phdThesis. Any other string must exactly
		// match a constant name, or valueOf throws IllegalArgumentException.
		if(value.equals("phdthesis"))
			return BibType.phdThesis;
		return BibType.valueOf(value);
	}

	public void setType(BibType type)
	{
		// Uses the database's DString for the type rather than creating a new one.
		this.type = BibDatabase.getInstance().getTypeString(type).getOffset();
		setDirty();

		invalidateCache();
		BibDatabase.getInstance().fireEntityChanged(this);
	}

	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("item", 
			new String[]  
			{
				"id", getId(),
				"type", getType().toString(),
				"userId", getUserId()
			});

		// Writes this record's fields and then, flattened in, those of every record up its
		// superordinate chain.
		writeKeys(writer, this, "");

		writer.writeEndElement("item");
	}

	/**
	 * For a superordinate whose type code is c, writes a c.id value holding its id, then its
	 * fields as c.title and so on. The recursion passes only that superordinate's own code as the
	 * prefix, so prefixes do not accumulate up the chain.
	 */
	private void writeKeys(XmlWriter writer, BibRecord record, String prefix)
	{
		for(String key : record.allKeys())
		{
			writer.writeStartElement("value", XmlContentType.MIXED, new String[] { "key", prefix + key });
			writer.writeRaw(record.getValue(key));
			writer.writeEndElement("value");
		}

		if(record.getSuperordinate() != null)
		{
			writer.writeElement("value", XmlContentType.MIXED, new String[]
			{ 
				"key", record.getSuperordinate().getType().getCode() + ".id", 
				record.getSuperordinate().getId() 
			});
			writeKeys(writer, record.getSuperordinate(), record.getSuperordinate().getType().getCode() + ".");
		}
	}

	/**
	 * Unlike writeXml, writes only this record's own fields and refers to the superordinate by its
	 * id in a super attribute; userId is omitted when null.
	 */
	public void dump(XmlWriter writer)
	{
		writer.writeStartElement("item", "type", getType().toString(), "id", getId());

		if(getUserId() != null)
			writer.writeAttributeString("userId", getUserId());
		if(superordinate.longValue() != 0)
			writer.writeAttributeString("super", getSuperordinate().getId());

		for(String key : allKeys())
		{
			writer.writeStartElement("value", XmlContentType.MIXED, new String[] { "key", key });
			writer.writeRaw(getValue(key));
			writer.writeEndElement("value");
		}

		writer.writeEndElement("item");
	}

	@Override
	public String getParagraphText(Locale locale)
	{
		return getParagraphText(this, locale);
	}

	/**
	 * Synchronized on the class. A null locale renders as English. Records are matched through
	 * Hashtable equality, so the same record renders only once per locale until the cache is
	 * cleared.
	 */
	synchronized public static String getParagraphText(final IBibRecord record, Locale locale)
	{
		if(locale == null)
			locale = Locale.ENGLISH;

		Hashtable<IBibRecord, String> map = cache.get(locale);
		if(map == null)
		{
			map = new Hashtable<IBibRecord, String>();
			cache.put(locale, map);
		}

		String text = map.get(record);

		if(text == null)
		{
			text = getParagraphTextImpl(record, locale);
			map.put(record, text);
		}
		return text;
	}

	private void invalidateCache()
	{
		// Clears every locale and every record, not only this one.
		cache.clear();
	}

	private static String getParagraphTextImpl(final IBibRecord record, final Locale locale)
	{
		// A stored text field overrides any style pattern.
		final String text = record.getValue("text");

		if(text != null)
			return text;

		BibStyle style = BibStyles.getInstance().get(record.getType());

		// Without a style for the type, falls back to the type title, followed by ": userId" when
		// a user id exists.
		if(style == null)
			return record.getType().getTitle(locale) + (record.getUserId() != null ? ": " + record.getUserId() : "");

		// Field names, name and s become object tags, so each one is replaced by content written
		// straight into the paragraph; the result is returned as markup.
		return Paragraph.fromMarkup(style.getPattern(), "p", new DefaultObjectRegistry()
		{
			@Override
			public boolean isRegisteredObjectTag(String tag)
			{
				return super.isRegisteredObjectTag(tag) || isBibTag(tag);
			}

			@Override
			public IElementHandler createHandler(DocumentBuildContext context, String tagName, Attributes attributes, IStyleElement parent)
			{
				if(isBibTag(tagName))
					return addField(parent, tagName, attributes);
				return super.createHandler(context, tagName, attributes, parent);
			}

			private boolean isBibTag(String tagName)
			{
				return BibTypes.getInstance().isFieldName(tagName) || "name".equals(tagName) || "s".equals(tagName);
			}

			private IElementHandler addField(IStyleElement parent, String key, Attributes attributes)
			{
				Paragraph para = StyleElement.getStyleAncestorOfType(parent, Paragraph.class);

				// The from attribute points the tag at a superordinate. A BibRecord walks its
				// chain for a matching type code, while a proxy reads the flattened key from.key
				// that writeKeys produces.
				String qualifier = attributes.getValue("from");

				IBibRecord qualified = record;

				if(qualifier != null)
				{
					if(record instanceof BibRecord)
						qualified = qualifyItem(qualifier, (BibRecord) record);
					else
						key = qualifier + "." + key;
				}

				// name emits the title of the BibType given in the type attribute; s emits the
				// localized string named by the value attribute.
				if("name".equals(key))
				{
					para.parseLine(BibType.valueOf(attributes.getValue("type")).getTitle(locale), parent);
				}
				else if("s".equals(key))
				{
					para.parseLine(MyLocalizable.s(getClass(), locale, attributes.getValue("value")), parent);
				}
				else
				{
					// b and a hold markup written before and after the value, and only when the
					// value exists.
					final String pre = attributes.getValue("b");
					final String post = attributes.getValue("a");

					if("author".equals(key) || "editor".equals(key))
						addPersons(para, parent, key, qualified, pre, post);
					else
					{
						final String value = qualified.getValue(key);

						if(value != null)
						{
							if(pre != null)
								para.parseMarkup(pre, parent);

							// Inside a UriRef placeholder fragment, the value becomes the link URI
							// instead of text.
							if(parent instanceof UriRef.DummyUriFragment)
								((UriRef) parent.getStyleParent()).setUri(value);
							else
								para.parseMarkup(value, parent);

							if(post != null)
								para.parseMarkup(post, parent);
						}
					}
				}

				// Content is already in the paragraph, so the tag's own children are ignored.
				return ElementHandlerAdapter.NOP;
			}

			// Returns the first record up the chain whose type code equals the qualifier. With no
			// match it returns the top of the chain: for record to A (code x) to B (code y),
			// qualifier z gives B.
			private BibRecord qualifyItem(String qualifier, BibRecord item)
			{
				if(qualifier == null)
					return item;

				BibRecord superItem = item.getSuperordinate();
				if(superItem == null)
					return item;

				if(superItem.getType().getCode().equals(qualifier))
					return superItem;

				return qualifyItem(qualifier, superItem);
			}

			// Joins names with commas and a localized "and" before the last: three authors give A,
			// B and C, two give A and B. With none, pre and post are skipped as well.
			private void addPersons(Paragraph para, IStyleElement parent, String tagName, IBibRecord item, String pre, String post)
			{
				int count = getFieldCount(item, tagName);
				if(count == 0)
					return;

				if(pre != null)
					para.parseMarkup(pre, parent);

				for(int i = 0; i < count; i++)
				{
					if(count > 1 && i == count - 1)
						para.parseLine(" " + MyLocalizable.s(getClass(), locale, "and") + " ", parent);
					else if(i > 0)
						para.parseLine(", ", parent);
					para.parseMarkup(item.getValue(tagName + i), parent);
				}

				if(post != null)
					para.parseMarkup(post, parent);
			}
		}).getAsMarkup(false);
	}

	/**
	 * Counts consecutive numbered fields from index 0 on any IBibRecord; author0 and author1 give
	 * 2.
	 */
	public static int getFieldCount(IBibRecord record, String fieldName)
	{
		int i;

		for(i = 0; record.getValue(fieldName + i) != null; i++)
			;

		return i;
	}

	public int getFieldCount(String fieldName)
	{
		int i;

		for(i = 0; getValue(fieldName + i) != null; i++)
			;

		return i;
	}

	/**
	 * A numbered key is removed by shifting later values down. Removing author1 from
	 * author0..author2 copies author2 into author1 and then drops author2. Each shift goes through
	 * setValue and fires its own event.
	 */
	@SuppressWarnings("unchecked")
	public void removeValue(String fieldName)
	{
		if(isMultiFieldName(fieldName))
		{
			int index = getFieldIndex(fieldName);
			String bareFieldName = getBareFieldName(fieldName);

			int count = getFieldCount(bareFieldName);
			if(count == 0)
				return;

			for(int i = index + 1; i < count; i++)
				setValue(bareFieldName + (i - 1), getValue(bareFieldName + i));

			getMap().remove(new DString(bareFieldName + (count - 1)));
		}
		else
			getMap().remove(new DString(fieldName));

		invalidateCache();
		BibDatabase.getInstance().fireEntityChanged(this);
	}

	/**
	 * Requires a non-empty name; "" makes charAt throw.
	 */
	public static boolean isMultiFieldName(String fieldName)
	{
		return Character.isDigit(fieldName.charAt(fieldName.length() - 1));
	}

	/**
	 * "author12" gives "author"; an all-digit name gives "".
	 */
	public static String getBareFieldName(String fieldName)
	{
		int x;

		for(x = fieldName.length() - 1; x >= 0 && Character.isDigit(fieldName.charAt(x)); x--)
			;

		return fieldName.substring(0, x + 1);
	}

	/**
	 * "author12" gives 12. A name without trailing digits makes parseInt("") throw
	 * NumberFormatException, so check isMultiFieldName first.
	 */
	public static int getFieldIndex(String fieldName)
	{
		int x;

		for(x = fieldName.length() - 1; x >= 0 && Character.isDigit(fieldName.charAt(x)); x--)
			;

		return Integer.parseInt(fieldName.substring(x + 1));
	}

	public BibRecord getSuperordinate()
	{
		return (BibRecord) superordinate.get();
	}

	public void setSuperordinate(BibRecord item)
	{
		// Null stores ZERO, which dump tests through longValue() to skip the super attribute.
		superordinate = item != null ? item.getOffset() : DOffset.ZERO;
		setDirty();

		invalidateCache();
		BibDatabase.getInstance().fireEntityChanged(this);
	}

	@Override
	public String toString()
	{
		// Goes through the shared cache in English.
		return getParagraphText(Locale.ENGLISH);
	}

	@SuppressWarnings("unchecked")
	public void destroy()
	{
		// Unlike removeFromParent, expects a parent to be set.
		getParent().getItems().remove(this);
		BibDatabase.getInstance().unregisterItem(this);
	}

	public void removeFromParent()
	{
		BibDomain parent = getParent();

		if(parent != null)
			parent.getItems().remove(this);
	}
}
