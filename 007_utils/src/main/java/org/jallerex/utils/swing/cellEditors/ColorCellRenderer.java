/*
 * Renders table cells that hold a Color as a small swatch icon next to the color's localized name
 * in sentence case. The static getColorIcon is also used by the combo boxes, so the swatches look
 * the same everywhere.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JTable;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.lang.StringUtils;

public class ColorCellRenderer
    extends RendererBase
  {
  public ColorCellRenderer(boolean inherited)
    {
    super(inherited);
    }

  protected Icon getCellIcon(Object value)
    {
    return value instanceof Color?getColorIcon(value):null;
    }

  /**
   * Returns null for null or non-Color input. Otherwise it returns a 16x16 icon that paints the
   * color at paint time.
   */
  public static Icon getColorIcon(final Object object)
    {
    if (object != null && object instanceof Color)
      {
      return new Icon()
                 {
              public void paintIcon(Component c, Graphics g, int x, int y)
                {
                Color color = (Color)object;
                Rectangle r = new Rectangle(0,1,15,13);
                Graphics2D g2 = (Graphics2D)g;
                AffineTransform t = g2.getTransform();
                // The graphics are translated so that all later coordinates are relative to the
                // icon's corner. The transform saved above is restored at the end so the caller's
                // graphics are left unchanged.
                g.translate(x, y);
                // A color that is not fully opaque gets a checkerboard under it so its
                // transparency can be seen.
                if (color.getAlpha() != 0xFF)
                  {
                  for (int j = 0; j < 6; j++)
                    for (int i = 0; i < 7; i++)
                      {
                      // Squares whose column and row have the same parity are white: i=3 and j=2
                      // differ in parity, so a black 2x2 square is drawn at (7,6).
                      g.setColor((i & 1) == (j & 1) ? Color.WHITE
                                                    : Color.BLACK);
                      g.fillRect((i<<1)+1, (j<<1)+2, 2, 2);
                      }
                  Paint oldPaint = g2.getPaint();
                  // new Color(int) ignores alpha, so the gradient runs from the opaque form of the
                  // color at the top left to the real translucent color at the bottom right.
                  g2.setPaint(new GradientPaint(1.0f, 2.0f, new Color(color.getRGB()), 15.0f, 13.0f, color));
                  g.fillRect(1, 2, 15, 13);
                  g2.setPaint(oldPaint);
                  }
                else
                  {
                  g.setColor(color);
                  g.fillRect(1, 2, 15, 13);
                  }
                // A light gray outline is drawn around the swatch in both branches.
                g.setColor(Color.LIGHT_GRAY);
                g2.draw(r);
                g2.setTransform(t);
                }

              public int getIconWidth()
                {
                return 16;
                }

              public int getIconHeight()
                {
                return 16;
                }
              };
      }
    return null;
    }

  protected String getCellText(JTable table, Object value, int row,
                               int column)
    {
    // Non-Color values get no text.
    return value instanceof Color ? StringUtils.convertToSentenceCase(ColorManager.toString((Color)value, getLocale()))
                                  : null;
    }
  }
