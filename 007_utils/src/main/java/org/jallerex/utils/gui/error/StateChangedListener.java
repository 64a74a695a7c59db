/*
 * The callback ErrorManager invokes when its label's message changes.
 */
package org.jallerex.utils.gui.error;

public interface StateChangedListener {
	void stateChanged();
}
