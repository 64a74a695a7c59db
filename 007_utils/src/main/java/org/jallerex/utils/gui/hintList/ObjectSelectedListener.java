/*
 * Callback receiving the element the user picks from a hint list.
 */
package org.jallerex.utils.gui.hintList;

public interface ObjectSelectedListener {
	public void objectSelected(Object object);
}
