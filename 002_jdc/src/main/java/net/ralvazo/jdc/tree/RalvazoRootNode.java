/*
 * Builds the top of the tree and keeps it in step with the configured root directories. fromXml
 * parses each root through parseRootFolder with one shared Resolver. It calls resolve() only after
 * every root is read, so a shortcut can name an id registered in any root. It then marks every
 * folder as unsynced. synchronize later reconciles the children with the configured roots.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.Icon;

import net.ralvazo.jdc.JdcManager;

import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Root of the tree. Its children are one RalvazoRootFolder per configured root: the problem root
 * first, then each model root.
 */
public class RalvazoRootNode extends RalvazoNode
{
	protected List<RalvazoNode> createChildrenList()
	{
		return children = createListImpl();
	}

	@Override
	public RalvazoNode locateNode(String path)
	{
		// The first match in child order wins, so the problem root is searched before the model
		// roots. Null means no root folder found the path.
		for(RalvazoNode node : children)
		{
			RalvazoNode found = node.locateNode(path);
			if(found != null)
				return found;
		}
		return null;
	}

	@Override
	public void writeXml(XmlWriter writer) throws IOException
	{
		writer.writeStartElement("index");
		for(RalvazoNode node : children)
			node.writeXml(writer);
		writer.writeEndElement("index");
	}

	public static class Resolver
	{
		private Hashtable<String, RalvazoPath> map;
		/**
		 * Keyed by shortcut, with the id it waits for as the value. Null ids are skipped because
		 * Hashtable rejects null values.
		 */
		private Hashtable<RalvazoShortcut, String> unresolved;

		public Resolver()
		{
			map = new Hashtable<String, RalvazoPath>();
			unresolved = new Hashtable<RalvazoShortcut, String>();
		}

		public void put(RalvazoPath path)
		{
			if(path.hasId())
				map.put(path.getId(), path);
		}

		public RalvazoPath get(String id)
		{
			return id != null ? map.get(id) : null;
		}

		public void addUnresolved(String id, RalvazoShortcut s)
		{
			if(id != null)
				unresolved.put(s, id);
		}

		public void resolve()
		{
			// An id with no registered path yields a null destination, which leaves that shortcut
			// broken.
			for(RalvazoShortcut s : unresolved.keySet())
				s.setDestination(map.get(unresolved.get(s)));
		}
	}

	public static RalvazoRootNode fromXml() throws IOException
	{
		final RalvazoRootNode node = new RalvazoRootNode();
		Resolver resolver = new Resolver();
		parseRootFolder(node, new File(JdcManager.getProblemRoot()), "prb", resolver, true);
		for(String modelRoot : JdcManager.getModelRoots())
			parseRootFolder(node, new File(modelRoot), "mod", resolver, true);
		resolver.resolve();
		setNeedsSync(node);
		return node;
	}

	public static RalvazoRootFolder parseRootFolder(final RalvazoRootNode node, final File dir, final String type, final Resolver resolver, final boolean updateCache) throws IOException
	{
		// The dot-prefixed index file wins when both files exist. Its handler accepts only a
		// rootFolder element and passes no index file on. The index.xml handler also accepts a
		// folder element.
		File oldIndexFile = new File(dir+"/.index.xml");
		final File indexFile = new File(dir+"/index.xml");
		// A one-element array lets the anonymous handlers store the folder they create.
		final RalvazoRootFolder[] folder = new RalvazoRootFolder[]{null};
		if(oldIndexFile.isFile())
		{
			RecursiveDescentSaxHandler.parse(oldIndexFile, new ElementHandlerAdapter()
			{
				public IElementHandler startChildElement(String tagName, Attributes attributes)
				{
					if("rootFolder".equals(tagName))
					{
						folder[0] = new RalvazoRootFolder(node, indexFile.getParentFile(), type, "true".equals(attributes.getValue("disabled")), updateCache);
						return new RalvazoFolder.FolderXmlHandler(null, folder[0], resolver, updateCache);
					}
					throw unexpectedTag(tagName);
				}
			});
		}
		else if(indexFile.isFile())
		{
			RecursiveDescentSaxHandler.parse(indexFile, new ElementHandlerAdapter()
			{
				public IElementHandler startChildElement(String tagName, Attributes attributes)
				{
					if(!("rootFolder".equals(tagName) || "folder".equals(tagName)))
						throw unexpectedTag(tagName);
					folder[0] = new RalvazoRootFolder(node, indexFile.getParentFile(), type, "true".equals(attributes.getValue("disabled")), updateCache);
					return new RalvazoFolder.FolderXmlHandler(indexFile, folder[0], resolver, updateCache);
				}
			});
		}
		else
			folder[0] = new RalvazoRootFolder(node, dir, type, true, updateCache);

		// folder[0] stays null if a parsed index holds no top element. In that case nothing is
		// added and null is returned.
		if(folder[0] != null)
			((List<RalvazoNode>) node.getChildren()).add(folder[0]);
		return folder[0];
	}

	private static void setNeedsSync(RalvazoNode node)
	{
		for(RalvazoNode subNode : node.getChildren())
		{
			// Recurses before marking, so every RalvazoFolder at any depth gets setSync(false).
			setNeedsSync(subNode);
			if(subNode instanceof RalvazoFolder)
				((RalvazoFolder) subNode).setSync(false);
		}
	}

	@Override
	public void synchronize(TreeModelBase<RalvazoNode> model, boolean deep)
	{
		LinkedHashMap<File, RalvazoRootFolder> oldFiles = new LinkedHashMap<>();
		// Insertion order keeps the problem root first when roots are added. A model root whose
		// file equals another root's file collapses into one entry, and the type put last is kept.
		LinkedHashMap<File, String> newFiles = new LinkedHashMap<>();
		newFiles.put(new File(JdcManager.getProblemRoot()), "prb");
		for(String modelRoot : JdcManager.getModelRoots())
			newFiles.put(new File(modelRoot), "mod");

		// Iterates a copy because removeNode can change the children list. Every child is cast to
		// RalvazoFolder and RalvazoRootFolder.
		for(RalvazoNode node : getChildren().toArray(new RalvazoNode[0]))
		{
			if(deep)
				node.synchronize(model, deep);
			if(!newFiles.containsKey(((RalvazoFolder) node).getFile()))
				TreeModelBase.removeNode(model, node);
			oldFiles.put(((RalvazoFolder) node).getFile(), (RalvazoRootFolder)node);
		}

		// Roots that are no longer configured were already removed from the model above; here they
		// are also marked disabled.
		for(File file : oldFiles.keySet())
		{
			if(!newFiles.containsKey(file))
				oldFiles.get(file).setDisabled(true);
		}

		for(File file : newFiles.keySet())
		{
			if(!oldFiles.containsKey(file))
			{
				// A newly configured root starts enabled and is deep-synced before it is inserted
				// into the model. Roots that already existed get only a shallow sync.
				RalvazoRootFolder node = new RalvazoRootFolder(this, file, newFiles.get(file), false, true);
				node.synchronize(model, true);
				TreeModelBase.addNode(model, this, node);
			}
			else
				oldFiles.get(file).synchronize(model, false);
		}
	}

	@Override
	public Icon getIcon()
	{
		return null;
	}
}
