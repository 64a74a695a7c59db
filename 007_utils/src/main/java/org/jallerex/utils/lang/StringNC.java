/*
 * Wraps a string whose equality, ordering and searches ignore case unless it was built
 * case-sensitive. Comparing two instances is case-sensitive only when both are; against a plain
 * String, the wrapper's own flag decides. hashCode folds case in every mode, so it agrees with the
 * looser comparison.
 */
package org.jallerex.utils.lang;

public class StringNC implements Comparable {

	private String value;
	private boolean caseSensitive;
	
	public StringNC(String value) {
		this(value, false);
	}

	public StringNC(String value, boolean caseSensitive) {
		this.value = value;
		this.caseSensitive = caseSensitive;
	}
	
	@Override
	public String toString() {
		return value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return caseSensitive ? value.equals(obj) : String.CASE_INSENSITIVE_ORDER.compare(value, (String) obj) == 0;
		}
		if (obj instanceof StringNC) {
			StringNC peer = (StringNC) obj;
			return caseSensitive && peer.caseSensitive ? value.equals(peer.value) : String.CASE_INSENSITIVE_ORDER.compare(value, peer.value) == 0;
		}
		return false;
	}

	public int compareTo(Object obj) {
		if (obj instanceof String) {
			return caseSensitive ? value.compareTo((String) obj) : value.compareToIgnoreCase((String) obj);
		}
		if (obj instanceof StringNC) {
			StringNC peer = (StringNC) obj;
			return caseSensitive && peer.caseSensitive ? value.compareTo(peer.value) : value.compareToIgnoreCase(peer.value);
		}
		// Any other type, including null, is rejected.
		throw new IllegalArgumentException();
	}
	
	public int indexOf(String value) {
		return indexOf(value, 0);
	}
	
	public boolean contains(String value) {
		return indexOf(value) != -1;
	}
	
	public int indexOf(String text, int index) {
		if (caseSensitive) {
			return value.indexOf(text, index);
		}
		// Naive scan comparing upper-cased chars at each start position. If text is longer than
		// value, the loop never runs and -1 is returned. An empty text matches at index when index
		// is within range.
		l1: for (int i = index; i <= value.length() - text.length(); i++) {
			for (int j = 0; j < text.length(); j++) {
				if (Character.toUpperCase(value.charAt(i + j)) != Character.toUpperCase(text.charAt(j))) {
					continue l1;
				}
			}
			return i;
		}
		return -1;
	}
	
	public boolean endsWith(String text) {
		if (caseSensitive) {
			return value.endsWith(text);
		}
		// Keeps the back-to-front comparison below from reading before the start of value.
		if (text.length() > value.length()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (Character.toUpperCase(value.charAt(value.length() - i - 1)) != Character.toUpperCase(text.charAt(text.length() - i - 1))) {
				return false;
			}
		}
		return true;
	}
	
	public boolean startsWith(String text) {
		if (caseSensitive) {
			return value.startsWith(text);
		}
		if (text.length() > value.length()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (Character.toUpperCase(value.charAt(i)) != Character.toUpperCase(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Hashes each code point folded the way CASE_INSENSITIVE_ORDER compares it, without regard to
	 * the default locale, so that values equal ignoring case get the same hash.
	 */
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < value.length(); ) {
			int cp = value.codePointAt(i);
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}
}
