/*
 * Funnels both add and remove notifications into one textChanged(start) hook, which does nothing
 * until a subclass overrides it.
 */
package org.jallerex.utils.misc.textEditor;

public class SimpleTextEditorModelAdapter implements TextEditorModelListener {
	@Override
	public void textAdded(Caret start, Caret end) {
		textChanged(start);
	}
	@Override
	public void textRemoved(Caret start, int length, boolean multiline) {
		textChanged(start);
	}
	public void textChanged(Caret start) {}
}
