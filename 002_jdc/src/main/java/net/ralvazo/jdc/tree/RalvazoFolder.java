/*
 * A directory node whose children mirror subdirectories and files with the folder's extension.
 * Children come either from index XML, read by FolderXmlHandler, or from synchronize, which
 * reconciles the child list with the disk listing through an optional tree model. The hasFiles
 * flag marks folders that hold files or shortcuts at any depth and drives the icon. save writes
 * each folder's own index.xml, and subfolders appear in the parent's index only as id and name
 * stubs. The stored lastModified tracks when the index last changed.
 */
package net.ralvazo.jdc.tree;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.text.CaseType;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class RalvazoFolder extends RalvazoPath implements IRalvazoFolder
{
	protected String type;
	protected boolean hasFiles;

	public RalvazoFolder(RalvazoNode parent, String id, File file, String type, boolean disabled, boolean updateCache)
	{
		super(parent, id, file, disabled, updateCache);
		this.type = type;
	}

  public String toString()
	{
		return file.getName();
	}

	protected List<RalvazoNode> createChildrenList()
	{
		return children = createListImpl();
	}

	public List<? extends RalvazoNode> getChildren()
	{
		// sync starts true, so only after setSync(false) does the next getChildren run a shallow
		// synchronize with no model.
		if (!sync)
			synchronize(null, false);
		return super.getChildren();
	}

	public Icon getIcon()
	{
		return ResourceManager.getIcon(hasFiles ? "folder.png" : "emptyFolder.png", getClass());
	}

	public RalvazoNode locateNode(String path)
	{
		// The exact match is case-sensitive, while the prefix test that decides whether to descend
		// ignores case and skips subtrees that cannot contain the path.
		if (file.getAbsolutePath().equals(path))
			return this;
		if (path.toLowerCase().startsWith(file.getAbsolutePath().toLowerCase()))
		{
			for (RalvazoNode node : getChildren())
			{
				RalvazoNode found = node.locateNode(path);
				if (found != null)
					return found;
			}
		}
		return null;
	}
	
	/**
	 * Builds child nodes for one folder from XML. parentFile is the index file being parsed, or
	 * null when children appear inline inside their parent element.
	 */
	static class FolderXmlHandler extends ElementHandlerAdapter
	{
		private IRalvazoFolder folder;
		private RalvazoRootNode.Resolver resolver;
		private boolean updateCache;
    private File parentFile;

		public FolderXmlHandler(File parentFile, IRalvazoFolder folder, RalvazoRootNode.Resolver resolver, boolean updateCache)
		{
			this.parentFile = parentFile;
			this.folder = folder;
			this.resolver = resolver;
			this.updateCache = updateCache;
		}

		@SuppressWarnings("unchecked")
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if ("rootFolder".equals(tagName) || "folder".equals(tagName))
			{
				// Child paths are joined with a slash.
				RalvazoFolder subFolder = new RalvazoFolder((RalvazoNode)folder, attributes.getValue("id"), new File(folder.getFile() + "/" + attributes.getValue("name")), folder.getType(), "true".equals(attributes.getValue("disabled")), updateCache);
				((List<RalvazoNode>)folder.getChildren()).add(subFolder);
				resolver.put(subFolder);

				//without a separate index file the children follow inline
				if(parentFile == null)
					return new FolderXmlHandler(null, subFolder, resolver, updateCache);
				
				// A subfolder's own index sits in a directory named by the name attribute beside
				// parentFile, so m/index.xml with name "a" leads to m/a/index.xml. If it is
				// missing, the subfolder stays empty.
				File file = new File(parentFile.getParentFile(), attributes.getValue("name") + "/index.xml");
      	if(file.isFile())
      	{
        	try
          {
	          RecursiveDescentSaxHandler.parse(file, new ElementHandlerAdapter()
              {
          	  public IElementHandler startChildElement(String tagName, Attributes attributes)
          		{
          			// The nested index must hold a single "folder" element, whose disabled and id
          			// values replace those from the stub. Its children are read by a handler bound
          			// to that nested file.
          			if ("folder".equals(tagName))
          			{
          				subFolder.disabled = "true".equals(attributes.getValue("disabled"));
          				subFolder.setId(attributes.getValue("id"));
          				return new FolderXmlHandler(file, subFolder, resolver, updateCache);
          			}
          			else throw unexpectedTag(tagName);
          		}
              });
          }
          catch (IOException e)
          {
	         throw Exceptions.wrap(e);
          }
        }
      	// Nothing is read from inside the stub element, since the children come from the nested
      	// file.
      	return NOP;
			}
			else if ("file".equals(tagName))
			{
				RalvazoFile fileNode = new RalvazoFile((RalvazoNode)folder, attributes.getValue("id"), new File(folder.getFile() + "/" + attributes.getValue("name")), "true".equals(attributes.getValue("disabled")), attributes.getValue("title"), updateCache);
				((List<RalvazoNode>)folder.getChildren()).add(fileNode);
				folder.setHasFiles(true);
				resolver.put(fileNode);
				return NOP;
			}
			else if ("logicalFolder".equals(tagName))
			{
				LogicalFolder subFolder = new LogicalFolder((RalvazoNode)folder, attributes.getValue("title"), "true".equals(attributes.getValue("disabled")));
				((List<RalvazoNode>)folder.getChildren()).add(subFolder);
				return new FolderXmlHandler(null, subFolder, resolver, updateCache);
			}
			else if ("shortcut".equals(tagName))
			{
				String id = attributes.getValue("idRef");
				// The target is looked up by id among nodes already put into the resolver. When it
				// is not found, the shortcut is recorded with addUnresolved under that id.
				RalvazoPath dest = resolver.get(id);
				RalvazoShortcut shortcut = new RalvazoShortcut((RalvazoNode)folder, dest, "true".equals(attributes.getValue("disabled")));
				((List<RalvazoNode>)folder.getChildren()).add(shortcut);
				if (dest == null)
					resolver.addUnresolved(id, shortcut);
				folder.setHasFiles(true);
				return NOP;
			}
			else throw unexpectedTag(tagName);
		}
	}

		/**
		 * An unchanged value returns early and stops propagation. True is pushed to every folder
		 * ancestor. False makes a RalvazoFolder parent recount its own children, because a sibling
		 * may still hold files.
		 */
		public void setHasFiles(boolean hasFiles)
	{
		if (this.hasFiles == hasFiles)
			return;
		this.hasFiles = hasFiles;
		if (parent instanceof IRalvazoFolder)
			if(hasFiles)
				((IRalvazoFolder)parent).setHasFiles(true);
			else if(parent instanceof RalvazoFolder)
				((RalvazoFolder)parent).updateHasFiles();
	}

	public void updateHasFiles()
	{
		boolean newHasFiles = false;
		for(RalvazoNode n : getChildren())
			if(n instanceof RalvazoShortcut || n instanceof RalvazoFile || n instanceof RalvazoFolder && ((RalvazoFolder)n).hasFiles)
			{
				newHasFiles = true;
				break;
			}
		setHasFiles(newHasFiles);
	}

	public void synchronize(TreeModelBase<RalvazoNode> model, boolean deep)
	{
		// Set before getChildren below so that call does not start another synchronize.
		sync = true;
		Map<File, RalvazoPath> oldItems = new LinkedHashMap<File, RalvazoPath>();
		Set<File> newFiles = new LinkedHashSet<File>();
		Set<File> newDirs = new LinkedHashSet<File>();
		File[] dirs = file.listFiles(new DirectoryFilter().addExclude(".hg"));
		if (dirs != null)
			for (File dir : dirs)
				newDirs.add(dir);

		// Only files ending in "." plus the folder type are listed, for example "*.prb". Finding
		// none leaves hasFiles as it was.
		File[] files = file.listFiles(new FileFilter("*." + type));
		if (files != null && files.length > 0)
		{
			if (!hasFiles)
				setHasFiles(true);
			for (File file : files)
				newFiles.add(file);
		}
		for (RalvazoNode node : getChildren())
			if (node instanceof RalvazoPath)
				oldItems.put(((RalvazoPath)node).getFile(), (RalvazoPath)node);

		// Only RalvazoPath children are compared against the disk. Logical folders and shortcuts
		// are neither removed nor added here.
		for (File file : oldItems.keySet())
			if (!newFiles.contains(file) && !newDirs.contains(file))
			{
			  RalvazoNode node = oldItems.get(file);
			  TreeModelBase.removeNode(model, node);
			}
			else
				oldItems.get(file).synchronize(model, deep);

		for (File dir : newDirs)
		{
			if (!oldItems.containsKey(dir))
			{
				// New nodes get no id and enter the path cache. New subfolders are synchronized at
				// once so their contents appear too.
				RalvazoFolder folder = new RalvazoFolder(this, null, dir, type, false, true);
				TreeModelBase.addNode(model, this, folder);
				folder.synchronize(model, deep);
			}
		}
		for (File file : newFiles)
			if (!oldItems.containsKey(file))
			{
				TreeModelBase.addNode(model, this, new RalvazoFile(this, null, file, false, null, true));
			}
		
		if (deep)
			for (RalvazoNode node : getChildren())
				node.synchronize(model, deep);
	}

	private boolean sync = true;

	public void setSync(boolean sync)
	{
		this.sync = sync;
	}

	public String getFullName()
	{
		// Names are joined with "-" up through folder ancestors, so root "models" with a/b gives
		// "models-a-b".
		if (getParent() instanceof IRalvazoFolder)
			return ((IRalvazoFolder)getParent()).getFullName() + "-" + file.getName();
		else
			return file.getName();
	}

	public boolean hasFiles()
	{
		return hasFiles;
	}

	public String getType()
	{
		return type;
	}

	@Override
	public String getTitle()
	{
	  return CaseType.sentenceCase.apply(getFile().getName());
	}

	public File getIndexFile()
	{
  	return new File(file, "index.xml");
  }
	
	public void writeXml(XmlWriter writer) throws IOException
	{
		writeXml(writer, false);
	}
	
	/**
	 * With root false, only a stub with id and name is written, which is what a parent's index
	 * holds. With root true, the folder's disabled flag and all children are written, and each
	 * child RalvazoFolder saves its own index.
	 */
	public void writeXml(XmlWriter writer, boolean root) throws IOException
	{
		String tag = this instanceof RalvazoRootFolder ? "rootFolder" : "folder";
    writer.writeStartElement(tag, new String[]{"id", getId(), "name", file.getName()});
    if(root)
    {
    	writer.writeAttrs(new String[]{"disabled", disabled ? "true" : null});
			for (RalvazoNode node : getChildren())
			{
				node.writeXml(writer);
				if(node instanceof RalvazoFolder)
					((RalvazoFolder)node).save();
			}
    }
    writer.writeEndElement(tag);
	}
	
	/**
	 * Writes to index.xml~ first. If it matches the current index.xml, the temporary file is
	 * deleted and lastModified is kept. Otherwise it replaces the index and lastModified takes the
	 * new file time. For a root folder, any existing .index.xml is first renamed to .index.xml~.
	 */
	public void save() throws IOException
	{
		XmlWriter writer = null;
		File file;
		if(this instanceof RalvazoRootFolder)
		{
			file = new File(this.file, ".index.xml");
			if(file.isFile())
				IOUtils.rename(file, new File(this.file, ".index.xml~"));
		}
		file = getIndexFile();
		File f = new File(file + "~");
		try
		{
			IOUtils.mkdirs(f);
			writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f)), StringUtils.UTF8)));
			writeXml(writer, true);
		}
		finally
		{
			if(writer != null)
				writer.close();
		}
		if(IOUtils.equalFiles(f, file))
			f.delete();
		else
		{
			IOUtils.rename(f, file);
			lastModified = file.lastModified();
		}
	}
	
	/**
	 * Starts at construction time until a save changes the index or setLastModified is called.
	 */
	private long lastModified = System.currentTimeMillis();
	
	public long getLastModified()
  {
	  return lastModified;
  }
	
	public void setLastModified(long lastModified)
	{
	  this.lastModified = lastModified;
	}
	
}
