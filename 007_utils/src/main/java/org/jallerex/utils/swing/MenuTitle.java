/*
 * Provides an opaque label used as a menu title, whose icon is wrapped so it is drawn 15 pixels to
 * the right and takes at least 18 pixels of height. Without an icon argument, a blank 1 by 1
 * NullIcon is wrapped, so the title still gets the padding and the height.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Пункт меню для отображения в виде, используемом для заголовков в меню.
 */
public class MenuTitle extends JLabel {
    public static class NullIcon implements Icon {
        public void paintIcon(Component c, Graphics g, int x, int y) {}

        public int getIconWidth() {
            return 1;
        }

        public int getIconHeight() {
            return 1;
        }
    }

    public MenuTitle(String title) {
        this(title, new NullIcon());
    }

    public MenuTitle(String title, final Icon icon) {
        super(title);
        // A null icon leaves the label with no icon and no padding.
        if(icon != null)
            setIcon(new Icon() {
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    icon.paintIcon(c, g, x + getPad(), y);
                }

                public int getIconWidth() {
                    return icon.getIconWidth() + getPad();
                }

                public int getIconHeight() {
                    return Math.max(18, icon.getIconHeight());
                }
            });
        setOpaque(true);
    }

    @Override
    public Dimension getMaximumSize() {
        // An unbounded maximum lets a layout stretch the title across the full width.
        return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    }

    private int getPad() {
    	return 15;
    }

    @Override
    public Dimension getPreferredSize() {
         return super.getPreferredSize();
    }
}
