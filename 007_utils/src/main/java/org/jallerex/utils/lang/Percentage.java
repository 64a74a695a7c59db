/*
 * Holds a fraction, where 0.5 means 50%, and converts it to and from percent text.
 */
package org.jallerex.utils.lang;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Percentage {
	private float value;

	public Percentage(float value) {
		this.value = value;
	}

	public String toString() {
		// For example, 0.5 formats as "50.000", which becomes "50%", while 0.12345 gives
		// "12.345%".
		return StringUtils.removeTail(new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ENGLISH)).format(value * 100.0f), ".000") + "%";
	}

	public static Percentage valueOf(String value) {
		if (value.endsWith("%")) {
			// "50%" gives 0.5, but text without '%' is read as a fraction already.
			return new Percentage(Float.parseFloat(value.substring(0, value.length() - 1)) / 100.0f);
		}
		return new Percentage(Float.parseFloat(value));
	}

	public float getValue() {
		return value;
	}
}
