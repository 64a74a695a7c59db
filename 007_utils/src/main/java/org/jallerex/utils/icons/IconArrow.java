/*
 * Paints a solid triangular arrow filled with a green gradient, which is greyed when the host
 * component is disabled. The triangle is built around the origin pointing left, rotated about the
 * origin by the subclass's getAngle, and then moved to the icon center at the paint position. Its
 * size is 60% of the icon width by 80% of its height.
 */
package org.jallerex.utils.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.swing.MySwingUtils;

public abstract class IconArrow extends IconBase {
    
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g;
		boolean antialiasing = MySwingUtils.setAntialiasing(g, true);
		
		// simple triangular arrow, pointing left before rotation
		g2.setColor(Color.BLACK);
        
        float width = getIconWidth();
        float aWidth = width * 0.6f;
        float height = getIconHeight();
        float aHeight = height * 0.8f;
        
        // The icon center in device coordinates; for a 16x16 icon painted at (10,5) this gives
        // (18,13).
        Point offset = new Point(width / 2, height / 2).plus(x, y);
        
        // The gradient box has the arrow's unrotated size around the center, so the colour runs
        // across the arrow's full extent.
        g2.setPaint(Rectangle.EMPTY.
            inflate(aWidth / 2, aHeight / 2).offset(offset).
            createGradientPaint(
                getGreenColor(c, 0),
                getGreenColor(c, 1)));
        
        g2.fill(new PolyLine(
            new Point(-aWidth / 2, 0.0), 
            new Point(aWidth / 2, -aHeight / 2),
            new Point(aWidth / 2, aHeight / 2)).
            rotate(new Point(0.0, 0.0), getAngle()).
            move(offset).toAwt());
        
		MySwingUtils.setAntialiasing(g, antialiasing);
	}
    
    protected abstract double getAngle();
}
