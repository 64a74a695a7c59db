package org.jallerex.dict;

import java.util.Locale;

import org.jallerex.utils.lang.StringUtils;

/**
 * A language pair: words of the first language are translated to the second. Only the languages
 * count, so "en_US" and "en" name the same side. Written as "en-de".
 */
public class DictionarySpec {
	private Locale from;
	private Locale to;

	public DictionarySpec(Locale from, Locale to) {
		this.from = new Locale(from.getLanguage());
		this.to = new Locale(to.getLanguage());
	}

	public DictionarySpec createInverse() {
		return new DictionarySpec(to, from);
	}

	/**
	 * Returns null for null or for text that is not two languages joined by "-".
	 */
	public static DictionarySpec fromString(String value) {
		String[] languages = value != null ? value.split("-") : new String[0];
		return languages.length == 2 ? new DictionarySpec(StringUtils.getLocale(languages[0]), StringUtils.getLocale(languages[1])) : null;
	}

	@Override
	public String toString() {
		return from + "-" + to;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DictionarySpec && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
