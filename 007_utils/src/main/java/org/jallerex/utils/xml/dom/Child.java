/*
 * Marker type for the nodes an Element can hold as children.
 */
package org.jallerex.utils.xml.dom;

public interface Child {
	
}
