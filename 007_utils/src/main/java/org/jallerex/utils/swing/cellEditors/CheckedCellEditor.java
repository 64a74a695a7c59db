/*
 * Base for text-field cell editors that refuse to finish while the typed text cannot be converted.
 * getCellEditorValue sets a shared success flag, and stopCellEditing reads that flag to decide
 * whether editing may end.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public abstract class CheckedCellEditor
  extends DefaultCellEditor
  {
  private boolean good=true;

  public CheckedCellEditor(JTextField field)
    {
    super(field);
    }

  public Object getCellEditorValue()
    {
    // Resets the flag on each call so that one earlier failure does not block later, valid input.
    good = true;
    try
      {
      String value = (String)super.getCellEditorValue();
      // Blank or whitespace-only text stands for REManager.AUTO and is never passed to
      // convertValue.
      if (value.trim().length()==0)
        return REManager.AUTO;
      return convertValue(value);
      }
    catch (Throwable e)
      {
      good = false;
      return null;
      }
    }

  protected abstract Object convertValue(String value);

  public boolean stopCellEditing()
    {
    // Runs the conversion only for its effect on the flag; if it fails, false keeps the editor
    // open with the text unchanged.
    getCellEditorValue();
    if (good)
      return super.stopCellEditing();
    else
      return false;
    }
  }
