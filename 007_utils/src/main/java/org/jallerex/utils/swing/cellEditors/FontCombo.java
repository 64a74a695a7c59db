/*
 * Combo box of REManager.AUTO plus every font family installed in the local graphics environment,
 * each wrapped in FontFamily. The AUTO row shows the name of the current auto font, which is read
 * from a field at paint time. The preferred width is fixed so the box does not grow to fit the
 * longest family name.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JLabel;

import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class FontCombo
    extends MyComboBox
  {
  /**
   * Read by the renderer each time the AUTO row is painted, so setAutoFont changes that row's
   * label at the next repaint.
   */
  private FontFamily autoFont;

  private static Object[] createValueList()
    {
    ArrayList<Object> values = new ArrayList<Object>();
    values.add(REManager.AUTO);
    String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().
      getAvailableFontFamilyNames();
    for (String family : families)
      values.add(new FontFamily(family));
    return values.toArray(new Object[values.size()]);
    }

  public FontCombo(FontFamily autoFont)
    {
    super(createValueList());
    Dimension size = getMinimumSize();
    // The width is that of a label holding eleven W characters, and the height is kept from the
    // minimum size.
    setPreferredSize(new Dimension(new JLabel("WWWWWWWWWWW").getPreferredSize().
                                   width, size.height));
    this.autoFont = autoFont;
    setRenderer(new SimpleListCellRenderer()
                    {
                protected String getCellText(Object value)
                  {
                  if (value == REManager.AUTO)
                    return FontCombo.this.autoFont.toString();
                  return super.getCellText(value);
                  }
                });
    }

  public void setAutoFont(FontFamily autoFont)
    {
    this.autoFont = autoFont;
    }

  public void setSelectedItem(Object anObject)
    {
    super.setSelectedItem(anObject);
    }
  }
