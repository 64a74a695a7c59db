/*
 * Decides whether a string passes an include/exclude filter made of compiled regular expressions.
 * Patterns come either as '*' wildcard patterns, which are converted by
 * StringUtils.simpleRegexToRegex, or as raw regexes, which are compiled unchanged. A string passes
 * when it matches at least one include pattern (if any were added) and no exclude pattern. When
 * the set is not case sensitive, wildcard patterns and tested strings are both lowercased.
 */
package org.jallerex.utils.lang;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jallerex.utils.io.IOUtils;

/**
 * This class takes a number of simple patterns (described as a set of strings, where wildcards are
 * denoted by the asterisk '*' character) and is able to match strings.
 * 
 * 
 */
public class PatternSet {
	/**
	 * Stays null until the first include is added; null means no include filter at all.
	 */
	private ArrayList<Pattern> includeSet;
	private ArrayList<Pattern> excludeSet;
	private boolean caseSensitive;

	public PatternSet() {
		// Takes its case sensitivity from whatever IOUtils reports for the file system.
		caseSensitive = IOUtils.caseSensitiveFs();
	}

	public PatternSet(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public PatternSet(boolean caseSensitive, String... include) {
		this.caseSensitive = caseSensitive;
		addInclude(include);
	}

	public void addInclude(String... patterns) {
		if (patterns != null) {
			for (String pattern : patterns) {
				// A null array is ignored.
				includeSet = addSet(includeSet, pattern, true);
			}
		}
	}

	public void addIncludeRegex(String pattern) {
		includeSet = addSet(includeSet, pattern, false);
	}

	public void addExcludeRegex(String pattern) {
		excludeSet = addSet(excludeSet, pattern, false);
	}

	public void addExclude(String... patterns) {
		if (patterns != null) {
			for (String pattern : patterns) {
				excludeSet = addSet(excludeSet, pattern, true);
			}
		}
	}

	private ArrayList<Pattern> addSet(ArrayList<Pattern> set, String pattern, boolean escape) {
		if (set == null) {
			set = new ArrayList<Pattern>();
		}
		set.add(Pattern.compile(escape ? escape(pattern) : pattern));
		return set;
	}

	private String escape(String pattern) {
		// Has to agree with the lowercasing of the tested string in matches.
		if (!caseSensitive) {
			pattern = pattern.toLowerCase();
		}
		return StringUtils.simpleRegexToRegex(pattern);
	}

	public boolean matches(String pattern) {
		if (!caseSensitive) {
			pattern = pattern.toLowerCase();
		}
		// Turns backslashes into slashes, so "a\b.txt" is tested as "a/b.txt".
		pattern = pattern.replace('\\', '/');
		if (includeSet == null && excludeSet == null) {
			return true;
		}
		if (includeSet != null) {
			if (!matches(includeSet, pattern)) {
				return false;
			}
		}
		if (excludeSet != null && !excludeSet.isEmpty()) {
			if (matches(excludeSet, pattern)) {
				return false;
			}
		}
		return true;
	}

	private boolean matches(ArrayList<Pattern> set, String text) {
		for (Pattern pattern : set) {
			// Uses matches(), so the whole string must fit the pattern, not just a substring.
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (includeSet != null) {
			for (Pattern p : includeSet) {
				b.append("[i] " + p.toString()).append("\n");
			}
		}
		if (excludeSet != null) {
			for (Pattern p : excludeSet) {
				b.append("[e] " + p.toString()).append("\n");
			}
		}
		return b.toString();

	}
}
