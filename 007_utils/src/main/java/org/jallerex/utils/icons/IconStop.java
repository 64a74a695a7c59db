/*
 * Paints a square stop sign filled with a red gradient, which is greyed when the host component is
 * disabled. The square's side is 60% of the icon width, and the square is centered in the icon at
 * the paint position.
 */
package org.jallerex.utils.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.swing.MySwingUtils;

public class IconStop extends IconBase {
    
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g;
		boolean antialiasing = MySwingUtils.setAntialiasing(g, true);
		
		// simple red square
		g2.setColor(Color.BLACK);
        
        float width = getIconWidth();
        float height = getIconHeight();
        // The side comes from the width only, so a non-square icon still gets a square; a 16-wide
        // icon gives a side of 9.6.
        float aSize = width * 0.6f;
        
        Point offset = new Point(width / 2, height / 2).plus(x, y);
        
        Rectangle rect = Rectangle.EMPTY.
            inflate(aSize / 2, aSize / 2).offset(offset);

        g2.setPaint(rect.
            createGradientPaint(
                getRedColor(c, 0),
                getRedColor(c, 1)));
        
        g2.fill(rect.toAwt());
        
		MySwingUtils.setAntialiasing(g, antialiasing);
	}
}
