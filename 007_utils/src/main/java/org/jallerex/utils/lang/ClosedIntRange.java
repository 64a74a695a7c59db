/*
 * Integer range written with an inclusive upper bound while to is held one past it. MIN_VALUE and
 * MAX_VALUE mean an open end, and "@" means the empty range.
 */
package org.jallerex.utils.lang;

public class ClosedIntRange extends IntRange
{
	public static ClosedIntRange EMPTY =
		new ClosedIntRange(0,0);

	public static ClosedIntRange FULL =
		new ClosedIntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

	public ClosedIntRange(int from, int to)
	{
		super(from, to);
	}

	@Override
	public String toString()
	{
		if (this.equals(EMPTY))
			return "@";

		return (from == Integer.MIN_VALUE ? "" : String.valueOf(from)) +
			"-" + (to == Integer.MAX_VALUE ? "" : String.valueOf(to - 1));
	}

	public static ClosedIntRange parseRange(String spec)
	{
		if (spec.equals("@"))
			return EMPTY;

		// Searching from index 1 skips a leading minus sign, so "3-7" gives 3 to 8 and "-5-3"
		// gives -5 to 4. "5-" and "-5" fall back to the first dash and leave that side open.
		int x = spec.indexOf('-', 1);
		if (x <= 1) x = spec.indexOf('-');

		if (x == -1) throw new IllegalArgumentException();

		int f = x == 0 ? Integer.MIN_VALUE : Integer.parseInt(spec.substring(0, x));

		int t = x + 1 == spec.length() ? Integer.MAX_VALUE : Integer.parseInt(spec.substring(x + 1)) + 1;

		return new ClosedIntRange(f, t);
	}

	@Override
	public ClosedIntRange offset(int offset)
	{
		return (ClosedIntRange) super.offset(offset);
	}

	public IntRange getIntRange()
	{
		return new IntRange(from, to);
	}

}
