/*
 * Maps element ids to ElementProxy objects and keeps the ids in a separate list, so iteration,
 * writing and the map views follow that list's order rather than hash order. It is read from and
 * written to idIndex.xml: a SAX handler chain accepts an idIndex root holding entry elements and
 * turns each entry into a proxy put into the map. update rebuilds one document's entries. It drops
 * that document's old entries and any id without a proxy, then inserts proxies for its numbered
 * elements in front of the entry of the next table-of-contents section that has one.
 */
package org.jallerex.richDoc.model;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.SignatureSkipStream;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * The mapping between Ids of the elements and proxies. Stored as idIndex.xml.
 */
public class ElementProxyIndex extends AbstractMap<String, ElementProxy> implements Cloneable
{
	/**
	 * ids gives the order and idToProxy the lookups; size, iteration and the map views all come
	 * from ids, so both must change together.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private Hashtable<String, ElementProxy> idToProxy = new Hashtable<String, ElementProxy>();

	/**
	 * The writer is flushed only if writing succeeds, but the finally block always hands the
	 * stream back to streamFactory to close.
	 */
	public void writeXml(IOutputStreamFactory streamFactory) throws IOException
	{
		OutputStream stream = null;
		try
		{
			stream = streamFactory.createFile("idIndex.xml");
			XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(
				new BufferedOutputStream(stream), StringUtils.UTF8)));
			writeXml(writer);
			writer.flush();
		}
		finally
		{
			if (stream != null)
				streamFactory.closeStream(stream);
		}
	}

	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("idIndex");
		writer.writeNoNamespaceSchemaLocation(Document.getRichdocSchemaNamespace("idIndex"));
		// values() from AbstractMap iterates through entrySet, so entries are written in ids
		// order.
		for (ElementProxy e : values())
		{
			e.write(writer);
		}
		writer.writeEndElement("idIndex");
	}

	public class XmlHandler extends ElementHandlerAdapter
	{
		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			// Only an idIndex root is accepted, and inside it only entry children; any other tag
			// throws the exception built by unexpectedTag.
			if ("idIndex".equals(tagName))
			{
				return new ElementHandlerAdapter()
				{
					@Override
					public IElementHandler startChildElement(String tagName,
						Attributes attributes)
					{
						if ("entry".equals(tagName))
						{
							ElementProxy elementProxy = new ElementProxy(attributes);
							// Keyed by the id attribute; the returned handler then sets the
							// proxy's title from the entry's content.
							ElementProxyIndex.this.put(attributes.getValue("id"), elementProxy);
							return elementProxy.new XmlHandler();
						}
						throw unexpectedTag(tagName);
					}
				};
			}
			throw unexpectedTag(tagName);
		}
	}

	public void update(Document doc)
	{
		String rootSectionId = doc.getRootSection().getID();
		// Passes the document id as the section id, so entries whose outer id equals it are
		// dropped before the new ones go in.
		removeTargetsLegacy(doc.getID());
		// Computed after the removal, so the position refers to the shortened list.
		int index = findInsertionPoint(doc);
		// Each numbered element gets a proxy with the root section id as outer id. Its number is
		// the short hyperlink text, its target number is the full text, and its target number key
		// is the full text asked for with morphology "0".
		for (IContentElement element : doc.getRootSection().getChildrenClosure(true))
		{
			if (element instanceof INumberedElement)
			{
				INumberedElement numbered = (INumberedElement) element;
				ElementProxy proxy = new ElementProxy(numbered.getNameKey(), numbered.getType(),
					rootSectionId, element.getInnerSectionID(), element.getID(),
					numbered.getLocalNumber(), numbered.getHyperlinkText(false, null, null),
					ContentElement.getDecoratedNumber(numbered), numbered.getHyperlinkText(true,
						null, null), numbered.getHyperlinkText(true, "0",
						null),
					numbered instanceof ITitledElement ? ((ITitledElement) element).getTitle()
						: null);
				// index++ keeps the new entries in closure order, all at the chosen spot.
				// idToProxy.put does not check whether ids already holds the id.
				ids.add(index++, proxy.getID());
				idToProxy.put(proxy.getID(), proxy);
			}
		}
	}

	private int findInsertionPoint(Document doc)
	{
		// New entries go to the end if the document is not in the table of contents or no later
		// section has an entry. Otherwise they go just before the first later section that has
		// one; for example, with ids [a, s3, b] and s3 the next such section, the point is 1.
		SectionProxy current = doc.getToc().locateNode(doc.getID());
		if (current == null)
			return ids.size();
		SectionProxy next = current.getNext(true);
		while (next != null && !idToProxy.containsKey(next.getID()))
			next = next.getNext(true);
		if (next == null)
			return ids.size();
		return ids.indexOf(next.getID());
	}

	/**
	 * Remove the entries that belong to sectionId and the ids without proxy.
	 */
	private void removeTargetsLegacy(String sectionId)
	{
		// Also removes ids whose proxy is missing, so every remaining id has a proxy.
		for (Iterator<String> it = ids.iterator(); it.hasNext();)
		{
			String id = it.next();
			ElementProxy proxy = idToProxy.get(id);
			if (proxy == null || proxy.getOuterId().equals(sectionId))
			{
				idToProxy.remove(id);
				it.remove();
			}
		}
	}

	@Override
	public int size()
	{
		return ids.size();
	}

	/**
	 * A replaced key moves to the end of the order, because it is removed from ids and appended
	 * again; a new key is simply appended.
	 */
	@Override
	public ElementProxy put(String key, ElementProxy value)
	{
		ElementProxy oldValue = idToProxy.put(key, value);
		if (oldValue != null)
		{
			ids.remove(key);
		}
		ids.add(key);
		return oldValue;
	}

	@Override
	public ElementProxy get(Object key)
	{
		return idToProxy.get(key);
	}

	/**
	 * A live view that iterates and counts through ids and answers contains through idToProxy.
	 */
	@Override
	public Set<String> keySet()
	{
		return new AbstractSet<String>()
		{
			@Override
			public Iterator<String> iterator()
			{
				return ids.iterator();
			}

			@Override
			public int size()
			{
				return ids.size();
			}

			@Override
			public boolean contains(Object o)
			{
				return idToProxy.containsKey(o);
			}
		};
	}

	/**
	 * An entry is built for each key as the iterator reaches it. setValue writes straight into
	 * idToProxy and leaves the order unchanged.
	 */
	@Override
	public Set<Map.Entry<String, ElementProxy>> entrySet()
	{
		return new AbstractSet<Map.Entry<String, ElementProxy>>()
		{
			@Override
			public Iterator<Map.Entry<String, ElementProxy>> iterator()
			{
				return CollectionUtils.transform(ids.iterator(),
					new CollectionUtils.Transformer<String, Map.Entry<String, ElementProxy>>()
					{
						@Override
						public Map.Entry<String, ElementProxy> transform(final String key)
						{
							return new Map.Entry<String, ElementProxy>()
							{
								@Override
								public String getKey()
								{
									return key;
								}

								@Override
								public ElementProxy getValue()
								{
									return idToProxy.get(key);
								}

								@Override
								public ElementProxy setValue(ElementProxy value)
								{
									return idToProxy.put(key, value);
								}
							};
						}
					});
			}

			@Override
			public int size()
			{
				return ids.size();
			}
		};
	}

	public static ElementProxyIndex load(IInputStreamFactory streamFactory) throws IOException
	{
		return load(streamFactory, "idIndex.xml");
	}

	/**
	 * A missing file gives null rather than an empty index, so callers such as DocumentExternals
	 * can end up holding a null index.
	 */
	public static ElementProxyIndex load(IInputStreamFactory streamFactory, String idIndexName)
		throws IOException
	{
		InputStream stream = null;
		try
		{
			stream = streamFactory.getInputStream(idIndexName);
			return load(stream);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		finally
		{
			if (stream != null)
				streamFactory.closeStream(stream);
		}
	}

	public static ElementProxyIndex load(InputStream idIndexIn) throws IOException
	{
		try
		{
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// do not resolve external entities
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",
				false);
			SAXParser parser = parserFactory.newSAXParser();
			ElementProxyIndex index = new ElementProxyIndex();
			parser.parse(new SignatureSkipStream(idIndexIn), new RecursiveDescentSaxHandler(
				index.new XmlHandler()));
			return index;
		}
		catch (Exception e)
		{
			// Any parser or handler failure, an unexpected tag included, reaches the caller as an
			// IOException built by Exceptions.wrap.
			throw Exceptions.wrap(e, IOException.class);
		}

	}

	@Override
	public ElementProxyIndex clone()
	{
		try
		{
			// The id list is copied and the map is copied through CollectionUtils.deepClone, so
			// adding or removing ids in the clone does not change this index.
			ElementProxyIndex clone = (ElementProxyIndex) super.clone();
			clone.ids = (ArrayList<String>) ids.clone();
			clone.idToProxy = CollectionUtils.deepClone(idToProxy);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	/**
	 * Builds a fresh index from postfixed clones of the proxies, keyed by each clone's changed id
	 * and kept in this index's order.
	 */
	public ElementProxyIndex decoratingClone(String postfix)
	{
		ElementProxyIndex clone = new ElementProxyIndex();
		for (ElementProxy ep : values())
		{
			ElementProxy elementClone = ep.decoratingClone(postfix);
			clone.put(elementClone.getID(), elementClone);
		}
		return clone;
	}
}
