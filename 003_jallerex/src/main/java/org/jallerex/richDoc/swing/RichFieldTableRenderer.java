/*
 * Renders JTable cells with a rich field in the usual order: focus border, then colors, size,
 * paragraph and icon. Subclasses supply content by overriding the chained getCellParagraph,
 * getCellIcon, getCellForeground and getCellBackground hooks, which return null unless overridden.
 * The last rendered value is kept so the tooltip can be taken from it.
 */
package org.jallerex.richDoc.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.lang.TooltipProvider;

public abstract class RichFieldTableRenderer extends RichFieldRendererBase implements TableCellRenderer {
	protected Object value;

	protected String uiName() {
		return "Table";
	}
	
	/**
	 * Shared by all instances; it gives unfocused cells a one-pixel empty inset.
	 */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (hasFocus) {
			Border border = null;
			// A focused, selected cell prefers the look-and-feel's selected-focus border. It falls
			// back to the plain focus border when the look-and-feel defines none.
			if (isSelected) {
				border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
			}
			if (border == null) {
				border = UIManager.getBorder("Table.focusCellHighlightBorder");
			}
			setBorder(border);
		} else {
			setBorder(noFocusBorder);
		}

		Color foreColor = getCellForeground(table, value, isSelected, hasFocus, row, column);
		Color backColor = getCellBackground(table, value, isSelected, hasFocus, row, column);
		// A null from a color hook means the table's own colors are used, or the selection pair
		// when the row is selected.
		if (isSelected) {
			setForeground(foreColor != null ? foreColor : table.getSelectionForeground());
			setBackground(backColor != null ? backColor : table.getSelectionBackground());
		} else {
			setForeground(foreColor != null ? foreColor : table.getForeground());
			setBackground(backColor != null ? backColor : table.getBackground());
		}
		// The renderer is sized to the cell rectangle, without intercell spacing because of the
		// false argument, before its content is set.
		setSize(table.getCellRect(row, column, false).getSize());
		setParagraph(getCellParagraph(table, value, isSelected, hasFocus, row, column));
		setIcon(getCellIcon(table, value, isSelected, hasFocus, row, column));
		this.value = value;
		return this;
	}

	@Override
	public String getToolTipText() {
		// The tooltip comes from the value stored at the end of the last
		// getTableCellRendererComponent call.
		if (value instanceof TooltipProvider) {
			return ((TooltipProvider) value).getTooltip(getLocale());
		}
		return null;
	}

	protected Color getCellForeground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return null;
	}

	protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return null;
	}

	public Paragraph getCellParagraph(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return getCellParagraph(value, row, column);
	}

	protected Paragraph getCellParagraph(Object value, int row, int column) {
		return getCellParagraph(value);
	}

	protected Paragraph getCellParagraph(Object value) {
		return null;
	}

	protected Icon getCellIcon(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return getCellIcon(value, row, column);
	}

	protected Icon getCellIcon(Object value, int row, int column) {
		return getCellIcon(value);
	}

	protected Icon getCellIcon(Object value) {
		return null;
	}
}
