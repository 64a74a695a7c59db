/*
 * Offers a read-only, per-subclass singleton map from string keys to string values. Each subclass
 * is built through its public no-arg constructor and filled by load() from a resource named after
 * its short class name plus ".txt". The result is cached in a static table keyed by class name.
 * Lookups and views delegate to data.
 */
package org.jallerex.utils.lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class KeyMap extends AbstractMap<String, String>
{
	private static Hashtable<String, KeyMap> instances = new Hashtable<String, KeyMap>();

	protected static <T extends KeyMap> KeyMap getInstance(Class<T> clazz)
	{
		KeyMap instance = instances.get(clazz.getName());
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
				// Caching happens only after load succeeds, so a failed load leaves nothing cached
				// and the next call retries.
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
	
	protected Map<String, String> data = new Hashtable<String, String>();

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
				// Splits at the first space: "key some value" gives key "key" and value "some
				// value". Lines without a space or with a blank value are skipped, and a repeated
				// key keeps the later value.
				int x = line.indexOf(' ');
				if (x != -1)
				{
					String key = line.substring(0, x);
					String value = line.substring(x + 1).trim();
					if (value.length() > 0)
						data.put(key, value);
				}
			}
		}
		finally
		{
			// Closes the reader even if reading fails partway.
			if (reader != null)
				reader.close();
		}
	}

	public Set<Entry<String, String>> entrySet()
	{
		return data.entrySet();
	}

	@Override
	public Set<String> keySet()
	{
		return data.keySet();
	}

	@Override
	public Collection<String> values()
	{
		return data.values();
	}

	@Override
	public String get(Object key)
	{
		return data.get(key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return data.containsKey(key);
	}

	@Override
	public int size()
	{
		return data.size();
	}
}
