/*
 * Turns a click on a boolean table cell into a direct value change, so no editor component is
 * shown. When JTable asks for the editor component, the code reads the cell's current value, picks
 * the next value and notifies the registered listeners that editing stopped. It then writes the
 * new value back through the table. The listener list is the only state kept between calls.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class BooleanCellEditor
  implements TableCellEditor
  {
  /**
   * Holds the value passed to the constructor, cast to Boolean, so a non-Boolean argument fails in
   * the constructor.
   */
  private Boolean defaultValue;
  public BooleanCellEditor(Object defaultValue)
    {
    this.defaultValue = (Boolean)defaultValue;
    }
  public Object getCellEditorValue()
    {
    return null;
    }

  /**
   * The next value is chosen from the cell's current value: with default true, a true cell becomes
   * false, and any other value becomes REManager.AUTO.
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
    Object nextValue = (Boolean)value;
    if (table.getValueAt(row, column).equals(defaultValue))
      nextValue = !defaultValue;
    else
      nextValue = REManager.AUTO;
    // Listeners are notified before the new value is written to the table.
    for (CellEditorListener l : listeners)
      {
      l.editingStopped(new ChangeEvent(this));
      }
    table.setValueAt(nextValue, row, column);
    // Returning no component makes JTable drop the edit, so the click only changes the stored
    // value.
    return null;
    }
  private ArrayList<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
  public boolean shouldSelectCell(EventObject anEvent)
    {
    return false;
    }

  public boolean stopCellEditing()
    {
    return false;
    }

  public void cancelCellEditing()
    {
    }

  public void addCellEditorListener(CellEditorListener l)
    {
    listeners.add(l);
    }

  public void removeCellEditorListener(CellEditorListener l)
    {
    listeners.remove(l);
    }

  public boolean isCellEditable(EventObject anEvent)
    {
    return true;
    }

  
  }
