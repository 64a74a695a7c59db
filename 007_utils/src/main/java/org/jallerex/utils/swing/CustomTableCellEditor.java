package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that takes its text from
 * {@link #getEditorText(JTable, int, int, Object) this abstract method},
 * so that subclasses need not implement a complex editor.
 * Besides it gives opportunity to customize the font by overriding 
 * {@link #getEditorFont(JTable, int, int, Object) this method}. 
 */
public abstract class CustomTableCellEditor implements TableCellEditor {

  EditorComponent editor = createEditor();
  private final Font defaultEditorFont = ((Component)editor).getFont();
  
  protected EditorComponent createEditor() {
    return new TextEditorComponent();
  }
  
  /**
   * Simpler alternative to this class that makes it even easier.
   */
  public static abstract class Simpler extends CustomTableCellEditor {
    @Override
    public String getEditorText(JTable table, int row, int column,
        Object value)
    {
      return getEditorText(value);
    }
    
    protected abstract String getEditorText(Object value);
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
   */
  public Component getTableCellEditorComponent(JTable table,
      Object value, boolean isSelected, int row, int column)
  {
    editor.setText(getEditorText(table, row, column, value));
    Font font = getEditorFont(table, row, column, value);
    editor.setFont(font != null? font : defaultEditorFont);
    return (Component) editor;
  }

  /**
   * This method has to be implemented. It decides what text to insert into the
   * editor component used by table to actually edit the cell. Can be displayed
   * together with the font returned by the 
   * {@link #getEditorFont(JTable, int, int, Object) another method}.
   */
  abstract public String getEditorText(JTable table, int row, int column,
      Object value);

  /**
   * Returns the font to be used for editor. If returns <code>null</code>, 
   * default font for the component is used. This font will be used while 
   * editor text is displayed.
   */
  public Font getEditorFont(JTable table,
      int row, int column, Object value)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableCellEditor#cancelCellEditing()
   */
  public void cancelCellEditing()
  {
    fireEditingCanceled();
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableCellEditor#stopCellEditing()
   */
  public boolean stopCellEditing()
  {
    // Never forget to override this if you override getCellEditorValue()
    // prakticky vzdycky by mel vracet true!!
    fireEsditingStopped();
    return true;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableCellEditor#getCellEditorValue()
   */
  public Object getCellEditorValue()
  {
    return editor.getEditorValue();
  }

  /* (non-Javadoc)
   * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
   */
  public boolean isCellEditable(EventObject anEvent)
  {
    return true;
  }

  /* (non-Javadoc)
   * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
   */
  public boolean shouldSelectCell(EventObject anEvent)
  {
    return true;
  }
  
  ArrayList<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
  ArrayList<CellEditorListener> listenersCopy;

  /* (non-Javadoc)
   * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
   */
  public void addCellEditorListener(CellEditorListener l)
  {
    listenersCopy = null; // force recopy
    listeners.add(l);
  }
  
  /* (non-Javadoc)
   * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
   */
  public void removeCellEditorListener(CellEditorListener l)
  {
    listenersCopy = null; // force recopy
    listeners.remove(l);
  }
  
  /**
   * Notifies all cell editor listeners about the editing cancellation.
   */
  private void fireEditingCanceled() {
    for (CellEditorListener listener : getListenersCopy()) {
      listener.editingCanceled(new ChangeEvent(this));
    }
  }
  
  /**
   * Returns copy of the cell editor listeners list.
   * Since list of cell editor listeners can be modified in its listeners loop,
   * it is copied.
   * 
   * @return the copy of the cell editor listeners list.
   */
  private ArrayList<CellEditorListener> getListenersCopy() {
    if (listenersCopy == null) {
      listenersCopy = new ArrayList(listeners);
    }
    return listenersCopy;
  }

  /**
   * Notifies all cell editor listeners about the stopping of table cell editing.
   */
  private void fireEsditingStopped()
  {
    for (CellEditorListener listener : getListenersCopy())
    {
      listener.editingStopped(new ChangeEvent(this));
    }
  }

}
