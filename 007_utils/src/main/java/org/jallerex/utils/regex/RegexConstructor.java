/*
 * Static helpers for building regex text: par wraps a fragment in a non-capturing group, opt makes
 * it possessively optional, and or joins alternatives.
 */
package org.jallerex.utils.regex;

import org.jallerex.utils.lang.StringUtils;

public
class RegexConstructor {
	
	protected static String opt(String str) {
		return par(str) + "?+";
	}

	protected static String or(String ... str) {
		return par(StringUtils.join(str, "|"));
	}

	protected static String par(String str) {
		return "(?:" + str + ")";
	}

}
