/*
 * Loads instances of each class of type T with a public no-argument constructor from the jar files
 * listed by an IInputStreamFactory, and keeps an XML cache of jar names and class names so
 * unchanged jars need not be rescanned. The constructor reads the cache, rescans new or changed
 * jars and rewrites the cache if anything changed. It then iterates each BundleJarFile, which
 * instantiates the cached names, and indexes the results by class name and by owning jar.
 */
package org.jallerex.utils.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Bundle<T>
{
	private Hashtable<String, BundleJarFile<T>> jarFiles = new Hashtable<>();
	/**
	 * Timestamp read from the cache; it stays zero when there is no cache, so any jar with a
	 * positive modification time counts as changed on the first scan.
	 */
	private long lastModified;
	private IInputStreamFactory factory;
    private Class<T> type;

    private TreeMap<String, T> nameToInstance = new TreeMap<>();
    private Hashtable<T, String> instanceToJarName = new Hashtable<>();
    private String cacheName;

	public Bundle(IInputStreamFactory factory, Class<T> type) throws IOException
	{
		this(factory, type, "." + ClassUtils.getShortClassName(type) + "-cache.xml");
	}

	public Bundle(IInputStreamFactory factory, Class<T> type, String cacheName) throws IOException
	{
		this.type = type;
		this.factory = factory;
        this.cacheName = cacheName;
		long timeBefore = new Date().getTime();

		if (factory != null)
		{
			File parent = new File(cacheName).getParentFile();
			if (parent != null)
				parent.mkdirs();
		}
		// The cache must be loaded first, because scanNewJars compares against its timestamp and
		// its jar entries; without a factory only the cache is used.
		loadRegistryCache();
		if ((factory != null) && scanNewJars())
			saveRegistryCache();
        // Runs last because iterating a jar file is what instantiates its cached class names.
        feedHashTable();

		long duration = new Date().getTime() - timeBefore;
		LoggerUtils.info(getClass(), "type " + ClassUtils.getShortClassName(type) + " loaded in " + duration + "ms");
	}


	private void feedHashTable()
    {
	    for (BundleJarFile<T> file: jarFiles.values())
	    {
		    String jarFileName = file.getName();
		    for (T instance: file)
		    {
			    instanceToJarName.put(instance, jarFileName);
			    // A class name found in several jars keeps the instance from the jar iterated
			    // last.
			    nameToInstance.put(instance.getClass().getName(), instance);
		    }
	    }
    }

    public String getJarName(Object instance)
    {
	    return instanceToJarName.get(instance);
    }

    public Object getInstanceByName(String className)
    {
	    return nameToInstance.get(className);
    }

    public Object getInstanceByClass(Class clazz)
    {
	    return nameToInstance.get(clazz.getName());
    }

	private void loadRegistryCache()
	{
		if (cacheExists())
		{
			try
			{
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// A cache holding a DOCTYPE fails to parse; any error is printed, and the jars
				// parsed up to that point stay registered.
				parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				SAXParser parser = parserFactory.newSAXParser();
				parser.parse(getCacheInputStream(), new Handler());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Overriding this together with cacheExists lets a subclass read the cache from elsewhere.
	 */
	protected InputStream getCacheInputStream() throws FileNotFoundException
	{
		return new FileInputStream(cacheName);
	}

	protected boolean cacheExists()
	{
		return new File(cacheName).isFile();
	}

	private class Handler extends DefaultHandler
	{
		BundleJarFile<T> currentFile;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (qName.equals("cache"))
			{
				lastModified = Long.parseLong(attributes.getValue("timestamp"));
			}
			else if (qName.equals("jarFile"))
			{
				try
				{
					String name = attributes.getValue("name");
					currentFile = new BundleJarFile<>(factory != null ? factory.getFilePath(name) : null, name, type);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				jarFiles.put(currentFile.getName(), currentFile);
			}
			else if (qName.equals("class"))
			{
				try
				{
					// Class names attach to the most recent jarFile element; a class element
					// before any jarFile throws, and the error is only printed.
					currentFile.add(attributes.getValue("name"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void saveRegistryCache() throws IOException
	{
		XmlWriter writer = new XmlWriter(
			new PrintWriter(
				new OutputStreamWriter(
					new FileOutputStream(cacheName))));

		writer.writeStartElement("cache");
		// The save time becomes the next run's threshold, so jars modified after it are rescanned.
		writer.writeAttributeString("timestamp", "" + new Date().getTime());
		for (BundleJarFile file: jarFiles.values())
			file.write(writer);
		writer.writeEndElement("cache");
		writer.close();
	}

	private boolean scanNewJars()
	{
		HashSet<String> localFiles = new HashSet<>();
		boolean modified = false;

		if (factory != null)
		{
			String files[] = factory.getFiles(".");
			if (files != null)
			{
				for (String f: files)
				{
					if (f.endsWith(".jar"))
					{
						localFiles.add(f);

						long entryLastModified = factory.getLastModified(f);
						BundleJarFile<T> pluginJar = jarFiles.get(f);

						// A jar is rebuilt if it is not cached or was changed after the cache was
						// written; the cached entry is replaced, and a jar that fails to read is
						// dropped.
						if (pluginJar == null || entryLastModified > lastModified)
						{
							modified = true;
							try
							{
								pluginJar = new BundleJarFile<>(factory.getFilePath(f), f, type);
							}
							catch (IOException e)
							{
								throw new RuntimeException(e);
							}
							jarFiles.put(f, pluginJar);
							try
							{
								pluginJar.buildFromLocalFs();
							}
							catch (IOException e)
							{
								jarFiles.remove(f);
								e.printStackTrace();
							}
							factory.releaseFilePath(f);
						}
					}
				}
			}
		}
		// Drops jars that are no longer listed: a cache with a.jar and b.jar against a listing of
		// a.jar and c.jar scans c.jar, drops b.jar and returns true, and a null listing drops all
		// jars.
		Iterator<String> iter = jarFiles.keySet().iterator();
		while (iter.hasNext())
			if (!localFiles.contains(iter.next()))
		{
			iter.remove();
			modified = true;
		}

		return modified;
	}

	public Set<T> getInstances()
	{
		// The returned set is backed by the map, not a copy.
		return instanceToJarName.keySet();
	}

	public int size()
	{
		return instanceToJarName.size();
	}
}
