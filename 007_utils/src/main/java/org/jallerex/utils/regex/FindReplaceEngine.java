/*
 * Replaces many substrings in one pass. All search strings form one alternation of capture groups,
 * and the group that matched picks the replacement at index group-1 of a parallel array. The
 * constructor and addRule grow the pattern and the array together, and regexReplace copies the
 * text between matches.
 */
package org.jallerex.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;

public class FindReplaceEngine {


	private Pattern pattern;

	private String[] replacements;


	public FindReplaceEngine(String ... patternReplacements) {
		// An odd count means a search string lacks its replacement.
		if((patternReplacements.length & 1) == 1) {
			throw new IllegalArgumentException("even number expected");
		}
		StringBuilder builder = new StringBuilder();
		replacements = new String[patternReplacements.length / 2];
		for(int i = 0; i < patternReplacements.length; i+=2) {
			if(i != 0) {
				builder.append('|');
			}
			builder
				.append('(')
				.append(StringUtils.regexEscape(patternReplacements[i]))
				.append(')');
			replacements[i/2] = patternReplacements[i+1];
		}
		pattern = Pattern.compile(builder.toString());
	}

	public void addRule(String regex, String replacement) {
		// Unlike in the constructor, the regex is not escaped; an empty pattern string means there
		// are no rules yet.
		pattern = Pattern.compile(pattern.toString().length() > 0 ? pattern.toString() + "|(" + regex + ")" : "(" + regex + ")");
		replacements = ArrayUtils.addValue(replacements, replacement);
	}


	public String regexReplace(String text) {
		StringBuilder builder = new StringBuilder();
		Matcher m = pattern.matcher(text);
		builder.setLength(0);
		int prev = 0;
		while (m.find()) {
			builder.append(text.substring(prev, m.start()));
			// Replacements are appended as they are, so '$' and '\' have no special meaning. With
			// cat→dog and mat→floor, matching "mat" sets group 2, which selects replacements[1],
			// "floor".
			builder.append(replacements[RegexTokenizer.getActiveGroup(m)-1]);
			prev = m.end();
		}
		builder.append(text.substring(prev));
		return builder.toString();
	}

	/**
	 * Debug.
	 */
	public static void main(String[] args) {
		testRegexReplace();
	}

	/**
	 * debug.
	 */
	private static void testRegexReplace() {
		testRegexReplace(
				"a cat is on the mat",
				"a dog is on the floor",
				"cat", "dog",
				"mat", "floor");
	}

	/**
	 * debug.
	 */
	private static void testRegexReplace(String text, String result, String ... patternReplacements) {
		FindReplaceEngine m = new FindReplaceEngine(patternReplacements);
		if(!m.regexReplace(text).equals(result)) {
			throw new InternalError(text + " -> " + result + " vs " + m.regexReplace(text));
		}
	}
}
