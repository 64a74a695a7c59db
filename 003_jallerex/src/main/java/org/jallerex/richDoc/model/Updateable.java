package org.jallerex.richDoc.model;

/**
 * The interface is implemented by structures that maintain
 * an up-to-date version of a corresponding element.
 */
public interface Updateable extends IStyleElement {
	/**
	 * Refreshes this structure from the element it mirrors.
	 */
	public void update();
}
