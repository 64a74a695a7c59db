package org.jallerex.richDoc.model;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Groups displayed formulas that share one number, told apart by a letter: 3a, 3b. The group
 * takes the number and its members count within it.
 */
public class Group extends Page implements INumberedElement
{
	private String number;

	public Group(String id)
	{
		super("group", null, id);
	}

	public Group(String tagName, String clazz, String id, Locale locale)
	{
		super(tagName, clazz, id, locale);
	}

	public static class XmlHandler extends Page.XmlHandler
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new Group(tagName, clazz, id, locale);
		}
	}

	@Override
	public boolean hasNumber()
	{
		return true;
	}

	@Override
	public String getLocalNumber()
	{
		return number;
	}

	@Override
	public void setLocalNumber(String number)
	{
		this.number = number;
	}

	@Override
	public String getExistingDecoratedNumber()
	{
		return number;
	}

	@Override
	public ElementProxyType getType()
	{
		return ElementProxyType.displayedMath;
	}
}
