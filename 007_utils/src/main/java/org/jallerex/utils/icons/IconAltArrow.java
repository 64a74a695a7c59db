/*
 * Draws an arrow made of a shaft and a triangular head, filled with a green gradient and sized
 * from the icon dimensions. createShape builds the outline pointing left with its tip at (0, h/2).
 * paintIcon rotates it about the icon center by the subclass's getAngle and then moves it to the
 * paint position. Antialiasing is switched on for the fill, and the previous setting is restored
 * afterwards.
 */
package org.jallerex.utils.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * Alternative arrow icon - a line with an arrow head
 *
 */
public abstract class IconAltArrow extends IconBase {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;
        boolean antialiasing = MySwingUtils.setAntialiasing(g, true);
        
        // Rotating before moving keeps the pivot at the icon center rather than at the paint
        // position.
        PolyLine shape = createShape().
            rotate(new Point(getIconWidth() / 2, getIconHeight() / 2), getAngle()).
            move(new Point(x, y));
        Rectangle r = shape.getBoundingRect(false);
        // The gradient spans the rotated shape's bounding rectangle, so it follows the arrow in
        // either direction.
        g2.setPaint(r.
            createGradientPaint(getGreenColor(c, 0), getGreenColor(c, 1)));
        g2.fill(shape.toAwt());

        MySwingUtils.setAntialiasing(g, antialiasing);
    }
    
    private PolyLine createShape() {
        double w = getIconWidth();
        double h = getIconHeight();
        
        // geometric mean of the icon sides
        double s = Math.sqrt(w * h);
        
        double lw = s * lineWidth;
        double aw = s * arrowWidth;
        double gap = (aw - lw) / 2.0;
        
        // The rear edges of the head slant back by this amount; at 80 degrees the slant is small.
        double back = gap / Math.tan(Math.toRadians(backAngle));
        double al = gap / Math.tan(Math.toRadians(openAngle / 2.0));
        // For 16x16: s=16, lw=3.2, aw=12.8, gap=4.8, back≈0.85, al≈8.31, ll≈8.54. The outline runs
        // down the shaft's right end, left along the shaft, out to a barb, to the tip at x=0, to
        // the other barb, and back.
        double ll = w - al + back;
        return new PolyLine(new Point(w, h / 2.0 - lw / 2.0),
            new Vector(0.0, lw),
            new Vector(-ll, 0.0),
            new Vector(back, gap),
            new Vector(-al, -aw / 2.0),
            new Vector(al, -aw / 2.0),
            new Vector(-back, gap));       
    }
    
    protected abstract double getAngle();
    
    private double lineWidth = 0.2; // line width from s
    private double arrowWidth = 0.8; // arrow width from s
    /**
     * Halved in createShape, so each head edge meets the axis at 30 degrees.
     */
    private double openAngle = 60.0; // angle between two arrows
    private double backAngle = 80.0; // angle of the back triangle gap
}
