/*
 * Static helpers for JTable columns and editing. Width helpers pin a column to a fixed size, given
 * directly or measured from a label. Install methods attach renderers and editors per column,
 * release methods stop running cell edits, and the edit methods start editing later on the event
 * thread. The toggle editor keeps a caller-owned set in step with clicks in one column.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jallerex.utils.gui.hintList.HintTableEditor;

public class TableUtils {

	public static void setPreferredWidth(JTable table, int column, int width) {
		table.getColumnModel().getColumn(column).setPreferredWidth(width);
	}

	public static void setFixedWidth(JTable table, int column, int width) {
		// Minimum and maximum are set before the width so that the old bounds do not clamp it.
		table.getColumnModel().getColumn(column).setMinWidth(width);
		table.getColumnModel().getColumn(column).setMaxWidth(width);
		table.getColumnModel().getColumn(column).setWidth(width);
	}

	public static void setFixedWidth(JTable table, int column, String text) {
		setFixedWidth(table, column, text, 0);
	}

	public static void setFixedWidth(JTable table, int column) {
		// The header name's label width plus 16, so a name measuring 40 pixels gives 56.
		setFixedWidth(table, column, new JLabel(table.getColumnName(column)).getPreferredSize().width+16);
	}

	public static void setFixedWidth(JTable table, int column, String text, int iconWidth) {
		// Text width plus 4, plus the icon width and 3 more when there is an icon: text 50 with a
		// 16-pixel icon gives 50+4+19=73.
		setFixedWidth(table, column, new JLabel(text).getPreferredSize().width+4+(iconWidth>0?iconWidth+3:0));
	}

	public static void installRenderers(JTable table, Class<? extends TableRendererProvider> columns) {
		// Columns map to enum constants by ordinal, so constant i supplies the renderer of column
		// i.
		Enum[] consts = (Enum[])columns.getEnumConstants();
		for (int i = 0; i < consts.length; i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(((TableRendererProvider)consts[i]).getRenderer());
		}
	}
	
	
	public static void installRenderers(JTable table, int column, final RendererEditorComponent c) {
		// The factory returns the same c on each call, so one component both renders and edits the
		// column.
		SimpleTableCellRendererEditor re = new SimpleTableCellRendererEditor() { @Override protected RendererEditorComponent createRendererEditor() {return c;}};
		table.getColumnModel().getColumn(column).setCellRenderer(re);
		table.getColumnModel().getColumn(column).setCellEditor(re);
	}


	public static void releaseEditors(Container container) {
		// Walks the component tree depth first and stops the edit of every JTable it finds.
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component comp = container.getComponent(i);
			if (comp instanceof Container) {
				releaseEditors((Container)comp);
			}
			if (comp instanceof JTable) {
				releaseEditor((JTable)comp);
			}
		}
	}


	public static void releaseEditor(JTable table) {
		TableCellEditor editor = table.getCellEditor();
		// A table that is not editing has a null editor and is skipped.
		if (editor!=null) editor.stopCellEditing();
	}

	public static void editCell(final JTable table, final int row, final int column) {
		// Deferred to the event thread, so selection, editing and focus happen after the current
		// event finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				table.changeSelection(row, column, false, false);
				table.editCellAt(row, column);
				table.getEditorComponent().requestFocus();
			}
		});
	}

	/**
	 * Like editCell, but it also calls drop on the editor component, which must be a
	 * HintTableEditor.
	 */
	public static void editCellHint(final JTable table, final int row, final int column) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				table.changeSelection(row, column, false, false);
				table.editCellAt(row, column);
				table.getEditorComponent().requestFocus();

				((HintTableEditor)table.getEditorComponent()).drop();
			}
		});
	}

	/**
	 * Called after each toggle with the value's new membership in the set.
	 */
	public interface ToggleListener {
		void itemToggled(JTable table, Object value, boolean selected);
	}


	public static <T> void installToggleEditor(JTable table, int column, Set<T> selected) {
		installToggleEditor(table, column, selected, (ToggleListener)null, null);
	}

	public static <T> void installToggleEditor(JTable table, int column, Set<T> selected, ToggleListener action) {
		installToggleEditor(table, column, selected, action, null);
	}

	public static <T> void installToggleEditor(JTable table, int column, Set<T> selected, TableCellRenderer renderer) {
		installToggleEditor(table, column, selected, null, renderer);
	}
		
	/**
	 * Cells show titleSel for values in the set and titleUnsel for all others.
	 */
	public static <T> void installToggleEditor(JTable table, int column, Set<T> selected, final String titleSel, final String titleUnsel) {
		installToggleEditor(table, column, selected, null, new SimpleTableCellRenderer() {
			@Override protected String getCellText(Object value) { return selected.contains(value)?titleSel:titleUnsel; }
		});
	}
	
	public static <T> void installToggleEditor(JTable table, int column, final Set<T> selected, final ToggleListener action, TableCellRenderer renderer) {
		// With no renderer given, a check renderer shows set membership with blank text.
		if (renderer==null) {
			renderer = new CheckRendererComponent() {
				@Override protected boolean isSelected(Object value) { return selected.contains(value); }
				@Override protected String getCellText(Object value) { return " "; }
			};
		}
		table.getColumnModel().getColumn(column).setCellRenderer(renderer);
		table.getColumnModel().getColumn(column).setCellEditor(new ToggleTableCellEditor() {
			@Override protected void editorToggled(JTable table, Object value, boolean isSelected, int row, int column) {
				// A click adds an absent value and removes a present one, so a value clicked twice
				// ends where it started.
				if (!selected.contains(value)) {
					selected.add((T)value);
				} else {
					selected.remove(value);
				}
				TableModel model = table.getModel();
				// Only a SimpleTableModel is told that the toggled row changed.
				if (model instanceof SimpleTableModel) {
					((SimpleTableModel)model).fireRowUpdated(row);
				}
				if (action!=null) action.itemToggled(table, value, selected.contains(value));
			}
		});
	}

}
