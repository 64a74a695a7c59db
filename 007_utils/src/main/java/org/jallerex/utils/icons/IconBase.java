/*
 * Base for painted icons. It holds a size, 16x16 by default, and supplies two-stop gradient
 * colors. Index 0 gives the dark stop and any other index gives the light stop. A disabled
 * component gets the look-and-feel's inactive text colour for both stops.
 */
package org.jallerex.utils.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.UIManager;

public abstract class IconBase implements Icon {
    private int width = 16;
    private int height = 16;

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    protected Color getGreenColor(Component c, int i) {
        if (!c.isEnabled()) {
            return UIManager.getColor("TextField.inactiveForeground");
        }
        return i == 0 ? new Color(0x0, 100, 0x0) : new Color(100, 230, 100);
    }

    protected Color getRedColor(Component c, int i) {
        if (!c.isEnabled()) {
            return UIManager.getColor("TextField.inactiveForeground");
        }
        return i == 0 ? new Color(150, 0, 0) : new Color(255, 50, 100);
    }

    /**
     * Returns this so sizing can be chained onto construction.
     */
    public IconBase setDimension(Dimension d) {
        this.width = d.width;
        this.height = d.height;
        return this;
    }

    public IconBase setDimension(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }
}
