package org.jallerex.richDoc.style;

/** Used for checking the applicability of a style to a
 * structural element or document part.
 */
public interface IStyleTarget {
	/**
	 * Returns whether the named style may be applied to the named target.
	 */
	public boolean styleApplies(String styleName, String targetName);
}
