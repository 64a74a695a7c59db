/*
 * Orders strings naturally. The first differing region is widened to whole digit runs, and if both
 * sides are numbers they are compared as integers, so "file9" sorts before "file10". Otherwise the
 * whole strings are compared case-insensitively when IOUtils reports a case-insensitive
 * filesystem, or lexically when it does not.
 */
package org.jallerex.utils.text;

import java.math.BigInteger;
import java.util.Comparator;

import org.jallerex.utils.io.IOUtils;

public class IntegerSequenceComparer implements Comparator<String> {

	private Comparator<String> fallback = !IOUtils.caseSensitiveFs() ? String.CASE_INSENSITIVE_ORDER : new Comparator<String>() {

		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	};

	@Override
	public int compare(String o1, String o2) {
		int[] diff = diff(o1, o2);
		if (diff == null)
			return 0;
		// The region is widened only over o1's digits. The forward loop moves both end indices by
		// one, keeping o2's end aligned with the shared suffix.
		while (diff[0] > 0 && Character.isDigit(o1.charAt(diff[0] - 1)))
			diff[0]--;
		while (diff[1] < o1.length() && Character.isDigit(o1.charAt(diff[1]))) {
			diff[1]++;
			diff[2]++;
		}
		// For "file9" and "file10", diff gives {4, 5, 6}, so n1 is "9" and n2 is "10".
		String n1 = o1.substring(diff[0], diff[1]);
		String n2 = o2.substring(diff[0], diff[2]);
		// Digit runs of any length are compared by value.
		if (isNumber(n1) && isNumber(n2))
			return new BigInteger(n1).compareTo(new BigInteger(n2));
		else
			return fallback.compare(o1, o2);
	}

	private boolean isNumber(String string) {
		if (string.length() == 0)
			return false;
		for (int i = 0; i < string.length(); i++)
			if (!Character.isDigit(string.charAt(i)))
				return false;
		return true;
	}

	/**
	 * Returns null for equal strings. Otherwise it returns the start of the first difference and
	 * the end of the differing region in each string, with the suffix scan bounded so it never
	 * overlaps the common prefix.
	 */
	public static int[] diff(String o1, String o2) {
		int s;
		for (s = 0; s < o1.length() && s < o2.length(); s++)
			if (o1.charAt(s) != o2.charAt(s))
				break;
		if (s == o1.length() && s == o2.length())
			return null;
		int e;
		for (e = 0; e < o1.length() - s && e < o2.length() - s; e++)
			if (o1.charAt(o1.length() - e - 1) != o2.charAt(o2.length() - e - 1))
				break;
		return new int[] { s, o1.length() - e, o2.length() - e };
	}

}
