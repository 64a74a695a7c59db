package org.jallerex.utils.regex;

import java.util.regex.Pattern;

public class NumberRegex extends RegexConstructor {
	
	private static Pattern pattern;
	
	/**
	 * Format: [+-]?(\d+\.\d*|\.?\d+)([Ee][+-]?\d+)?
	 * The number is mandatory, while exponent is optional.
	 */
	public static String getNumberRegexText() {
		return opt(sign()) + par(floatingConst());
	}
	
	public static String getPositiveNumberRegexText() {
		return floatingConst();
	}
	
	/**
	 * Gets compiled regex pattern that matches a signed number.
	 */
	public static synchronized Pattern getNumberRegex() {
		// Compiled once and shared; synchronized so concurrent first calls see a single instance.
		if(pattern == null) pattern = Pattern.compile(getNumberRegexText());
		return pattern;
	}
	
	private static String floatingConst() {
		return par(fractional()) + opt(exponent());
	}
	
	private static String exponent() {
		// Matches exponents such as "e5" or "E-3".
		return par("e|E") + opt(sign()) + "\\d++";
	}
	
	/**
	 * Order matters: with the dot-optional branch first, a search on "12.5" would stop at "12".
	 */
	private static String fractional() {
		return 
			or(
					par("\\d++\\.\\d*+"), 
					par("\\.?+\\d++")
			);
	}

	private static String sign() {
		return or("\\+", "-");
	}

}
