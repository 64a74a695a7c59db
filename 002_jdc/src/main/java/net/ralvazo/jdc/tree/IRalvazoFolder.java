/*
 * Contract shared by folder-like tree nodes, which can also be disabled: type, children, backing
 * file, parent, title, full name and has-files propagation.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.util.List;

public interface IRalvazoFolder extends Disablable
{
	public String getType();
	public List<? extends RalvazoNode> getChildren();
	public File getFile();
	public void setHasFiles(boolean hasFiles);
	public RalvazoNode getParent();
	public String getFullName();
	public String getTitle();
}
