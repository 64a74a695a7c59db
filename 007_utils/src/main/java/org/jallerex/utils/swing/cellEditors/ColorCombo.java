/*
 * Combo box for picking a color: REManager.AUTO, REManager.CUSTOM, then the standard colors from
 * ColorManager, each wrapped in ColorDecorator. The renderer draws AUTO and CUSTOM with the
 * swatches of the colors passed to the constructor. setSelectedItem accepts a raw Color and falls
 * back to CUSTOM when that color is not listed.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class ColorCombo
    extends JComboBox
  {
  /**
   * Wraps a Color so it can be listed with a readable name and compared by its color value.
   */
  public static class ColorDecorator implements TitleProvider
    {
    private Color color;

    public ColorDecorator(Color color)
      {
      this.color = color;
      }

    public Color getColor()
      {
      return color;
      }

    /**
     * Uses ColorManager's name for the color without a locale, whereas getTitle uses the given
     * locale.
     */
    public String toString()
      {
      return StringUtils.convertToSentenceCase(ColorManager.toString(color));
      }

    public String getTitle(Locale locale)
      {
      return StringUtils.convertToSentenceCase(ColorManager.toString(color, locale));
      }

    public boolean equals(Object obj)
      {
      // Two decorators are equal when their colors are equal, which lets selectObject match a
      // newly wrapped color against the listed entries.
      return obj instanceof ColorDecorator && color.equals(((ColorDecorator)obj).color);
      }

    }

  private static Object[] createValueList()
    {
    ArrayList<Object> values = new ArrayList<Object>();
    values.add(REManager.AUTO);
    values.add(REManager.CUSTOM);
    for (Color color : ColorManager.getStandardColors())
      values.add(new ColorDecorator(color));
    return values.toArray(new Object[values.size()]);
    }

  public ColorCombo(final Color autoColor, final Color customColor)
    {
    super(createValueList());
    setRenderer(new SimpleListCellRenderer()
                    {
                protected Icon getCellIcon(Object value)
                  {
                  if (value == REManager.AUTO)
                    return ColorCellRenderer.getColorIcon(autoColor);
                  else if (value == REManager.CUSTOM)
                    return ColorCellRenderer.getColorIcon(customColor);
                  else if (value instanceof ColorDecorator)
                    return ColorCellRenderer.getColorIcon(((ColorDecorator)value).getColor());
                  else
                    return null;
                  }
                });
    }

  /**
   * A raw Color is wrapped first, because the model holds decorators and a Color does not equal a
   * ColorDecorator.
   */
  public void setSelectedItem(Object anObject)
    {
    if (anObject instanceof Color)
      anObject = new ColorDecorator((Color)anObject);
    selectObject(anObject);
    }

  /**
   * Scans the model by equals and selects the first match; if nothing matches, CUSTOM is selected,
   * so a color that is not a standard color shows as CUSTOM.
   */
  private void selectObject(Object anObject)
    {
    ComboBoxModel model = getModel();
    for (int i = 0; i < model.getSize(); i++)
      {
      if (model.getElementAt(i).equals(anObject))
        {
        super.setSelectedItem(anObject);
        return;
        }
      }
    super.setSelectedItem(REManager.CUSTOM);
    }
  }
