package org.jallerex.utils.algorithms;

import java.util.Comparator;

/**
 * Null-safe comparison: null equals only null and sorts first; Comparable values use their own
 * order, and other unequal values compare as 1.
 */
public class DefaultComparator<T> implements Comparator<T> {

	public int compare(T o1, T o2) {
		if (equal(o1, o2))
			return 0;
		if (o1 instanceof Comparable && o2 != null)
			return ((Comparable<Object>) o1).compareTo(o2);
		return o1 == null ? -1 : 1;
	}

	public static boolean equal(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public static <C extends Comparable<C>> int compareTo(C o1, C o2) {
		if (o1 == null || o2 == null)
			return o1 == o2 ? 0 : o1 == null ? -1 : 1;
		return o1.compareTo(o2);
	}

	public static int safeHashCode(Object o) {
		return o != null ? o.hashCode() : 0;
	}
}
