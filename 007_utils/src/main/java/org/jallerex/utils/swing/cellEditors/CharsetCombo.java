/*
 * Lists REManager.AUTO followed by every charset the JVM reports, and labels each charset
 * readably. The value list is built once in a static helper before the superclass constructor
 * runs. A custom renderer formats charsets, and any other entry falls back to the default text.
 */
package org.jallerex.utils.swing.cellEditors;

import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.JComboBox;

import org.jallerex.utils.swing.SimpleListCellRenderer;

public class CharsetCombo
    extends JComboBox
  {
  private static Object[] createValueList()
    {
    ArrayList<Object> values = new ArrayList<Object>();
    values.add(REManager.AUTO);
    // Charset.availableCharsets returns a map sorted by canonical name, so the entries after AUTO
    // come in that order.
    for (Charset c : Charset.availableCharsets().values())
      {
      values.add(c);
      }
    return values.toArray(new Object[values.size()]);
    }

  public CharsetCombo()
    {
    super(createValueList());
    // Shows up to 20 rows before the popup scrolls, because the charset list is long.
    setMaximumRowCount(20);
    setRenderer(new SimpleListCellRenderer()
      {
      protected String getCellText(Object value)
        {
        if (value instanceof Charset)
          return getCharsetDisplayName((Charset)value);
        else
          return super.getCellText(value);
        }

      private String getCharsetDisplayName(Charset c)
        {
        String value = c.toString();
        String displayName = c.displayName();
        // Adds the canonical name in parentheses only when it differs from the display name, so a
        // charset displayed as "Unicode" with name "UTF-8" shows "Unicode (UTF-8)".
        return displayName + (value.equals(displayName) ? ""
                                                        : " (" + value + ")");
        }
      });
    }
  }
