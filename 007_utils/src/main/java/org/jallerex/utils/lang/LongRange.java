/*
 * Holds a half-open long range [from, to) and mirrors IntRange's union, intersection, subtraction
 * and shifting. Open ends are stored as the Integer bounds by parseRange and are recognised by
 * toString, offset and getWidth. Unlike IntRange, intersection requires a positive width.
 */
package org.jallerex.utils.lang;

public class LongRange implements Cloneable
{
	protected long from;
	protected long to;

	public static LongRange EMPTY = new LongRange(0, 0);
	public static LongRange FULL = new LongRange(Long.MIN_VALUE, Long.MAX_VALUE);

	public LongRange(long from, long to)
	{
		this.from = from;
		this.to = to;
	}

	public long getFrom()
	{
		return from;
	}

	public long getTo()
	{
		return to;
	}

	/**
	 * Saturates to Integer.MAX_VALUE when either end sits on an Integer or Long bound; otherwise
	 * returns to - from.
	 */
	public long getWidth()
	{
		if (from == Integer.MIN_VALUE || to == Integer.MAX_VALUE
				|| from == Long.MIN_VALUE || to == Long.MAX_VALUE)
			return Integer.MAX_VALUE;
		return to - from;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LongRange))
			return false;
		LongRange i = (LongRange)obj;
		return from == i.from && to == i.to;
	}
	
	public int hashCode()
	{
		return hashCode(from) ^ hashCode(to);
	}
	
	/**
	 * Folds 64 bits into 32 by XORing the high and low halves.
	 */
	private int hashCode(long value)
	{
		return (int)(value ^ (value >>> 32));
	}

	public LongRange adjust(LongRange range)
	{
		long from = this.from;
		long to = this.to;
		if (equals(EMPTY))
			return range;
		if (range.equals(EMPTY))
			return this;
		// EMPTY on either side acts as identity; otherwise both are spanned: (2,5) and (7,9) give
		// (2,9).
		return clone(Math.min(from, range.from), Math.max(to, range.to));
	}

	public LongRange adjust(long item)
	{
		// EMPTY gets no special case here: EMPTY.adjust(5) gives (0,6).
		return clone(Math.min(from, item), Math.max(to, item + 1));
	}

	public boolean contains(int value)
	{
		return value >= from && value < to;
	}

	public String toString()
	{
		if (equals(EMPTY))
			return "@";
		// A side is printed blank only when it equals an Integer bound, which is how parseRange
		// stores open ends.
		return (from == Integer.MIN_VALUE ? "" : String.valueOf(from))
				+ "-"
				+ (to == Integer.MAX_VALUE ? "" : String.valueOf(to));
	}

	/**
	 * Splits as IntRange.parseRange does but has no "@" shortcut. The values are parsed as int, so
	 * "-" gives (Integer.MIN_VALUE, Integer.MAX_VALUE).
	 */
	public static LongRange parseRange(String spec)
	{
		int x = spec.indexOf('-', 1);
		if (x <= 1) x = spec.indexOf('-');
		if (x == -1)
			throw new IllegalArgumentException();
		int f = x == 0 ? Integer.MIN_VALUE
				: Integer.parseInt(spec.substring(0, x));
		int t = x + 1 == spec.length() ? Integer.MAX_VALUE
				: Integer.parseInt(spec.substring(x + 1));
		return new LongRange(f, t);
	}

	public LongRange intersection(LongRange range)
	{
		long from = Math.max(this.from, range.from);
		long to = Math.min(this.to, range.to);
		// Strict <, so touching ranges (2,5) and (5,8) give null and do not overlap.
		return from < to ? clone(from, to) : null;
	}

	public boolean overlaps(LongRange range)
	{
		return intersection(range) != null;
	}

	/**
	 * Returns zero, one or two pieces: (2,10) minus (4,6) gives (2,4) and (6,10).
	 */
	public LongRange[] substract(LongRange range)
	{
		LongRange ints = intersection(range);
		if (ints == null)
			return new LongRange[]{this};
		if (ints.equals(this))
			return new LongRange[]{};
		if (to == ints.to)
			return new LongRange[]{clone(from, ints.from)};
		if (from == ints.from)
			return new LongRange[]{clone(ints.to, to)};
		return new LongRange[]{clone(from, ints.from), clone(ints.to, to)};
	}

	public LongRange offset(int offset)
	{
		// Ends on an Integer bound are treated as open and left unshifted.
		return clone(
				from == Integer.MIN_VALUE ? from : from + offset,
				to == Integer.MAX_VALUE ? to : to + offset);
	}

	protected LongRange clone()
	{
		try
		{
			return (LongRange)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	protected LongRange clone(long from, long to)
	{
		// Copies via clone() so a subclass keeps its runtime type.
		LongRange clone = clone();
		clone.from = from;
		clone.to = to;
		return clone;
	}

}
