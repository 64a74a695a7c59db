/*
 * Text-field tree cell editor that fills itself from getEditorText and hands back the field's
 * current text as the edited value. Pressing Enter ends the edit through the tree and then moves
 * focus back to the tree. Cell editor listeners are kept in a plain list and notified in the order
 * they were added.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeCellEditor;

public class SimpleTreeCellEditor extends JTextField implements TreeCellEditor {

	private JTree tree;

	public SimpleTreeCellEditor(JTree tree) {
		this.tree = tree;

		// The tree's stopEditing ends the edit through its editor, which in turn reaches
		// stopCellEditing. Focus returns to the tree so that further keys go to it.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SimpleTreeCellEditor.this.tree.stopEditing();
					SimpleTreeCellEditor.this.tree.requestFocusInWindow();
				}
			}
		});
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row) {
		setText(getEditorText(value, isSelected, expanded, leaf, row));
		return this;
	}

	protected String getEditorText(Object value, boolean isSelected,
			boolean expanded, boolean leaf, int row) {
		return getEditorText(value);
	}

	/**
	 * Throws NullPointerException when the node value is null.
	 */
	protected String getEditorText(Object value) {
		return value.toString();
	}

	public void cancelCellEditing() {
		fireEditingCancelled();
	}

	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}

	public Object getCellEditorValue() {
		return getText();
	}

	/**
	 * A single click is rejected, so mouse editing needs a double click. Any event that is not a
	 * mouse event, including a null event, is accepted.
	 */
	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent
				&& ((MouseEvent) anEvent).getClickCount() <= 1) {
			return false;
		}
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	private ArrayList<CellEditorListener> listeners = new ArrayList<CellEditorListener>();

	private void fireEditingCancelled() {
		for (CellEditorListener listener : listeners) {
			listener.editingCanceled(new ChangeEvent(this));
		}
	}

	private void fireEditingStopped() {
		for (CellEditorListener listener : listeners) {
			listener.editingStopped(new ChangeEvent(this));
		}
	}

	public void addCellEditorListener(CellEditorListener l) {
		listeners.add(l);
	}

	public void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}
}
