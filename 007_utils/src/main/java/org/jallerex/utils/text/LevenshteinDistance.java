/*
 * Computes edit distance with the classic dynamic programming table, stored flat in a short array.
 * Row bi holds sa+1 cells indexed by ai. The table and the inputs are kept in fields shared across
 * calls, so an instance serves one call at a time.
 */
package org.jallerex.utils.text;

import org.jallerex.utils.math.MathUtils;

public class LevenshteinDistance {

	private short[] dist;
	private int sa, sb;
	private String ta, tb;

	private void setDist(int ai, int bi, int value) {
		dist[(sa + 1) * bi + ai] = (short) value;
	}

	private short getDist(int ai, int bi) {
		return dist[(sa + 1) * bi + ai];
	}

	/**
	 * Each cell takes the cheapest of substitution, insertion or deletion. For "cat" and "cut",
	 * only the middle substitution costs 1, so the result is 1. An empty input returns the other
	 * string's length without building a table.
	 */
	public int getDistance(String ta, String tb) {

		if (ta.length() == 0)
			return tb.length();
		if (tb.length() == 0)
			return ta.length();

		int size = (ta.length() + 1) * (tb.length() + 1);

		sa = ta.length();
		sb = tb.length();
		this.ta = ta;
		this.tb = tb;

		dist = new short[size];

		for (int i = 0; i <= sa; i++)
			setDist(i, 0, i);
		for (int i = 0; i <= sb; i++)
			setDist(0, i, i);

		for (int i = 1; i <= sa; i++)
			for (int j = 1; j <= sb; j++) {
				char a0 = ta.charAt(i - 1);
				char b0 = tb.charAt(j - 1);

				int cost = (a0 == b0) ? 0 : 1;

				// discover the minimal distance
				setDist(i, j, MathUtils.min(cost + getDist(i - 1, j - 1), 1 + getDist(i, j - 1), 1 + getDist(i - 1, j)));

			}
		return getDist(sa, sb);
	}

	private void print() {
		System.out.print("    ");
		for (int i = 0; i < sa; i++)
			System.out.print(ta.charAt(i) + " ");
		System.out.println();
		for (int j = 0; j <= sb; j++) {
			if (j == 0)
				System.out.print("  ");
			else
				System.out.print(tb.charAt(j - 1) + " ");
			for (int i = 0; i <= sa; i++) {
				System.out.print(getDist(i, j) + " ");
			}
			System.out.println();
		}
	}

	private static final byte diag = '\\';
	private static final byte right = '>';
	private static final byte down = 'v';

}
