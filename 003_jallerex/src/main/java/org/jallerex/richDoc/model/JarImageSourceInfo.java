/*
 * Locates an image by a resource-style name across a static list of directories and zip or jar
 * files. That list is shared by all instances, and until setClassPath is called with it no image
 * is ever found. Entries are searched in order and the first match wins. Only the name is saved to
 * XML, and the element has no child content.
 */
package org.jallerex.richDoc.model;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class JarImageSourceInfo extends ImageSourceInfo
{
	/**
	 * Static and shared by every instance; isEnabled reports whether it holds at least one entry.
	 */
	private static String[] classPath;
	
	private String name;

	@Override
	public void writeXml(WriteXmlContext context, String id)
	{
		// The id argument is not written; only the source type and name are stored.
		context.getWriter().writeStartElement("sourceInfo", "type", getType().toString(), "name", name);
		context.getWriter().writeEndElement("sourceInfo");
	}
	
	@Override
	public BitmapSourceType getType()
	{
		return BitmapSourceType.jar;
	}
	
	public JarImageSourceInfo(String name)
	{
		this.name = name;
	}
	
	public JarImageSourceInfo(Attributes attributes)
	{
		this.name = attributes.getValue("name");
	}

	@Override
	public IElementHandler createXmlHandler()
	{
		return ElementHandlerAdapter.NOP;
	}
	
	@Override
	public byte[] createImageData() throws IOException
	{
		if (classPath == null)
			return null;
		// Classpath order decides priority: an earlier entry that has the name hides later ones.
		for (String cpElem : classPath)
		{
			byte[] data = createImageData(cpElem);
			if (data != null)
				return data;
		}
		return null;
	}
	
	private byte[] createImageData(String cpElem) throws IOException
	{
		if (new File(cpElem).isDirectory())
		{
			String path = StringUtils.addTail(cpElem, File.separator) + name;
			// A name such as ../x.png that resolves outside the directory is rejected and yields
			// null.
			if (!isInside(new File(cpElem), new File(path)))
				return null;
			return new File(path).isFile() ? IOUtils.loadBinaryFile(path) : null;
		}
		// A non-directory file is opened as a zip archive; paths that do not exist fall through to
		// null.
		if (new File(cpElem).isFile())
		{
			ZipFile file = null;
			try
			{
				file = new ZipFile(cpElem);
				ZipEntry entry = file.getEntry(name);
				if (entry == null)
					return null;
				return IOUtils.loadBinaryFile(file.getInputStream(entry));
			}
			finally
			{
				// The archive is closed even when reading the entry fails.
				if (file != null)
					file.close();
			}
		}
		return null;
	}
	
	private static boolean isInside(File base, File file) throws IOException
	{
		// The trailing separator stops a sibling such as /a/bc from matching base /a/b by plain
		// prefix comparison.
		String basePath = StringUtils.addTail(base.getCanonicalPath(), File.separator);
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	public static void setClassPath(String[] classPathElements)
	{
		classPath = classPathElements;
	}
	
	public static String[] getClassPath()
	{
		return classPath;
	}
	
	public static boolean isEnabled()
	{
		return classPath != null && classPath.length > 0;
	}
	

}
