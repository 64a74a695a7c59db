/*
 * Holds an ordered list of index entries with an id lookup, and saves it to and loads it from
 * "userIndex.xml". add and both remove methods keep the ArrayList and the id Hashtable in step.
 * createIndexEntryMap gathers targets for one document from its style elements and merges in
 * existing targets that lie in other table-of-contents sections. updateUserIndexTargets stores the
 * result on each entry. buildIndexMap then groups every target under each entry component in
 * comparator order.
 */
package org.jallerex.richDoc.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jallerex.richDoc.app.LocalizedSlaveProcessor;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class UserIndex extends AbstractList<IndexEntry>
{
	/**
	 * With duplicate ids, the later add wins here while both entries stay in the list; removing
	 * either one drops the mapping.
	 */
	private Hashtable<String, IndexEntry> idToEntry = new Hashtable<String, IndexEntry>();
	private ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();

	public IndexEntry getEntryById(String id)
	{
		return idToEntry.get(id);
	}
	
	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("userIndex");
		
		writer.writeNoNamespaceSchemaLocation(Document.getRichdocSchemaNamespace("userIndex"));
		
		for (IndexEntry e : this)
		{
			e.writeXml(writer);
		}
	
		writer.writeEndElement("userIndex");
	}
	
	public void writeXml(IOutputStreamFactory factory) throws IOException
	{
		OutputStream os = null;
		try
		{
            // This is the same fixed name that load reads.
            os = factory.createFile("userIndex.xml");
            
            XmlWriter w = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(os), StringUtils.UTF8)));
            writeXml(w);
            // The writer chain is buffered and the stream is closed through the factory, not
            // through the writer, so an explicit flush is needed.
            w.flush();
		}
		finally
		{
			if (os != null)
				factory.closeStream(os);
		}
	}
	
	/**
	 * It is an inner class so that each indexEntry child is appended to the enclosing UserIndex;
	 * any other tag fails with unexpectedTag.
	 */
	public class XmlHandler extends ElementHandlerAdapter
	{
		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if (tagName.equals("indexEntry"))
			{
				IndexEntry entry = new IndexEntry(attributes.getValue("id"));
				UserIndex.this.add(entry);
				return entry.new XmlHandler();
			}
			else
				throw unexpectedTag(tagName);
		}
	}

	/**
	 * The table-of-contents IDs are split at the document's root section. Sections listed earlier
	 * go into idsBefore and later ones into idsAfter, and the section itself goes into neither.
	 * Without a toc, both sets stay empty, so only targets from this document's elements survive.
	 */
	private Hashtable<IndexEntry, ArrayList<IIndexEntryTarget>> createIndexEntryMap(Document document, boolean proxize)
	{
		String thisSectionId = document.getRootSection().getID();
		Hashtable<IndexEntry, ArrayList<IIndexEntryTarget>> indexEntryMap = new Hashtable<IndexEntry, ArrayList<IIndexEntryTarget>>();
		HashSet<String> idsBefore = new HashSet<String>();
		HashSet<String> idsAfter = new HashSet<String>();
		boolean before = true;
		
		SectionProxy toc = document.getExternals().getToc();
		if (toc != null)
		{
			for (SectionProxy node : toc.getChildrenClosure(true))
			{
				// For example, with toc order A, B, C and this document being B, idsBefore is {A}
				// and idsAfter is {C}.
				if (node.getID().equals(thisSectionId))
					before = false;
				else 
					(before ? idsBefore : idsAfter).add(node.getID());
			}
		}

		for (IStyleElement e : document.getRootSection().getStyleElements())
		{
			IndexEntry[] entries = e.getIndexEntries();
            
			if (entries != null)
			{
				for (IndexEntry entry : entries)
				{
					IIndexEntryTarget target = e;
					// With proxize set, each element is wrapped in an IndexEntryTargetProxy
					// instead of being stored directly.
					if (proxize)
						target = new IndexEntryTargetProxy(e);
					
					CollectionUtils.addToArrayListMap(indexEntryMap, entry, target);
				}
			}
		}
		
		// Existing targets are kept only if they lie in other toc sections. Targets in this
		// section are dropped here because they were re-gathered from the elements above.
		for (IndexEntry entry : this)
		{
			ArrayList<IIndexEntryTarget> listBefore = new ArrayList<IIndexEntryTarget>();
			ArrayList<IIndexEntryTarget> listAfter = new ArrayList<IIndexEntryTarget>();
			
			for (IIndexEntryTarget target : entry.getTargets())
			{
				if (idsBefore.contains(target.getOuterSectionID()))
					listBefore.add(target);
				else if (idsAfter.contains(target.getOuterSectionID()))
					listAfter.add(target);
			}
			
			if (listBefore.size() + listAfter.size() > 0)
			{
					ArrayList<IIndexEntryTarget> list = indexEntryMap.get(entry);
					if (list == null)
					{
						list = new ArrayList<IIndexEntryTarget>();
						indexEntryMap.put(entry, list);
					}
					
					// The result order is before-targets, then this document's targets, then
					// after-targets. An entry with old targets in A and C and a new one in B ends
					// up as [A, B, C].
					list.addAll(0, listBefore);
					list.addAll(listAfter);
			}
		}
		
		return indexEntryMap;
	}
	
	public void sort()
	{
		// Both sort methods reorder only the list; the id map needs no change.
		Collections.sort(entries);
	}
	
	public void sort(Locale locale)
	{
		Collections.sort(entries, IndexEntry.localeComparator(locale));
	}
	
	public void updateUserIndexTargets(Document document, boolean proxize)
	{
		updateUserIndexTargets(createIndexEntryMap(document, proxize));
	}
	
	/**
	 * Entries absent from the map get null targets, which clears any they had.
	 */
	private void updateUserIndexTargets(Map<IndexEntry, ? extends Collection<IIndexEntryTarget>> indexEntryMap)
	{
		for (IndexEntry e : this)
		{
			Collection<IIndexEntryTarget> targets = indexEntryMap.get(e);
			if (targets != null)
				e.setTargets(targets.toArray(new IIndexEntryTarget[targets.size()]));
			else
				e.setTargets(null);
		}
	}
	
	public TreeMap<String[], ArrayList<IIndexEntryTarget>> buildIndexMap(Locale locale)
	{
		// Keys are String[] component paths. They are compared with the locale's Collator, or with
		// PARAGRAPH_COMPARATOR when locale is null.
		TreeMap<String[], ArrayList<IIndexEntryTarget>> indexMap = new TreeMap<String[], ArrayList<IIndexEntryTarget>>(
				locale != null ? new IndexEntry.ParagraphComparator(Collator.getInstance(locale)) : IndexEntry.PARAGRAPH_COMPARATOR);
		
		for (IndexEntry entry : this)
		{
			for (String[] component : entry.getComponents())
			{
				// Each target is added under every component, so an entry with 2 components and 3
				// targets makes 6 additions.
				for (IIndexEntryTarget t : entry.getTargets())
				{
					CollectionUtils.addToArrayListMap(indexMap, component, t);
				}
			}
		}
		
		return indexMap;
	}

	@Override
	public Iterator<IndexEntry> iterator()
	{
		return entries.iterator();
	}

	@Override
	public int size()
	{
		return entries.size();
	}

	/**
	 * Only appending, get and removal are overridden here. Positional insert and set fall back to
	 * AbstractList, which throws UnsupportedOperationException.
	 */
	@Override
	public boolean add(IndexEntry o)
	{
		idToEntry.put(o.getId(), o);
		return entries.add(o);
	}

	@Override
	public IndexEntry remove(int index) 
	{
		IndexEntry entry = entries.remove(index);
		idToEntry.remove(entry.getId());
		return entry;
	}                                  

	@Override
	public boolean remove(Object o)
	{
		// An argument that is not an IndexEntry throws ClassCastException here.
		IndexEntry entry = (IndexEntry)o;
		idToEntry.remove(entry.getId());
		return entries.remove(o);
	}
	
	@Override
	public IndexEntry get(int index)
	{
		return entries.get(index);
	}
	
	/**
	 * Returns null rather than an empty index when the file is not found. The root element must be
	 * "userIndex".
	 */
	public static UserIndex load(IInputStreamFactory factory) throws IOException
	{
		final UserIndex userIndex = new UserIndex();
		InputStream is = null;
		try
		{
            is = factory.getInputStream("userIndex.xml");
            RecursiveDescentSaxHandler.parse(new BufferedInputStream(is), new ElementHandlerAdapter() 
            {
        		@Override
        		public IElementHandler startChildElement(String tag, Attributes attributes)
        		{
        			if ("userIndex".equals(tag))
        				return userIndex.new XmlHandler();
        			else
        				throw unexpectedTag(tag);
        		}
        	});
            return userIndex;
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		finally
		{
			if (is != null)
				is.close();
		}		
	}
	
	public UserIndex decoratingClone(String postfix, DocumentExternals externals, Hashtable<String, LocalizedSlaveProcessor.OldSlaveParagraph> oldSlaveParagraphs)
	{
		UserIndex clone = new UserIndex();
		for (IndexEntry entry : entries)
		{
			IndexEntry entryClone = entry.decoratingClone(postfix, externals, oldSlaveParagraphs);
			// Each clone is added through add, so the id map is keyed by the clones' own ids.
			clone.add(entryClone);
		}
		return clone;
	}
}
