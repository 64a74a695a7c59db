/*
 * Combo box listing an enum's constants, with REManager.AUTO placed first when an auto value is
 * given. For the AUTO entry, the renderer shows the auto value's icon if it provides one, and all
 * other rendering is left to SimpleListCellRenderer.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.Icon;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class EnumCombo extends MyComboBox
  {
  /**
   * With no auto value, no AUTO entry is added.
   */
  public EnumCombo(Class<? extends Enum> clazz)
    {
    this(clazz,null);
    }

  public EnumCombo(Class<? extends Enum> clazz, final Enum autoValue)
    {
    super(getConstants(clazz.getEnumConstants(), autoValue));
    setRenderer(new SimpleListCellRenderer()
      {
      protected Icon getCellIcon(Object value)
        {
        if (value == REManager.AUTO && autoValue instanceof IconProvider)
          return ((IconProvider)autoValue).getIcon();
        else
          return super.getCellIcon(value);
        }
      });
    }

  private static Object[] getConstants(Object[] enumConstants, Enum autoValue)
    {
    // The AUTO entry is added only when an auto value is given, and it is concatenated ahead of
    // the constants.
    if (autoValue != null)
      enumConstants = ArrayUtils.concatenate(new Object[]{REManager.AUTO},enumConstants);
    return enumConstants;
    }
  }
