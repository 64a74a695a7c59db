package net.ralvazo.jdc.versioning;

import java.util.regex.Pattern;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;

/**
 * Compiles a regex from the resource hgPattern.txt on first call and keeps it in a static field
 * shared by all instances.
 */
public class ManagedFilesPattern
{
	private static Pattern pattern;

	public Pattern getPattern()
	{
		if (pattern != null)
			return pattern;
		String patternString = ResourceManager.loadTextFile("hgPattern.txt", getClass());
		patternString = StringUtils.simpleRegexToRegex(patternString);
		// Space-separated patterns become anchored alternatives: "a b" becomes "^a$|^b$", so a
		// name must match one pattern whole.
		patternString = "^" + StringUtils.join(patternString.split(" "), "$|^") + "$";
		return pattern = Pattern.compile(patternString);
	}
}
