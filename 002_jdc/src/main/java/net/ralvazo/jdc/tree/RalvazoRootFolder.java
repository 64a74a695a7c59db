/*
 * Top folder of a tree for one file type. It has no id and writes a "rootFolder" element carrying
 * the type and disabled flag, followed by its children. It counts as managed when it directly
 * contains a ".hg" directory.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.XmlWriter;

public class RalvazoRootFolder extends RalvazoFolder
{
	public RalvazoRootFolder(RalvazoNode parent, File file, String type, boolean disabled, boolean updateCache)
	{
		super(parent, null, file, type, disabled, updateCache);
	}

	public void writeXml(XmlWriter writer) throws IOException
	{
		// Unlike the stub written by RalvazoFolder, this element carries the type instead of an id
		// or name, and the children are written inline.
		writer.writeStartElement("rootFolder", new String[]{"type", type, "disabled", disabled ? "true" : null});
		for (RalvazoNode node : getChildren())
			node.writeXml(writer);
		writer.writeEndElement("rootFolder");
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public String toString()
	{
		return getFile().getAbsolutePath();
	}

	@Override
	public Icon getIcon()
	{
		// Type "prb" gets its own icon; any other type shows the mod folder icon.
		return "prb".equals(type) ? ResourceManager.getIcon("prbFolder.png", getClass()) : ResourceManager.getIcon("modFolder.png", getClass());
	}
	
	public boolean isManaged()
  {
    return new File(getFile(), ".hg").isDirectory();
  }
}
