package org.jallerex.utils.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Letter case of a word or text. apply gives one word the case, applySentence a whole text:
 * sentence case capitalizes its first word only, title case every word.
 */
public enum CaseType {
	lowercase, uppercase, sentenceCase, titleCase, unknown;

	private static final Pattern WORD = Pattern.compile("\\p{L}+");

	public String apply(String word) {
		switch (this) {
		case lowercase:
			return word.toLowerCase();
		case uppercase:
			return word.toUpperCase();
		case sentenceCase:
		case titleCase:
			return word.isEmpty() ? word : word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
		default:
			return word;
		}
	}

	public String applySentence(String text) {
		if (this == unknown)
			return text;
		StringBuffer b = new StringBuffer();
		Matcher m = WORD.matcher(text);
		for (boolean first = true; m.find(); first = false)
			m.appendReplacement(b, Matcher.quoteReplacement(
				(this == sentenceCase && !first ? lowercase : this).apply(m.group())));
		return m.appendTail(b).toString();
	}

	/**
	 * Case of a word or text. A text without upper case letters counts as lowercase; one without
	 * lower case letters as uppercase; one capitalized word followed by lower case words as
	 * sentence case; capitalized words only as title case; anything else is unknown.
	 */
	public static CaseType getCaseType(String text) {
		if (text.equals(text.toLowerCase()))
			return lowercase;
		if (text.equals(text.toUpperCase()))
			return uppercase;
		if (text.equals(sentenceCase.applySentence(text)))
			return sentenceCase;
		if (text.equals(titleCase.applySentence(text)))
			return titleCase;
		return unknown;
	}
}
