/*
 * A callback with no arguments, run when the active elements change.
 */
package org.jallerex.richDoc;

public interface IActiveElementsChangeListener {
	void activeElementsChanged();
}
