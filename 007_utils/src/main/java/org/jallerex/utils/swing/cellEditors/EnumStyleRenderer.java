/*
 * Table renderer for values that may provide their own icon and localized title. Other values get
 * no icon and their toString as text.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.Icon;
import javax.swing.JTable;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.TitleProvider;

public class EnumStyleRenderer
  extends RendererBase
  {
  public EnumStyleRenderer()
    {
    }
  public EnumStyleRenderer(boolean inherited)
    {
    super(inherited);
    }

  protected Icon getCellIcon(Object value)
    {
    return value instanceof IconProvider?((IconProvider)value).getIcon():null;
    }

  protected String getCellText(JTable table, Object value, int row,
                               int column)
    {
    // Titles are fetched in the renderer's locale, and values without a title fall back to
    // toString.
    return value instanceof TitleProvider?((TitleProvider)value).getTitle(getLocale()):value.toString();
    }
  }
