/*
 * Lists the fence styles offered for FenceBox, each giving its opening and closing delimiter
 * strings in the form FenceBox stores. getEndType defaults to the start, so Flat uses "|" on both
 * sides and Empty uses null on both. Titles and icons are looked up by the constant's name, and
 * fromType maps a stored delimiter back to its constant.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.FenceBoxView;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ContextIconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public enum FenceType implements TitleProvider, ContextIconProvider
{
	Parent
	{
		@Override
		public String getStartType()
		{
			return "(";
		}

		@Override
		public String getEndType()
		{
			return ")";
		}
	},
	Curly
	{
		@Override
		public String getStartType()
		{
			return "{";
		}

		@Override
		public String getEndType()
		{
			return "}";
		}
	},
	Square
	{
		@Override
		public String getStartType()
		{
			return "[";
		}

		@Override
		public String getEndType()
		{
			return "]";
		}
	},
	Flat
	{
		@Override
		public String getStartType()
		{
			return "|";
		}
	},
	Angle
	{
		@Override
		public String getStartType()
		{
			return "langle";
		}

		@Override
		public String getEndType()
		{
			return "rangle";
		}
	},
	Floor
	{
		@Override
		public String getStartType()
		{
			return "lfloor";
		}

		@Override
		public String getEndType()
		{
			return "rfloor";
		}
	},
	Ceil
	{
		@Override
		public String getStartType()
		{
			return "lceil";
		}

		@Override
		public String getEndType()
		{
			return "rceil";
		}
	},
	Empty
	{
		@Override
		public String getStartType()
		{
			return null;
		}
	};

	@Override
	public String getTitle(Locale locale)
	{
		// The resource key is "fence" plus the constant name, for example "fenceCurly".
		return MyLocalizable.s(FenceBoxView.class, locale, "fence" + this.toString());
	}

	public abstract String getStartType();

	public String getEndType()
	{
		return getStartType();
	}

	public Icon getIcon(Object context)
	{
		// The context is cast to String and inserted before the name, except for Empty; a
		// non-String context throws ClassCastException, and Square with a null context loads
		// fenceSquare.png.
		return ResourceManager.getIcon(
			"fence" + (this != FenceType.Empty && context != null ? (String)context : "") + toString() + ".png", FenceBoxView.class);
	}

	public static FenceType fromType(String text)
	{
		// Returns the first constant whose start or end equals the text, so "]" gives Square; text
		// that matches no constant throws.
		for (FenceType type : values())
		{
			if (DefaultComparator.equal(text, type.getStartType()) || DefaultComparator.equal(text, type.getEndType()))
				return type;
		}
		throw new IllegalArgumentException();
	}
}
