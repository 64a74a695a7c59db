package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Convenience class for simple {@link TableCellEditor}s.
 * 
 */
public abstract class SimpleTableCellEditor extends JTextField implements TableCellEditor
{
	private final Font defaultEditorFont = getFont();

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The same text field serves every cell, so text and font are set again on each call.
		setText(getEditorText(table, row, column, value));
		Font font = getEditorFont(table, row, column, value);
		// A null font restores the field's original font.
		setFont(font != null ? font : defaultEditorFont);
		return this;
	}
	
	/**
	 * @param table table of current editor
	 * @param row row of current editor
	 * @param column column of current editor
	 * @param value value to be edited
	 * @return text to be edited
	 */
	public abstract String getEditorText(JTable table, int row, int column, Object value);

	/**
	 * @param table table of current editor
	 * @param row row of current editor
	 * @param column column of current editor
	 * @param value value to be edited
	 * @return font to be used, or <code>null</code> for default
	 */
	public Font getEditorFont(JTable table, int row, int column, Object value) {
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#cancelCellEditing()
	 */
	public void cancelCellEditing()	{
		fireEditingCanceled();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#stopCellEditing()
	 */
	public boolean stopCellEditing() {
		// Editing always stops successfully. No check is made on the typed text before listeners
		// are told.
		fireEditingStopped();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue()
	{
		// The edited value is always the field's String text, whatever type the cell held.
		return getText();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
	 */
	public boolean isCellEditable(EventObject anEvent)
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
	 */
	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	/**
	 * Snapshot of the listener list, cleared on every add or remove. A listener that unregisters
	 * while being notified does not disturb the loop.
	 */
	ArrayList<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
	ArrayList<CellEditorListener> listenersCopy;

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
	 */
	public void addCellEditorListener(CellEditorListener l)	{
		listenersCopy = null;
		listeners.add(l);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
	 */
	public void removeCellEditorListener(CellEditorListener l)	{
		listenersCopy = null;
		listeners.remove(l);
	}

	private void fireEditingCanceled()
	{
		// Each listener gets its own ChangeEvent with this editor as source.
		for (CellEditorListener listener : getListenersCopy())
			listener.editingCanceled(new ChangeEvent(this));
	}

	private ArrayList<CellEditorListener> getListenersCopy()
	{
		if (listenersCopy == null)
			listenersCopy = new ArrayList<CellEditorListener>(listeners);
		return listenersCopy;
	}

	private void fireEditingStopped()
	{
		for (CellEditorListener listener : getListenersCopy())
			listener.editingStopped(new ChangeEvent(this));
	}
}
