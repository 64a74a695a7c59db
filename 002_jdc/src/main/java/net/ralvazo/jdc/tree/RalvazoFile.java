/*
 * Leaf tree node for one file under a root folder. Its title comes from the XML index or, when
 * that is absent, is fetched once from RalvazoDatabase and kept until resetTitle. It derives names
 * relative to the enclosing RalvazoRootFolder for display and export. It writes itself as a "file"
 * element carrying id, name, title and disabled. Equality adds the title to the id, file and
 * disabled checks of its superclasses.
 */
package net.ralvazo.jdc.tree;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

import net.ralvazo.jdc.RalvazoDatabase;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.xml.XmlWriter;

public class RalvazoFile extends RalvazoPath implements IRalvazoLeaf
{
	private String title;

	public RalvazoFile(RalvazoNode parent, String id, File file, boolean disabled, String title, boolean updateCache)
	{
		super(parent, id, file, disabled, updateCache);
		this.file = file;
		this.title = title;
	}

	@Override
	public boolean equals(Object obj)
	{
	  if(!super.equals(obj))
	    return false;
		// The cast holds because RalvazoNode.equals has already required exactly the same class.
		RalvazoFile peer = (RalvazoFile)obj;
		return DefaultComparator.equal(this.title, peer.title);
	}

	public String toString()
	{
		return file.getName();
	}

	@Override
  public Icon getIcon()
  {
	  // The icon is picked by lower-cased extension, so "Gear.MOD" loads "mod.png".
	  String ext = PathUtils.getExtension(file.getName()).toLowerCase();
		return ResourceManager.getIcon(ext + ".png", getClass());
  }
	
	@Override
  public RalvazoNode locateNode(String path)
  {
	  // A file node matches only its own full path, compared case-insensitively, and has no
	  // children to search.
	  return file.getAbsolutePath().equalsIgnoreCase(path) ? this : null;
  }

	@Override
	public void writeXml(XmlWriter writer)
	{
		writer.writeElement("file", new String[]{
			"id", getId(),
			"name", file.getName(),
			"title", getTitle(),
			"disabled", disabled ? "true" : null
		});
	}
	
	public String getTitle()
	{
		// Reaching getTitle with no title triggers a database lookup; the result is stored, so
		// later calls skip it.
		if (title == null)
			title = RalvazoDatabase.getInstance().getFileSystemInfo(file).getTitle();
		return title;
	}

	@Override
  public void synchronize(TreeModelBase<RalvazoNode> model, boolean deep)
  {
  }
	
	public String getLocalFileName()
	{
		// Path below the enclosing RalvazoRootFolder, with '/' separators and lower case. For
		// example, root C:\m and file C:\m\A\B.mod give "a/b.mod". Needs such an ancestor.
		return StringUtils.removeHeadNC(getFile().getAbsolutePath(), TreeUtils.getAncestorOfType(this, RalvazoRootFolder.class).getFile().getAbsolutePath() + File.separator).replace('\\', '/').toLowerCase();
	}
	
	public String getCanonicalFileName()
	{
	  try
    {
	    // The canonical path keeps its case, unlike getLocalFileName. If canonicalisation throws,
	    // the absolute path is used instead.
	    return StringUtils.removeHeadNC(getFile().getCanonicalFile().getAbsolutePath(), TreeUtils.getAncestorOfType(this, RalvazoRootFolder.class).getFile().getAbsolutePath() + File.separator).replace('\\', '/');
    }
    catch (IOException e)
    {
	    return StringUtils.removeHeadNC(getFile().getAbsolutePath(), TreeUtils.getAncestorOfType(this, RalvazoRootFolder.class).getFile().getAbsolutePath() + File.separator).replace('\\', '/');
    }
	}
	
	public String getLongLocalFileName()
	{
		// Names are grouped by kind, so a ".mod" file gives "submodels/a/b.mod" and any other
		// gives "examples/a/b.prb".
		return (isSubmodel() ? "submodels" : "examples") + "/" + getLocalFileName();
	}

	public String getLongLocalFileNameFixed()
  {
  	String name = getLongLocalFileName();
  	// For example, "examples/r&d.prb" becomes "examples/r-amp-d.prb".
  	name = StringUtils.simpleReplace(name, "&", "-amp-");
  	return name;
  }

	public boolean isSubmodel()
	{
		return isSubmodel(file);
	}

	public static boolean isSubmodel(File file)
	{
		// Whether a file is a submodel depends only on its extension being "mod".
		return new StringNC("mod").equals(PathUtils.getExtension(file));
	}
	
	public void resetTitle()
	{
		this.title = null;
	}
	
	public boolean isRootManaged()
	{
	  // Needs a RalvazoRootFolder above this node.
	  RalvazoRootFolder root = getRootFolder();    
	  return root.isManaged();
	}
}
