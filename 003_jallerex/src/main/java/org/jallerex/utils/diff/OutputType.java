/*
 * Kinds of diff text, used as paragraph classes and in style names.
 */
package org.jallerex.utils.diff;

public enum OutputType {
	REMOVED, ADDED, TITLE, NORMAL, MARKUP, UNCHANGED;
}
