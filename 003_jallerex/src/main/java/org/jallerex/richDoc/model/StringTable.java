/*
 * Keeps an ordered map of string keys to string values and moves it to and from XML made of one
 * stringTable element holding item elements with key and value attributes. The stream-based load
 * and the writer-based writeXml do the real parsing and writing. The factory-based overloads wrap
 * them, always using the entry name stringTable.xml and handing the stream back to the factory to
 * close. Items are written in the map's insertion order, which is also the order they were read.
 */
package org.jallerex.richDoc.model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

@SuppressWarnings("serial")
public class StringTable extends LinkedHashMap<String, String>
{

	public static StringTable load(IInputStreamFactory factory) throws IOException
	{
		// A null factory yields null rather than an empty table, as does a missing stringTable.xml
		// below, so callers must handle both.
		if (factory == null)
		{
			return null;
		}
		InputStream stream = null;
		try
		{
			stream = factory.getInputStream("stringTable.xml");
			return load(stream);
		}
		catch (FileNotFoundException e)
		{
			// Only a missing entry is turned into "no table"; any other IOException propagates to
			// the caller.
			return null;
		}
		finally
		{
			// The stream stays null if getInputStream threw, so there is nothing to close.
			if (stream != null)
			{
				factory.closeStream(stream);
			}
		}
	}

	public static StringTable load(InputStream stream)
	{
		final StringTable table = new StringTable();
		RecursiveDescentSaxHandler.parse(stream, new ElementHandlerAdapter()
		{
			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes)
			{
				// The root must be stringTable; any other top-level tag throws through
				// unexpectedTag.
				if ("stringTable".equals(tagName))
				{
					return new ElementHandlerAdapter()
					{
						@Override
						public IElementHandler startChildElement(String tagName, Attributes attributes)
						{
							if ("item".equals(tagName))
							{
								// A repeated key overwrites the earlier value; an absent key or
								// value attribute is stored as null.
								table.put(attributes.getValue("key"), attributes.getValue("value"));
								return NOP;
							}
							else
							{
								throw unexpectedTag(tagName);
							}
						}
					};
				}
				else
				{
					throw unexpectedTag(tagName);
				}
			}
		});
		return table;
	}

	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("stringTable");
		for (Map.Entry<String, String> e : entrySet())
		{
			writer.writeElement("item", "key", e.getKey(), "value", e.getValue());
		}
		writer.writeEndElement("stringTable");
		// Flushing here makes the output reach the stream before the factory-based overload closes
		// it.
		writer.flush();
	}

	public void writeXml(IOutputStreamFactory factory) throws IOException
	{
		OutputStream stream = null;
		try
		{
			stream = factory.createFile("stringTable.xml");
			writeXml(XmlWriter.createWriter(stream));
		}
		finally
		{
			if (stream != null)
			{
				factory.closeStream(stream);
			}
		}

	}

}
