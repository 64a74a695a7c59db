package org.jallerex.utils.swing.cellEditors;

import javax.swing.Icon;
import javax.swing.JTable;

import org.jallerex.utils.icons.CheckBoxIcon;

/**
 * Shows a Boolean as a check box without text. Other values, such as REManager.AUTO, render as
 * in RendererBase.
 */
public class BooleanRenderer extends RendererBase {
	private CheckBoxIcon icon = new CheckBoxIcon();

	public BooleanRenderer(boolean inherited) {
		super(inherited);
	}

	protected Icon getCellIcon(Object value) {
		if (!(value instanceof Boolean))
			return super.getCellIcon(value);
		icon.setSelected((Boolean) value);
		return icon;
	}

	protected String getCellText(JTable table, Object value, int row, int column) {
		return value instanceof Boolean ? "" : super.getCellText(table, value, row, column);
	}
}
