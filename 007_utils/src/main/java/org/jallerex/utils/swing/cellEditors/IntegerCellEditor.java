/*
 * Parses the typed text with Integer.valueOf, so non-numeric or out-of-range text keeps editing
 * open.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JTextField;

public class IntegerCellEditor extends CheckedCellEditor
  {
  public IntegerCellEditor(JTextField field)
    {
    super(field);
    }

  protected Integer convertValue(String value)
    {
    return Integer.valueOf(value);
    }
  }
