/*
 * Shows a Point cell as its x and y values joined by a comma and a space, and other values with no
 * text.
 */
package org.jallerex.utils.swing.cellEditors;

import javax.swing.JTable;

import org.jallerex.utils.geom.geom2d.Point;

public class PointCellRenderer
    extends RendererBase
  {
  public PointCellRenderer(boolean inherited)
    {
    super(inherited);
    }

  protected String getCellText(JTable table, Object value, int row,
                               int column)
    {
    return value instanceof Point?getPointText((Point)value):null;
    }

  /**
   * Public and static so that other code can format a point the same way without a renderer.
   */
  public static String getPointText(Point point)
    {
    return point.getX() + ", " + point.getY();
    }
  }
