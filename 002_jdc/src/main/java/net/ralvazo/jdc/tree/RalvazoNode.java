/*
 * Abstract base of the tree. Each node has an optional string id, and two nodes are equal only
 * when they have exactly the same class and equal ids. Subclasses supply path lookup, XML writing
 * and synchronization with the disk.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.XmlWriter;

public abstract class RalvazoNode extends CompoundTreeNode<RalvazoNode> implements IconProvider
{
	private String id;

	public RalvazoNode()
	{
		super();
	}

  public boolean equals(Object obj)
  {
  	if(obj == null || obj.getClass() != getClass())
  		return false;
  	return DefaultComparator.equal(this.id, ((RalvazoNode)obj).id);
  }

  public String getIdNonNull()
	{
	  // The generated token is stored, so later getId and hasId calls see it and the id stays
	  // stable.
	  if(id == null)
	  	id = StringUtils.createUniqueToken();
		return id;
	}

	public String getId()
	{
		return id;
	}
	
	protected void setId(String id)
	{
	  this.id = id;
	}
	
	public boolean hasId()
	{
		return id != null;
	}

	public RalvazoNode(RalvazoNode parent, String id)
	{
		super(parent);
		this.id = id;
	}
	
	public abstract RalvazoNode locateNode(String path);

	public abstract void writeXml(XmlWriter writer) throws IOException;
	
	public abstract void synchronize(TreeModelBase<RalvazoNode> model, boolean deep);

	public List<? extends RalvazoNode> getChildren()
	{
		return super.getChildren();
	}

	/**
	 * Nodes that are not backed by a file return null.
	 */
	public File getFile()
  {
	  return null;
  }
	
	public void updateFilePath()
	{
	}

	public RalvazoRootFolder getRootFolder()
  {
	  return getAncestorOfClass(RalvazoRootFolder.class);
  }
}
