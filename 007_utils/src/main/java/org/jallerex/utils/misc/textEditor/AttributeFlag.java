/*
 * Style markers an attribute can carry, combined in an EnumSet.
 */
package org.jallerex.utils.misc.textEditor;

public enum AttributeFlag {
	SpellingError,
	Underlined,
	Italic,
	Bold
}
