/*
 * Nodes backed by a File and a disabled flag, indexed by a static map from file to node. The first
 * access to that map creates it and then loads the whole tree with RalvazoRootNode.fromXml. Nodes
 * built during loading register themselves through the constructor. Renames re-key the node and,
 * recursively, its descendants. ALL is a named marker with no file that rejects lookup, XML
 * writing and synchronize.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.Icon;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.XmlWriter;

public abstract class RalvazoPath extends RalvazoNode implements Disablable
{
	protected File file;
	protected boolean disabled;

	public static final RalvazoPath ALL = new RalvazoPath(null, null, null, false, false)
	{
		public String toString()
		{
			return "all";
		}

		public Icon getIcon()
		{
			return null;
		}

		public RalvazoNode locateNode(String path)
		{
		  throw new UnsupportedOperationException();
		}

		public void writeXml(XmlWriter writer)
		{
			throw new UnsupportedOperationException();
		}

		public void synchronize(TreeModelBase<RalvazoNode> model, boolean deep)
		{
			throw new UnsupportedOperationException();
		}
	};

	public RalvazoPath(RalvazoNode parent, String id, File file, boolean disabled, boolean updateCache)
	{
		super(parent, id);
		this.file = file;
		this.disabled = disabled;
		// Nodes with no file, or built with updateCache false, stay out of the map. A second node
		// for the same file replaces the first entry.
		if(file != null && updateCache)
			getCache().put(file, this);
	}
	
	public boolean equals(Object obj)
	{
	  if(!super.equals(obj))
	  	return false;
		RalvazoPath peer = (RalvazoPath)obj;
		return peer.disabled == disabled && DefaultComparator.equal(file, peer.file);
	}

	private static Hashtable<File, RalvazoPath> cache;

	private static Hashtable<File, RalvazoPath> getCache()
	{
		if (cache == null)
		{
			// The table is assigned before fromXml runs, so constructors called while loading put
			// into this same table and do not load again.
			cache = new Hashtable<File, RalvazoPath>();
			try
      {
	      RalvazoRootNode.fromXml();
      }
      catch (IOException e)
      {
	      throw Exceptions.wrap(e);
      }
		}
		return cache;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public File getFile()
	{
	  return IOUtils.canonical(file);
	}

	public static RalvazoPath getNodeByKey(File file)
	{
		return getCache().get(file);
	}

	public void updateFilePath()
	{
		// Re-keys the cache around the path change so no stale entry stays. The parent must be a
		// RalvazoFolder.
		getCache().remove(file);
		file = new File(((RalvazoFolder)getParent()).getFile() + "/" + file.getName());
		for (RalvazoNode node : getChildren())
			node.updateFilePath();
		getCache().put(file, this);
	}

	public void setFileName(String fileName)
	{
		getCache().remove(file);
		// A root folder is renamed inside its own parent directory, and any other node inside its
		// parent folder. For example, setFileName("b") on m/a gives m/b, and then each child's
		// path is rebuilt.
		if (this instanceof RalvazoRootFolder)
			file = new File(getFile().getParentFile(), fileName);
		else
			file = new File(((RalvazoFolder)getParent()).getFile() + "/" + fileName);
		for (RalvazoNode node : getChildren())
			node.updateFilePath();
		getCache().put(file, this);
	}

	public String toString()
	{
		return file.getName();
	}
}
