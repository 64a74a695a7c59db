package org.jallerex.richDoc.style;

/**
 * Serves as container for the root styles
 *
 */
public class StylesRoot {
	/**
	 * Package-private, and null until code in this package assigns it.
	 */
	Styles root;

	public Styles getRoot() {
		return root;
	}
}
