/*
 * Offers three choices in a combo box: REManager.AUTO, true and false. Each shown label comes from
 * MyLocalizable, looked up by this class, the combo's locale and the value's toString.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JComboBox;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class BooleanCombo
    extends JComboBox
  {
  public BooleanCombo()
    {
    super(new Object[]{REManager.AUTO,true,false});
    setRenderer(new SimpleListCellRenderer()
      {
      protected String getCellText(Object value)
        {
        // A null value, such as an empty selection, is shown as null text rather than looked up.
        return value != null ? MyLocalizable.s(BooleanCombo.class,getLocale(),value.toString())
                               : null;
        }
      });
    }

  
  }
