/*
 * Parses the typed text into a Percentage; any exception from Percentage.valueOf keeps the editor
 * open.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JTextField;

import org.jallerex.utils.lang.Percentage;

public class PercentageCellEditor extends CheckedCellEditor
  {
  public PercentageCellEditor(JTextField field)
    {
    super(field);
    }

  protected Percentage convertValue(String value)
    {
    return Percentage.valueOf(value);
    }
  }
