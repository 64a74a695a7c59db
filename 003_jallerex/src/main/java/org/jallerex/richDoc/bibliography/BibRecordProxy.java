/*
 * Holds a bibliography entry in memory as plain strings, with fields in an insertion-ordered map.
 * It is built from an item element's attributes, and its XmlHandler fills in the nested value
 * elements. Fields use the same numbered-key convention as BibRecord. Rendering goes through
 * BibRecord's static, shared text cache, which is keyed by this object.
 */
package org.jallerex.richDoc.bibliography;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class BibRecordProxy implements IBibRecord
{
	private String id;
	private String userId;
	private BibType type;
	private LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

	public BibRecordProxy(String id, String userId, BibType type)
	{
		this.id = id;
		this.userId = userId;
		this.type = type;
	}

	/**
	 * A missing type attribute leaves type null; an unknown name makes valueOf throw.
	 */
	public BibRecordProxy(Attributes attributes)
	{
		id = attributes.getValue("id");
		userId = attributes.getValue("userId");
		String type = attributes.getValue("type");
		if(type != null)
			this.type = BibType.valueOf(type);
	}

	public String getId()
	{
		return id;
	}

	public String getUserId()
	{
		return userId;
	}

	public BibType getType()
	{
		return type;
	}

	/**
	 * Type is omitted when null; values are written raw as mixed content.
	 */
	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("item", "id", getId());
		if(type != null)
			writer.writeAttributeString("type", type.toString());
		writer.writeAttributeString("userId", getUserId());

		for(String key : fields.keySet())
			writer.writeElementRaw("value", XmlContentType.MIXED, "key", key, fields.get(key));

		writer.writeEndElement("item");
	}

	public String getParagraphText(Locale locale)
	{
		return BibRecord.getParagraphText(this, locale);
	}

	public String getValue(String field)
	{
		return fields.get(field);
	}

	public String setValue(String field, String value)
	{
		// Returns the previous value or null. Unlike BibRecord, empty strings are stored as given.
		return fields.put(field, value);
	}

	@Override
	public String toString()
	{
		// Gives "type userId", falling back to the id when there is no user id.
		StringBuilder b = new StringBuilder();
		if(type != null)
			b.append(type).append(' ');
		b.append(userId != null ? userId : id);
		return b.toString();
	}

	/**
	 * Inner class so each value element lands in this proxy's fields under its key attribute, with
	 * trimmed raw content; any other tag is rejected.
	 */
	public class XmlHandler extends ElementHandlerAdapter
	{
		private String key;
		private RawElementHandler rawHandler;

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if("value".equals(tagName))
			{
				key = attributes.getValue("key");
				return rawHandler = new RawElementHandler();
			}

			throw unexpectedTag(tagName);
		}

		@Override
		public void endChildElement(String tagName)
		{
			fields.put(key, rawHandler.toString().trim());
		}
	}

	public Set<String> getKeys()
	{
		Set<String> allKeys = fields.keySet();
		LinkedHashSet<String> keys = new LinkedHashSet<String>();

		for(String key : allKeys)
			keys.add(BibRecord.getBareFieldName(key));

		return keys;
	}

	/**
	 * Reads key0, key1, ... up to the first missing index, as BibRecord.getValues does.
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

}
