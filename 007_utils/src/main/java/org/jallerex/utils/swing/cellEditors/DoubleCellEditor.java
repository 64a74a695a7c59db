/*
 * Integer-free decimal editor: parses the typed text with Double.valueOf, and the base class keeps
 * editing open on failure.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JTextField;

public class DoubleCellEditor extends CheckedCellEditor
  {
  public DoubleCellEditor(JTextField field)
    {
    super(field);
    }

  protected Double convertValue(String value)
    {
    return Double.valueOf(value);
    }
  }
