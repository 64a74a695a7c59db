/*
 * A RichField used as a menu title: it is opaque, shows markup text, and may stretch to any size.
 * Its icon slot is wrapped so the real icon is drawn 15 px to the right and the slot is at least
 * 18 px tall. Without an icon, a MenuTitle.NullIcon fills the slot.
 */
package org.jallerex.richDoc.app;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jallerex.richDoc.RichField;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.swing.MenuTitle;

public class RichFieldMenuTitle extends RichField {
  public Dimension getMaximumSize() {
    return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
  }
  
  public RichFieldMenuTitle(String title) {
    this(title, new MenuTitle.NullIcon());
  }

  public RichFieldMenuTitle(String title, final Icon _icon) {
    super(
    false);
    setOpaque(true);
    setIcon(new Icon() {
      public void paintIcon(Component c, Graphics g, int x, int y) {
        // The icon is drawn 15 px right, and getIconWidth counts those 15 px so the text starts
        // after both.
        icon.paintIcon(c, g, x + getPad(), y);
      }

      public int getIconWidth() {
        return icon.getIconWidth() + getPad();
      }

      public int getIconHeight() {
        return Math.max(18, icon.getIconHeight());
      }

      private Icon icon = _icon;
    });
    setParagraph(Paragraph.fromMarkup(title));
  }

  private int getPad() {
    return 15;
  }

}
