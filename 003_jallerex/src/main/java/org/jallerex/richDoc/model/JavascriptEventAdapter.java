/*
 * Default event provider that supplies no script for mouse-over or mouse-out.
 */
package org.jallerex.richDoc.model;

public class JavascriptEventAdapter implements IJavascriptEventProvider
{
	public String onMouseOver()
	{
		return null;
	}

	public String onMouseOut()
	{
		return null;
	}

}
