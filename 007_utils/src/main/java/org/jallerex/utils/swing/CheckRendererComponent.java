/*
 * Renders table and list cells as a check box whose checked state, text and enabled state come
 * from overridable hooks. Each renderer entry point gathers these through its table or list
 * overloads of isSelected, getCellText and isEnabled, which by default fall back to the value-only
 * forms. Both then hand off to configureRenderer, which sets state, colors, font, border and text
 * on this one check box and returns it for every cell.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * TableCellRenderer with check-box made for boolean values.
 * 
 */
public class CheckRendererComponent extends JCheckBox implements
    TableCellRenderer, ListCellRenderer
{

  /**
   * The table and list overloads let a subclass decide the checked state from the cell position;
   * by default both ignore it and defer to isSelected(Object).
   */
  protected boolean isSelected(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
  {
    return isSelected(value);
  }

  protected boolean isSelected(JList list, Object value, boolean isSelected,
      boolean hasFocus, int index)
  {
    return isSelected(value);
  }

  /**
   * By default every check box is drawn unchecked until a subclass overrides this.
   */
  protected boolean isSelected(Object value)
  {
    return false;
  }

  protected String getCellText(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
  {
    return getCellText(value);
  }

  protected String getCellText(JList list, Object value, boolean isSelected,
      boolean hasFocus, int index)
  {
    return getCellText(value);
  }

  /**
   * String.valueOf turns a null cell value into the text "null".
   */
  protected String getCellText(Object value)
  {
    return String.valueOf(value);
  }

  public Object getEditorValue()
  {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax
   * .swing.JTable, java.lang.Object, boolean, boolean, int, int)
   */
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column)
  {
    boolean isChecked = isSelected(table, value, isSelected, hasFocus, row,
        column);
    boolean isEnabled = isEnabled(table, value, isSelected, hasFocus, row,
        column);
    String text = getCellText(table, value, isSelected, hasFocus, row, column);
    // Editability only decides whether the look and feel focus colors are applied to a focused,
    // unselected cell.
    boolean isEditable = table.isCellEditable(row, column);
    return configureRenderer(table, isSelected, isChecked, isEnabled, hasFocus,
        isEditable, text);
  }

  protected boolean isEnabled(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
  {
    return true;
  }

  /**
   * comp supplies the fallback colors and font; when isSelected is true it must be a JTable or
   * JList, since the selection color lookups throw UnsupportedOperationException for any other
   * component.
   */
  private Component configureRenderer(JComponent comp, boolean isSelected,
      boolean isChecked, boolean isEnabled, boolean hasFocus,
      boolean isEditable, String text)
  {

    setSelected(isChecked);

    setEnabled(isEnabled);

    if (isSelected)
    {
      super.setForeground(getSelectionForeground(comp));
      super.setBackground(getSelectionBackground(comp));
    } else
    {
      if (!isEnabled)
      {
        // Disabled, unselected cells take the look and feel's disabled label color instead of the
        // component's foreground.
        super.setForeground(UIManager.getColor("Label.disabledForeground"));
      } else
      {
        super.setForeground(comp.getForeground());
      }
      super.setBackground(comp.getBackground());
    }
    setFont(comp.getFont());
    if (hasFocus)
    {
      // The selected-cell focus border is tried first, and the plain focus border is used when the
      // look and feel defines none for selected cells.
      Border border = null;
      if (isSelected)
      {
        border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
      }
      if (border == null)
      {
        border = UIManager.getBorder("Table.focusCellHighlightBorder");
      }
      setBorder(border);

      // Focus colors replace the normal ones only for unselected editable cells, and each color
      // only when the look and feel defines it.
      if (!isSelected && isEditable)
      {
        Color col = UIManager.getColor("Table.focusCellForeground");
        if (col != null)
        {
          super.setForeground(col);
        }
        col = UIManager.getColor("Table.focusCellBackground");
        if (col != null)
        {
          super.setBackground(col);
        }
      }
    } else
    {
      // Unfocused cells get a one-pixel empty border, shared as one static instance.
      setBorder(NO_FOCUS_BORDER);
    }

    setText(text);
    return this;
  }

  private Color getSelectionForeground(JComponent comp)
  {
    if (comp instanceof JTable)
    {
      return ((JTable) comp).getSelectionForeground();
    } else if (comp instanceof JList)
    {
      return ((JList) comp).getSelectionForeground();
    } else
    {
      throw new UnsupportedOperationException();
    }
  }

  private Color getSelectionBackground(JComponent comp)
  {
    if (comp instanceof JTable)
    {
      return ((JTable) comp).getSelectionBackground();
    } else if (comp instanceof JList)
    {
      return ((JList) comp).getSelectionBackground();
    } else
    {
      throw new UnsupportedOperationException();
    }
  }

  private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus)
  {
    boolean isChecked = isSelected(list, value, isSelected, cellHasFocus, index);
    String text = getCellText(list, value, isSelected, cellHasFocus, index);
    // List cells are always treated as enabled and editable, so a focused, unselected list cell
    // also picks up the table focus colors when they are defined.
    boolean isEditable = true;
    return configureRenderer(list, isSelected, isChecked, true, cellHasFocus,
        isEditable, text);
  }
}
