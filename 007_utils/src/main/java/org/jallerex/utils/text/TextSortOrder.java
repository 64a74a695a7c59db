/*
 * Supplies a locale-specific Collator for sorting text, taken from Collator.getInstance.
 */
package org.jallerex.utils.text;

import java.text.Collator;
import java.util.Hashtable;
import java.util.Locale;

public class TextSortOrder {
	private static Hashtable<Locale, String[]> cache = new Hashtable<Locale, String[]>();

	public static Collator getSortOrder(Locale locale) {
		Collator collator = Collator.getInstance(locale);
		return collator;
	}

}
