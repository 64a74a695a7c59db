/*
 * An ordered list of bibliography records that writes itself as a "bibliography" XML element and
 * reads back from "bibliography.xml" through stream factories. When loading, the root's child may
 * be named "references" or "bibliography". Each "item" child comes from BibDatabase when its
 * database file exists and knows the item's id. Otherwise it becomes a BibRecordProxy filled from
 * the item's attributes and nested elements.
 */
package org.jallerex.richDoc.model;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.jallerex.richDoc.bibliography.BibDatabase;
import org.jallerex.richDoc.bibliography.BibRecordProxy;
import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * A bibliography is an ordered list of bibliography items.
 */
public class Bibliography extends ArrayList<IBibRecord>
{
	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("bibliography");
		writer.writeNoNamespaceSchemaLocation(Document.getRichdocSchemaNamespace("bibliography"));
		// Null records are skipped, so they produce no output.
		for (IBibRecord item : this)
		{
			if (item != null)
			{
				item.writeXml(writer);
			}
		}
		writer.writeEndElement("bibliography");
	}
	
	public void writeXml(IOutputStreamFactory osf) throws IOException
	{
		OutputStream os = null;
		try
		{
			os = osf.createFile("bibliography.xml");
			XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(os), StringUtils.UTF8)));
			writeXml(writer);
			// Flushes the buffered UTF-8 writer before the factory closes the underlying stream in
			// the finally block.
			writer.flush();
		}
		finally
		{
			if (os != null)
				osf.closeStream(os);
		}
	}
	
	/**
	 * An inner class, so add appends to the enclosing bibliography. The load method creates it
	 * with bibliography.new XmlHandler().
	 */
	public class XmlHandler extends ElementHandlerAdapter
	{
		public IElementHandler startChildElement(String tagName, Attributes atts)
		{
			if ("item".equals(tagName))
			{
				IBibRecord item = null;
				IElementHandler bibHandler = NOP;
				if (BibDatabase.getDbFile().isFile())
					item = BibDatabase.getInstance().getItemByID(atts.getValue("id"));
				
				if (item == null)
				{
					item = new BibRecordProxy(atts);
					// A database hit keeps the NOP handler, so the item's nested elements are
					// ignored. A proxy instead reads them through its own handler.
					bibHandler = ((BibRecordProxy)item).new XmlHandler();
				}
				add(item);
				return bibHandler;
			}
			else
			{
				throw unexpectedTag(tagName);
			}
		}
	}
	
	public static Bibliography load(final IInputStreamFactory isf) throws IOException
	{
		Bibliography bibliography = new Bibliography();
		InputStream istream = null;
		try
		{
			istream = isf.getInputStream("bibliography.xml");
			RecursiveDescentSaxHandler.parse(istream, new ElementHandlerAdapter()
				{
					@Override
					public IElementHandler startChildElement(String tagName, Attributes atts)
					{
						if ("references".equals(tagName) || "bibliography".equals(tagName))
							return bibliography.new XmlHandler();
						else
							throw unexpectedTag(tagName);
					}
				});
		}
		catch (FileNotFoundException e)
		{
			// A missing file yields null rather than an empty list, so callers must check for
			// null.
			return null;
		}
		finally
		{
			if (istream != null)
				istream.close();
		}
		return bibliography;
	}
	
	public Bibliography clone()
	{
		// ArrayList.clone copies only the list, so the clone shares its record objects with this
		// bibliography.
		Bibliography clone = (Bibliography) super.clone();
		return clone;
	}

}
