/*
 * Wraps any object as a hyperlink target whose text is the object's toString.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

public class ObjectHyperlinkTarget implements IHyperlinkTarget
{
	private Object object;
	
	public ObjectHyperlinkTarget(Object object)
	{
		this.object = object;
	}
	
	public Object getObject()
	{
		return object;
	}

	public String getHyperlinkText(boolean includeName, String morph, Locale locale)
	{
		return object.toString();
	}

	/**
	 * Returns no HTML reference or tooltip, so the link gets neither.
	 */
	public String getHtmlRef()
	{
		return null;
	}

	public String getTooltipText()
	{
		return null;
	}

}
