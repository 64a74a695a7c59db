/*
 * Gives three vertical alignments, each returning a top-pad factor of 0, 0.5 or 1. Values parse
 * from a single character or a constant name, each with a caller-chosen fallback. The icon file
 * and localized title are both keyed by the constant's name.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public enum VerticalAlignment implements IconProvider, TitleProvider
{
	top
	{
		@Override
		public double getTopPad()
		{
			return 0;
		}
	},
	
	middle
	{
		@Override
		public double getTopPad()
		{
			return 0.5;
		}
	},
	
	bottom
	{
		@Override
		public double getTopPad()
		{
			return 1;
		}
	};
	
	public abstract double getTopPad();
	
	public static VerticalAlignment valueOf(char c)
	{
		return valueOf(c, middle);
	}
	
	/**
	 * Only T/t and B/b are recognised; 'M' and every other character return def, which the
	 * one-argument form sets to middle.
	 */
	public static VerticalAlignment valueOf(char c, VerticalAlignment def)
	{
		switch (c)
		{
			case 'T':
			case 't':
				return top;
				
			case 'B':
			case 'b':
				return bottom;
		}
		
		return def;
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
	
	/**
	 * This form falls back to top, unlike the character form, which falls back to middle.
	 */
	public static VerticalAlignment fromString(String s)
	{
		return fromString(s, top);
	}
	
	public static VerticalAlignment fromString(String s, VerticalAlignment def)
	{
		if (s == null)
			return def;
		
		try
		{
			// valueOf(String) needs the exact, case-sensitive constant name. "Middle" throws
			// IllegalArgumentException here and so returns def.
			return VerticalAlignment.valueOf(s);
		}
		catch (Throwable e)
		{
			return def;
		}
	}
}
