/*
 * A folder node that has a title but no backing file: it groups child nodes, can be disabled, and
 * writes itself with its children as a logicalFolder XML element. It takes part in the folder
 * chain in two ways. It passes a has-files flag up to the nearest folder parent, and it builds its
 * full name from its ancestors' full names.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.XmlWriter;

public class LogicalFolder extends RalvazoNode implements IRalvazoFolder, Disablable
{
	private String title;
	private boolean disabled;

	public LogicalFolder(RalvazoNode parent, String title, boolean disabled)
	{
		super(parent, null);
		this.disabled = disabled;
		this.title = title;
	}

	public boolean equals(Object obj)
	{
		if(!super.equals(obj))
			return false;
		LogicalFolder peer = (LogicalFolder) obj;
		return peer.disabled == disabled && DefaultComparator.equal(this.title, peer.title);
	}

	@Override
	public RalvazoNode locateNode(String path)
	{
		return null;
	}

	@Override
	public void writeXml(XmlWriter writer) throws IOException
	{
		writer.writeStartElement("logicalFolder", "title", title, "id", getId(), "disabled", disabled ? "true" : null);
		for(RalvazoNode node : getChildren())
			node.writeXml(writer);
		writer.writeEndElement("logicalFolder");
	}

	@Override
	public void synchronize(TreeModelBase<RalvazoNode> model, boolean deep)
	{
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon("logicalFolder.png", getClass());
	}

	public String toString()
	{
		return title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getType()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public File getFile()
	{
		return null;
	}

	public void setHasFiles(boolean hasFiles)
	{
		// Only true travels upward, and it goes through each folder ancestor in turn. A false
		// value changes nothing here or above, because one child having no files says nothing
		// about its siblings.
		if(hasFiles && parent instanceof IRalvazoFolder)
			((IRalvazoFolder) parent).setHasFiles(true);
	}

	@Override
	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	@Override
	public boolean isDisabled()
	{
		return disabled;
	}

	protected List<RalvazoNode> createChildrenList()
	{
		return children = createListImpl();
	}

	@Override
	public String getFullName()
	{
		// Example: folder "b" under folder "a", whose own parent is not a folder, gives "a-b". A
		// top-level logical folder gives just its title.
		if(getParent() instanceof IRalvazoFolder)
			return ((IRalvazoFolder)getParent()).getFullName() + "-" + title;
		else
			return title;
	}
}
