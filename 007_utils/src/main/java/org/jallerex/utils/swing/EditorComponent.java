/*
 * Contract for table cell editors: init receives the cell's table, value, state and coordinates,
 * and getEditorValue returns the edited result.
 */
package org.jallerex.utils.swing;

import java.awt.Font;

import javax.swing.JTable;

public interface EditorComponent {
	public void setText(String string);

	public Object getEditorValue();
	
	public void setFont(Font tableFont);
	
	void init(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column);
}
