/*
 * Ways RawDomElementHandler treats text: keep, consolidate, or consolidate and drop if empty.
 */
package org.jallerex.utils.xml.dom;

public enum WhitespacePolicy {
	PRESERVE,
	CONSOLIDATE,
	IGNORE
}
