/*
 * A horizontal or vertical border line of a table grid. It sits at a grid index and spans a range
 * of the crossing axis, the full range by default, with an optional style. Its text form is H or
 * V, then the index, an optional [range] and an optional #name. The spec constructor parses that
 * form and toString produces it. Styles are looked up under the name prefixed with tableBorder#.
 * Borders on one index order by range start, and two borders are compatible when their style names
 * match.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;

public class TableBorder
implements Cloneable, Comparable<TableBorder>
{

	public static enum Orientation
	{
		horizontal, vertical
	}

	private Orientation orientation;
	private int index;
	private IntRange range = IntRange.FULL;
	private Style style;

	public TableBorder(String spec, IStyles styles)
	{
		// The first character selects the orientation; any other letter throws, and an empty spec
		// fails in charAt.
		if (spec.charAt(0) == 'H')
		{
			this.orientation = Orientation.horizontal;
		}
		else if (spec.charAt(0) == 'V')
		{
			this.orientation = Orientation.vertical;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		int hashPos = spec.indexOf('#');
		// The #name suffix is removed before the index and range are parsed, so "H3#thick" looks
		// up "tableBorder#thick" and leaves index 3 with the full range. With null styles the name
		// is dropped and style stays null.
		if (hashPos != -1)
		{
			if (styles != null)
			{
				this.style = styles.get("tableBorder#" + spec.substring(hashPos + 1));
			}
			spec = spec.substring(0, hashPos);
		}
		int rangePos = spec.indexOf('[');
		if (rangePos == -1)
		{
			this.index = Integer.parseInt(spec.substring(1));
		}
		else
		{
			this.index = Integer.parseInt(spec.substring(1, rangePos));
			// The range text runs from after [ to the character before the last one, which is
			// taken to be the closing bracket.
			this.range = IntRange.parseRange(spec.substring(rangePos + 1, spec.length() - 1));
		}
	}

	public TableBorder(Orientation orientation, int index)
	{
		this.orientation = orientation;
		this.index = index;
	}

	public TableBorder(Orientation orientation, int index, IntRange range)
	{
		this.orientation = orientation;
		this.index = index;
		this.range = range;
	}

	public TableBorder(Orientation orientation, int index, IntRange range, Style style)
	{
		this.orientation = orientation;
		this.index = index;
		this.range = range;
		this.style = style;
	}

	public TableBorder(TableBorder templ, IntRange range)
	{
		this.orientation = templ.orientation;
		this.index = templ.index;
		this.range = range;
		this.style = templ.style;
	}

	public TableBorder(TableBorder templ, IntRange range, Style style)
	{
		this.orientation = templ.orientation;
		this.index = templ.index;
		this.range = range;
		this.style = style;
	}

	public IntRange getRange()
	{
		return range;
	}

	public void setRange(IntRange range)
	{
		this.range = range;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(orientation == Orientation.horizontal ? 'H' : 'V').append(index);
		// A full range is left out, so parsing the output gives the default range again.
		if (!range.equals(IntRange.FULL))
		{
			b.append('[').append(range.toString()).append(']');
		}
		// A style without a name writes no #name suffix, so that style is not recovered when the
		// text is parsed.
		if (style != null && style.getName() != null)
		{
			b.append('#').append(getStyleName());
		}
		return b.toString();
	}

	public String getStyleName()
	{
		// Strips the tableBorder# prefix added during parsing, so the name matches the spec form.
		return style == null || style.getName() == null ? null : StringUtils.removeHead(style.getName(), "tableBorder#");
	}

	public Style getStyle()
	{
		return style;
	}

	public void setStyle(Style style)
	{
		this.style = style;
	}

	public Orientation getOrientation()
	{
		return orientation;
	}

	public int getIndex()
	{
		return index;
	}

	@Override
	protected TableBorder clone()
	{
		try
		{
			// A shallow copy: the clone shares its range and style objects with this border.
			TableBorder clone = (TableBorder) super.clone();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	@Override
	public int compareTo(TableBorder o)
	{
		// Only borders on the same index with distinct range starts can be compared; they are
		// ordered by start. A border equals itself; any other pair throws.
		if (o == this)
			return 0;
		if (index != o.index)
		{
			throw new IllegalArgumentException();
		}
		// A null range can only come from setRange or a constructor given null, and comparison
		// then throws.
		if (range != null && o.range != null)
		{
			if (range.getFrom() == o.range.getFrom())
			{
				throw new IllegalArgumentException();
			}
			return range.getFrom() < o.range.getFrom() ? -1 : 1;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	public Object getStyleValue(String name)
	{
		return style == null ? null : style.getValue(name);
	}

	public float[] getDash()
	{
		if (style == null)
		{
			return null;
		}
		Float stroke = (Float) style.getValue("dashStroke"), gap = (Float) style.getValue("dashGap");
		// Both dashStroke and dashGap must be set, giving a {stroke, gap} pair; if either is
		// missing there is no dash pattern.
		return stroke == null || gap == null ? null : new float[] { stroke, gap };
	}

	/**
	 * Überprüft, ob {@code b} und dieser Rahmen die gleiche beschriebene Form
	 * haben.
	 * 
	 * @param b
	 * 
	 * @return true, wenn die Rahmen im Sinne von class="..." zusammengehörig
	 *         sind.
	 */
	public boolean isCompatible(TableBorder b)
	{
		return DefaultComparator.equal(getStyleName(), b.getStyleName());
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
