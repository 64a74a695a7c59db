/*
 * List cell renderer built on a read-only rich field: every call recolours the one shared
 * component for the row's selection state and loads the paragraph that a subclass derives from the
 * value.
 */
package org.jallerex.richDoc.swing;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jallerex.richDoc.model.Paragraph;

public abstract class RichFieldListRenderer extends RichFieldRendererBase implements ListCellRenderer {

	@Override
	protected String uiName() {
		return "List";
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setParagraph(getCellParagraph(value));
		return this;
	}

	protected abstract Paragraph getCellParagraph(Object value);
}
