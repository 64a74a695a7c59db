/*
 * Holds the instances of T that belong to one jar. They come either from scanning the jar's class
 * entries in buildFromLocalFs or from class names read out of the cache through add(String), which
 * are instantiated lazily on the first iteration. Bundle iterates it to index the instances and
 * calls write to save it. Both paths go through instantiate(String), which returns null for any
 * class that is not a T or cannot be built.
 */
package org.jallerex.utils.bundle;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.xml.XmlWriter;

class BundleJarFile<T> implements Iterable<T>
{
	private HashSet<T> instances = new HashSet<>();
	private HashSet<String> instanceNames = new HashSet<>();
	private String pathName, name;
    private Class<T> type;

	public BundleJarFile(String pathName, String name, Class<T> type)
	{
		this.pathName = pathName;
		this.name = name;
        this.type = type;
	}

	public void write(XmlWriter writer)
	{
		writer.writeStartElement("jarFile");
		writer.writeAttributeString("name", getName());

		// iterator() instantiates pending names first, so names that fail to load are left out of
		// the written cache.
		ArrayList<T> list = CollectionUtils.createList(iterator());
		// Sorting by class name keeps the written cache in a stable order.
		Collections.sort(list, new Comparator<T>()
        {
			@Override
            public int compare(T o1, T o2)
			{
				String s1 = o1.getClass().getName();
				String s2 = o2.getClass().getName();
				return s1.compareTo(s2);
			}
        });
		for (T t: list)
			writer.writeElement("class", "name", t.getClass().getName());
		writer.writeEndElement("jarFile");
	}

	private void add(T instance)
	{
		instances.add(instance);
	}

	public void add(String pluginName)
	{
		instanceNames.add(pluginName);
	}

	public String getName()
	{
		return name;
	}

    @Override
    public String toString()
    {
        // Shows pending names, then built instances: "a.jar (3/0)" before the first iteration and
        // "a.jar (0/3)" after it if all three succeed.
        return name + " (" + instanceNames.size() + "/" + instances.size() + ")";
    }

    @SuppressWarnings("unchecked")
    private T instantiate(String className)
	{
		try
		{
			// Class.forName resolves through this class's own loader, so only classes visible to
			// that loader can be found.
			Class<T> cls = (Class<T>) Class.forName(className);
			if (!type.isAssignableFrom(cls))
				return null;
			// Only a public no-argument constructor is accepted; interfaces and abstract classes
			// fail here or at newInstance and yield null.
			Constructor<T> ctor = cls.getConstructor();
			T instance = ctor.newInstance();
			return (type.isInstance(instance)) ? instance : null;
		}
		catch (InvocationTargetException e)
		{
			// log and continue
			LoggerUtils.finest(getClass(), "InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		catch (Throwable e)
		{
			// Errors such as a missing dependency class are caught too, so one bad entry does not
			// stop the scan.
			LoggerUtils.finest(getClass(), ClassUtils.getShortClassName(e.getClass())
                    + ": " + e.getMessage());
			return null;
		}
	}

    void buildFromLocalFs() throws IOException
	{
        LoggerUtils.fine(getClass(), "Building JAR Bundle " + PathUtils.getShortName(pathName, true)
                + " for " + ClassUtils.getShortClassName(type));
		ZipFile file = new ZipFile(pathName);
		Enumeration<? extends ZipEntry> entries = file.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".class"))
			{
				// Turns an entry path into a binary class name, so "a/b/C$D.class" becomes
				// "a.b.C$D".
				String className = StringUtils.removeTail(entry.getName(), ".class");
				className = className.replace('/', '.');
                T instance = instantiate(className);
				if (instance != null)
					add(instance);
			}
		}
		file.close();
	}

	@Override
	public Iterator<T> iterator()
	{
		if (instantiationNeeded())
			instantiate();
		return instances.iterator();
	}

    private boolean instantiationNeeded()
	{
		return !instanceNames.isEmpty();
	}

	private void instantiate()
	{
		for (String name: instanceNames)
        {
			T instance = instantiate(name);
			if (instance != null)
				instances.add(instance);
		}
		// Clearing the pending names makes later iterations skip instantiation.
		instanceNames = new HashSet<>();
	}
}
