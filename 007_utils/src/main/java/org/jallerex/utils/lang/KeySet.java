/*
 * Offers a per-subclass singleton set of strings read from a resource named after the short class
 * name plus ".txt", one entry per line. getInstance builds the subclass through its public no-arg
 * constructor, loads it and caches it by class name. Size, contains and iteration delegate to
 * data.
 */
package org.jallerex.utils.lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class KeySet extends AbstractSet<String>
{
	private static Hashtable<String, KeySet> instances = new Hashtable<String, KeySet>();

	protected static <T extends KeySet> KeySet getInstance(Class<T> clazz)
	{
		KeySet instance = instances.get(clazz.getName());
		if (instance == null)
		{
			try
			{
				try
				{
					instance = clazz.getConstructor().newInstance();
				}
				catch (Exception e)
				{
					throw Exceptions.wrap(e);
				}
				// Loaded before caching, so a failed load is retried on the next call.
				instance.load();
				instances.put(clazz.getName(), instance);
			}
			catch (IOException e)
			{
				throw Exceptions.wrap(e);
			}
		}
		return instance;
	}
	
	protected HashSet<String> data = new HashSet<String>();

	protected void load()
			throws IOException
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(ResourceManager.getReader(ClassUtils.getShortClassName(getClass()) + ".txt", getClass()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Lines are trimmed, blank lines are dropped, and duplicates collapse into one
				// entry.
				line = line.trim();
				if (line.length() > 0)
					data.add(line);
			}
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	public int size()
	{
		return data.size();
	}
	public boolean contains(Object o)
	{
		return data.contains(o);
	}
	public Iterator<String> iterator()
	{
		return data.iterator();
	}
}
