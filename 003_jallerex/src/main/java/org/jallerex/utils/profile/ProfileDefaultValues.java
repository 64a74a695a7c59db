/*
 * A Hashtable from field names to values, the type Profile takes as force values. It can be built
 * empty, from a profile's own entries, from one pair, or by parsing strings with a template's
 * fields.
 */
package org.jallerex.utils.profile;

import java.util.Hashtable;
import java.util.Map;

public class ProfileDefaultValues extends Hashtable<String, Object>
{
	public ProfileDefaultValues()
	{
	}
	
	public ProfileDefaultValues(Profile profile)
	{
		for (Map.Entry<String, Object> e: profile.entrySet()) 
		{
			put(e.getKey(), e.getValue());
		}
	}
	
	public ProfileDefaultValues(String key, Object value)
	{
		// Hashtable refuses null, so a null key or value throws NullPointerException.
		put(key, value);
	}
	
	public ProfileDefaultValues(ProfileTemplate template, Hashtable<String, String> values) 
	{
		for (String key: values.keySet())
		{
			ProfileField field = template.getField(key);
			if (field == null) {
				throw new IllegalArgumentException("invalid field " + key + " for " + template.getName());
			}
			put(key,field.valueFromString(values.get(key)));
		}
	}

}
