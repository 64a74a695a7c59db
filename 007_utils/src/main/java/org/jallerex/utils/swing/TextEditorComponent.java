/*
 * Plain text field editor whose value is its current text; init leaves the field untouched.
 */
package org.jallerex.utils.swing;

import javax.swing.JTable;
import javax.swing.JTextField;

class TextEditorComponent extends JTextField implements EditorComponent {

	@Override
	public void init(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	}

	@Override
	public Object getEditorValue() {
		return getText();
	}


}
