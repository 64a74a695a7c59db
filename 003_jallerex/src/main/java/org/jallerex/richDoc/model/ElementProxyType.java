/*
 * Names the kinds of element an ElementProxy can stand for and gives each an icon, loaded by file
 * name through ResourceManager. fromString turns a stored type name back into a constant.
 */
package org.jallerex.richDoc.model;

import javax.swing.Icon;

import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;

/**
 * A type of the proxy. Types can be displayed.
 */
public enum ElementProxyType implements IconProvider
{
	section
	{
		@Override
		public Icon getIcon()
		{
			return ResourceManager.getIcon("section.png", getClass());
		}
	},
	floating
	{
		@Override
		public Icon getIcon()
		{
			return ResourceManager.getIcon("floating.png", getClass());
		}
	},
	figure
	{
		@Override
		public Icon getIcon()
		{
			return ResourceManager.getIcon("drawingFloating.png", getClass());
		}
	},
	table
	{
		@Override
		public Icon getIcon()
		{
			return ResourceManager.getIcon("tableFloating.png", getClass());
		}
	},
	/**
	 * Unlike the other constants, loads its icon relative to DisplayedMath instead of its own
	 * class.
	 */
	displayedMath
	{
		@Override
		public Icon getIcon()
		{
			return ResourceManager.getIcon("displayedMathNum.png", DisplayedMath.class);
		}
	},
	listItem
	{
		@Override
		public Icon getIcon()
		{
			return ResourceManager.getIcon("listItem.png", getClass());
		}
	};

	public static ElementProxyType fromString(String type)
	{
		// Null, or any name that valueOf rejects, gives null instead of an exception.
		if (type == null)
			return null;
		try
		{
			return valueOf(type);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

}
