/*
 * Parses cell text with Float.valueOf, and the base class keeps editing open when parsing fails.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JTextField;

public class FloatCellEditor extends CheckedCellEditor
  {
  public FloatCellEditor(JTextField field)
    {
    super(field);
    }

  protected Float convertValue(String value)
    {
    return Float.valueOf(value);
    }
  }
