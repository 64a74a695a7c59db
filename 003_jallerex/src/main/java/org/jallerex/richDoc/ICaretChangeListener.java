/*
 * A callback for caret moves that receives the moved Caret.
 */
package org.jallerex.richDoc;

import org.jallerex.richDoc.view.Caret;

public interface ICaretChangeListener {
	void caretMoved(Caret caret);
}
