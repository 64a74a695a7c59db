package org.jallerex.utils.math;

/**
 * Rounding, clamping and small numeric helpers.
 */
public class MathUtils
{
	public static int round(double x)
	{
		return (int) Math.round(x);
	}

	public static int round(float x)
	{
		return Math.round(x);
	}

	public static long lround(double x)
	{
		return Math.round(x);
	}

	public static int floor(double x)
	{
		return (int) Math.floor(x);
	}

	public static int ifloor(double x)
	{
		return (int) Math.floor(x);
	}

	public static int ceil(double x)
	{
		return (int) Math.ceil(x);
	}

	/**
	 * Integer division rounded to the nearest whole number, halves up: div(1000 * 128, 255) is 502.
	 */
	public static int div(int a, int b)
	{
		return (int) div((long) a, (long) b);
	}

	public static long div(long a, long b)
	{
		return Math.floorDiv(2 * a + b, 2 * b);
	}

	/**
	 * The smallest multiple of m that is not below x: modCeil(13, 8) is 16.
	 */
	public static int modCeil(int x, int m)
	{
		return Math.floorDiv(x + m - 1, m) * m;
	}

	public static float modCeil(float x, float m)
	{
		return (float) Math.ceil(x / m) * m;
	}

	/**
	 * Floored remainder, in [0, m) for a positive m: mod(-1, 4) is 3.
	 */
	public static double mod(double x, double m)
	{
		return x - Math.floor(x / m) * m;
	}

	/**
	 * Clamps x to [min, max]; the upper bound is applied last, so max wins when max < min.
	 */
	public static int fix(int x, int min, int max)
	{
		return Math.min(Math.max(x, min), max);
	}

	/**
	 * Clamps x to [from, to), the upper bound exclusive: trim(256, 0, 256) is 255.
	 */
	public static int trim(int x, int from, int to)
	{
		return fix(x, from, to - 1);
	}

	/** Whether from <= x < to. */
	public static boolean isIn(int x, int from, int to)
	{
		return x >= from && x < to;
	}

	/**
	 * Snaps x to the nearest multiple of step.
	 */
	public static double truncate(double x, double step)
	{
		return Math.round(x / step) * step;
	}

	public static double sqr(double x)
	{
		return x * x;
	}

	public static double cub(double x)
	{
		return x * x * x;
	}

	public static int signum(double x)
	{
		return (int) Math.signum(x);
	}

	public static boolean equals(double a, double b, double eps)
	{
		return Math.abs(a - b) <= eps;
	}

	public static int min(int... values)
	{
		int min = values[0];
		for (int v : values)
			min = Math.min(min, v);
		return min;
	}

	public static double min(double... values)
	{
		double min = values[0];
		for (double v : values)
			min = Math.min(min, v);
		return min;
	}

	public static double max(double... values)
	{
		double max = values[0];
		for (double v : values)
			max = Math.max(max, v);
		return max;
	}

	public static int hashCode(Object o)
	{
		return o != null ? o.hashCode() : 0;
	}

	public static int hashCode(long x)
	{
		return Long.hashCode(x);
	}

	public static int hashCode(double x)
	{
		return Double.hashCode(x);
	}

	public static int hashCode(boolean x)
	{
		return Boolean.hashCode(x);
	}

	/**
	 * Returns def for null or text that is not a number.
	 */
	public static double parseDouble(String text, double def)
	{
		try
		{
			return text != null ? Double.parseDouble(text.trim()) : def;
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private static final String[] UNITS = { "pt", "px", "pc", "in", "cm", "mm" };
	private static final double[] UNIT_POINTS = { 1, 1, 12, 72, 72 / 2.54, 72 / 25.4 };

	/**
	 * A length such as "2cm" or "12pt" in points (1/72 inch); a plain number or px counts as points.
	 */
	public static double parseDimension(String text)
	{
		text = text.trim();
		for (int i = 0; i < UNITS.length; i++)
			if (text.endsWith(UNITS[i]))
				return Double.parseDouble(text.substring(0, text.length() - 2).trim()) * UNIT_POINTS[i];
		return Double.parseDouble(text);
	}
}
