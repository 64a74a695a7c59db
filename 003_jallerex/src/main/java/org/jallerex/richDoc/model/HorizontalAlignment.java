package org.jallerex.richDoc.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.EnumUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public enum HorizontalAlignment implements IconProvider, TitleProvider
{
	/**
	 * getLeftPad is the share of the free width put left of the content: 0 for left, 1 for right.
	 */
	left
	{
		@Override
		public double getLeftPad()
		{
			return 0;
		}
	},

	center
	{
		@Override
		public double getLeftPad()
		{
			return 0.5;
		}
	},

	right
	{
		@Override
		public double getLeftPad()
		{
			return 1;
		}
	},

	justified
	{
		@Override
		public double getLeftPad()
		{
			return 0;
		}
	},

	/**
	 * Numbers aligned on their decimal point are placed like right alignment.
	 */
	decimal
	{
		@Override
		public double getLeftPad()
		{
			return 1;
		}
	};

	public abstract double getLeftPad();

	/**
	 * The LaTeX column letters l, c and r; any other character gives left.
	 */
	public static HorizontalAlignment valueOf(char c)
	{
		switch (c)
		{
			case 'c':
				return center;

			case 'r':
				return right;
		}

		return left;
	}

	public static HorizontalAlignment fromString(String s, HorizontalAlignment def)
	{
		return EnumUtils.valueOf(HorizontalAlignment.class, s, def);
	}

	/**
	 * Reads an HTML align value; "justify" gives justified, and a missing or unknown value gives
	 * def.
	 */
	public static HorizontalAlignment fromStringHtml(String s, HorizontalAlignment def)
	{
		if (s == null)
			return def;
		s = s.trim().toLowerCase();
		return "justify".equals(s) ? justified : fromString(s, def);
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon(toString() + ".png", getClass());
	}

	@Override
	public String getTitle(Locale locale)
	{
		return MyLocalizable.s(getClass(), locale, toString());
	}
}
