/*
 * Parses the typed text as a closed integer range with ClosedIntRange.parseRange; a parse error
 * keeps the editor open.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JTextField;

import org.jallerex.utils.lang.ClosedIntRange;

public class IntRangeCellEditor extends CheckedCellEditor
  {
  public IntRangeCellEditor(JTextField field)
    {
    super(field);
    }

  protected ClosedIntRange convertValue(String value)
    {
    return ClosedIntRange.parseRange(value);
    }
  }
