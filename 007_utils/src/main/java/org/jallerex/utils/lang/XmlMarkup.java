/*
 * Wraps a markup string as a value object: toString and getMarkup return it unchanged, and
 * equality and hashing follow the string, with a null string hashing to 0.
 */
package org.jallerex.utils.lang;

import org.jallerex.utils.algorithms.DefaultComparator;

public class XmlMarkup
{
	private String markup;
	
	public XmlMarkup(String s)
	{
		markup = s;
	}
	
	public String getMarkup()
	{
		return markup;
	}
	
	@Override
	public String toString()
	{
		return markup;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof XmlMarkup && DefaultComparator.equal(markup, ((XmlMarkup) obj).markup);
	}

	@Override
	public int hashCode()
	{
		return markup != null ? markup.hashCode() : 0;
	}
}
