package org.jallerex.utils.swing.cellEditors;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.jallerex.utils.geom.geom2d.Point;

/**
 * Edits a Point as "x, y", the form PointCellRenderer shows.
 */
public class PointCellEditor extends CheckedCellEditor {
	public PointCellEditor(JTextField field) {
		super(field);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value instanceof Point)
			value = PointCellRenderer.getPointText((Point) value);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	/**
	 * Text without exactly one comma, or with a part that is no number, throws and is rejected.
	 */
	protected Point convertValue(String value) {
		String[] parts = value.split(",", -1);
		if (parts.length != 2)
			throw new IllegalArgumentException(value);
		return new Point(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
	}
}
