/*
 * Callback for text inserted between two carets or removed at a position.
 */
package org.jallerex.utils.misc.textEditor;

public interface TextEditorModelListener {
	void textAdded(Caret start, Caret end);
	void textRemoved(Caret start, int end, boolean removed);
}
