/*
 * Holds a half-open range of ints, with from included and to excluded, and offers union,
 * intersection, subtraction and shifting. Text I/O uses the form "from-to". "@" stands for EMPTY,
 * and a blank side stands for an open end stored as Integer.MIN_VALUE or MAX_VALUE. Derived ranges
 * come from clone(from, to), so a subclass keeps its runtime type through adjust, intersection,
 * substract and offset.
 */
package org.jallerex.utils.lang;

import org.xml.sax.Attributes;

public class IntRange implements Cloneable, Comparable<IntRange>
{
	/**
	 * Inclusive lower end; to is exclusive, so (3,6) contains 3, 4 and 5.
	 */
	protected int from;
	protected int to;

	/**
	 * Only a range equal to (0,0) counts as EMPTY in adjust and toString; a zero-width range such
	 * as (5,5) is not treated as empty.
	 */
	public static IntRange EMPTY = new IntRange(0, 0);
	public static IntRange FULL = new IntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

	public IntRange(int from, int to)
	{
		this.from = from;
		this.to = to;
	}

	public int getFrom()
	{
		return from;
	}

	public int getTo()
	{
		return to;
	}

	/**
	 * Saturates to MAX_VALUE when either end is open, so (3, MAX_VALUE) reports MAX_VALUE instead
	 * of computing to - from.
	 */
	public int getWidth()
	{
		if (from == Integer.MIN_VALUE || to == Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return to - from;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof IntRange))
			return false;
		IntRange i = (IntRange)obj;
		return from == i.from && to == i.to;
	}
	
	public int hashCode()
	{
		return from ^ to;
	}

	/**
	 * Returns the smallest range covering both, gap included: (2,5) adjust (7,9) gives (2,9).
	 * EMPTY on either side acts as identity.
	 */
	public IntRange adjust(IntRange range)
	{
		int from = this.from;
		int to = this.to;
		if (equals(EMPTY))
			return range;
		if (range.equals(EMPTY))
			return this;
		return clone(Math.min(from, range.from), Math.max(to, range.to));
	}

	/**
	 * Adds item + 1 because to is exclusive: (2,5).adjust(8) gives (2,9), and EMPTY.adjust(4)
	 * gives (4,5).
	 */
	public IntRange adjust(int item)
	{
		if (equals(EMPTY))
			return new IntRange(item, item + 1);
		return clone(Math.min(from, item), Math.max(to, item + 1));
	}

	/**
	 * Only shrinks at an end: (2,6).removeValue(5) gives (2,5), but an interior value such as 4
	 * returns this unchanged.
	 */
	public IntRange removeValue(int item)
	{
		if (contains(item) && getWidth() == 1)
			return EMPTY;
		if (from == item)
			return new IntRange(from + 1, to);
		if (to-1 == item)
			return new IntRange(from, to-1);
		return this;
	}

	public boolean contains(int value)
	{
		return value >= from && value < to;
	}

	public boolean contains(IntRange range)
	{
		return from <= range.from && to >= range.to;
	}

	public String toString()
	{
		if (equals(EMPTY))
			return "@";
		return (from == Integer.MIN_VALUE ? "" : String.valueOf(from))
				+ "-"
				+ (to == Integer.MAX_VALUE ? "" : String.valueOf(to));
	}

	/**
	 * Prints the inclusive upper end: (3,7) becomes "3-6".
	 */
	public String toStringClosed()
	{
		if (equals(EMPTY))
			return "@";
		return (from == Integer.MIN_VALUE ? "" : String.valueOf(from))
				+ "-"
				+ (to == Integer.MAX_VALUE ? "" : String.valueOf(to - 1));
	}

	/**
	 * "3-6" gives (3,6), "-6" gives (MIN_VALUE,6), "3-" gives (3,MAX_VALUE) and "-3-6" gives
	 * (-3,6). Text with no '-' throws IllegalArgumentException.
	 */
	public static IntRange parseRange(String spec)
	{
		if (spec.equals("@"))
			return EMPTY;
		if (spec.equals("-"))
			return FULL;
		// Searching from index 1 skips a leading minus sign, so "-3-6" splits at index 2. When
		// nothing is found there or the hit is at index 1, the first '-' is used: "-6" gives x =
		// 0.
		int x = spec.indexOf('-', 1);
		if (x <= 1) x = spec.indexOf('-');
		if (x == -1)
			throw new IllegalArgumentException();
		// x == 0 means nothing precedes the separator, so the lower end is open.
		int f = x == 0 ? Integer.MIN_VALUE
				: Integer.parseInt(spec.substring(0, x));
		int t = x + 1 == spec.length() ? Integer.MAX_VALUE
				: Integer.parseInt(spec.substring(x + 1));
		return new IntRange(f, t);
	}

	public static IntRange parseRangeClosed(String spec)
	{
		// Early return needed: parseRange gives EMPTY for "@", and EMPTY.adjust(0) would turn it
		// into (0,1).
		if (spec.equals("@"))
			return EMPTY;
		if (spec.equals("-"))
			return FULL;
		IntRange range = parseRange(spec);
		// Makes the upper end inclusive: "3-6" parses to (3,6), and adjust(6) gives (3,7).
		return range.adjust(range.getTo());
	}

	public static IntRange parseRangeClosedOffset(String spec)
	{
		if (spec.equals("@"))
			return EMPTY;
		if (spec.equals("-"))
			return FULL;
		IntRange range = parseRange(spec);
		// Inclusive text is shifted down by one: "1-3" becomes (1,4), then (0,3).
		return range.adjust(range.getTo()).offset(-1);
	}

	/**
	 * Uses <=, so touching ranges such as (2,5) and (5,8) give a zero-width (5,5) rather than
	 * null, and overlaps reports true for them.
	 */
	public IntRange intersection(IntRange range)
	{
		int from = Math.max(this.from, range.from);
		int to = Math.min(this.to, range.to);
		return from <= to ? clone(from, to) : null;
	}

	public boolean overlaps(IntRange range)
	{
		return intersection(range) != null;
	}

	/**
	 * Returns zero, one or two pieces: (2,10) minus (4,6) gives (2,4) and (6,10), and (2,10) minus
	 * (8,12) gives only (2,8).
	 */
	public IntRange[] substract(IntRange range)
	{
		IntRange ints = intersection(range);
		if (ints == null)
			return new IntRange[]{this};
		if (ints.equals(this))
			return new IntRange[]{};
		if (to == ints.to)
			return new IntRange[]{clone(from, ints.from)};
		if (from == ints.from)
			return new IntRange[]{clone(ints.to, to)};
		return new IntRange[]{clone(from, ints.from), clone(ints.to, to)};
	}

	/**
	 * Open ends stay open, so (MIN_VALUE,5).offset(2) gives (MIN_VALUE,7).
	 */
	public IntRange offset(int offset)
	{
		return clone(
				from == Integer.MIN_VALUE ? from : from + offset,
				to == Integer.MAX_VALUE ? to : to + offset);
	}

	protected IntRange clone()
	{
		try
		{
			return (IntRange)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	/**
	 * Copies via clone() so a subclass instance yields a result of the same class.
	 */
	protected IntRange clone(int from, int to)
	{
		IntRange clone = clone();
		clone.from = from;
		clone.to = to;
		return clone;
	}

	/**
	 * Orders by from, then by to.
	 */
	@Override
	public int compareTo(IntRange o)
	{
		if (from != o.from)
			return Integer.compare(from, o.from);
		return Integer.compare(to, o.to);
	}

	/**
	 * Takes the attribute values as the stored half-open ends. Returns null if either attribute is
	 * absent, and Integer.valueOf throws NumberFormatException on non-numeric text.
	 */
	public static IntRange parseRange(Attributes attributes)
	{
		String from = attributes.getValue("from");
		String to = attributes.getValue("to");
		return from != null && to != null ? new IntRange(Integer.valueOf(from), Integer.valueOf(to)) : null;
	}

	public int[] values()
	{
		return ArrayUtils.createIntegerSeries(getFrom(), getWidth());
	}

	/**
	 * Builds from a start and a length: w(3,4) gives (3,7).
	 */
	public static IntRange w(int start, int length)
	{
		return new IntRange(start, start + length);
	}
}
