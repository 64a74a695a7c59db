package org.jallerex.utils.text;

import java.util.Comparator;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.StringUtils;

/**
 * Orders strings by space-separated fields picked by index.
 */
public class FieldComparer implements Comparator<String> {

	private int primary;
	/**
	 * Minus one means no secondary field, so ties on the primary field stay equal.
	 */
	private int secondary = -1;

	public FieldComparer(int primary, int secondary) {
		this.primary = primary;
		this.secondary = secondary;
	}

	public FieldComparer(int primary) {
		this.primary = primary;
	}

	/**
	 * The secondary field is compared only when the primary fields tie.
	 */
	public int compare(String o1, String o2) {
		int c = DefaultComparator.compareTo(StringUtils.getComponent(o1, primary, ' '),
				StringUtils.getComponent(o2, primary, ' '));
		if (c == 0 && secondary != -1)
			return DefaultComparator.compareTo(StringUtils.getComponent(o1, secondary, ' '),
					StringUtils.getComponent(o2, secondary, ' '));
		else
			return c;
	}

}
