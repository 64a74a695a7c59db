package org.jallerex.richDoc.view;

/**
 * How a selection overlaps a target element, seen from the target.
 */
public enum SelectionMode
{
	/**
	 * Target is fully inside a selection
	 */
	FULL,
	
	/**
	 * Target is fully outside a selection
	 */
	EMPTY,
	
	/**
	 * A selection starts in the middle of a target.
	 */
	STARTS,
	
	/**
	 * A selection ends in the middle of a target.
	 */
	ENDS, 
	
	/**
	 * A selection starts and ends in the middle of a target.
	 */
	CONTAINS
}
