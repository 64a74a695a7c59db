/*
 * Draws a twisted rod as the rectangle p1–p2 with n lines running along its long side. Along each
 * line the phase angle moves linearly from angle1 at one end to angle2 at the other, and each
 * sample is placed at r·cos of that angle across the rod. This makes the lines wind as if on a
 * turning cylinder. Orientation comes from isHorizontal, and the fill is the plain rectangle.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;

public class FlexibleRodShape extends SmartShape {
    public FlexibleRodShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);
    }

    public FlexibleRodShape() {
    }

    @Override
    public SmartShapeView createView(ICompoundViewElement parent, IStyles styles) {
        return new SmartShapeView(this, parent, styles);
    }

    public boolean isHorizontal() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        Vector diff = p1.diff(p2);
        return Math.abs(diff.getDx()) > Math.abs(diff.getDy());
    }

    @Override
    public IShape2D getFillShape() {
        return new Rectangle(this.getPoint("p1"), this.getPoint("p2"));
    }

    @Override
    public IShape2D getShape() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        double angle1 = this.getNumber("angle1");
        double angle2 = this.getNumber("angle2");
        boolean horizontal = this.isHorizontal();
        Rectangle rect = new Rectangle(p1, p2);
        // r is half the short side and sets the sideways offset, while h is the long side along
        // which the samples advance.
        double r = horizontal ? rect.getHeight() / 2 : rect.getWidth() / 2;
        double h = horizontal ? rect.getWidth() : rect.getHeight();
        int n = this.getInteger("n");
        CompoundShape shape = new CompoundShape();
        shape.add(rect);
        // Each line is sampled at steps+1 = 11 positions, f = 0, 0.1, …, 1.
        int steps = 10;
        for (int i = 0; i < n; i++) {
            // Lines are spaced 2π/n apart in phase, and the same shift applies to both end angles,
            // so every line twists by the same amount.
            double a1 = angle1 + i * Math.PI * 2 / n;
            double a2 = angle2 + i * Math.PI * 2 / n;
            ArrayList<Point> points = new ArrayList<Point>();
            for (int k = 0; k <= steps; k++) {
                double f = (double) k / steps;
                double y = h * f;
                // Linear blend of the end angles. For example, angle1=0 and angle2=π give a=π/2 at
                // f=0.5, where c = 0, the middle of the rod.
                double a = a1 * (1 - f) + a2 * f;
                double s = Math.sin(a);
                // Samples on the far half (sin < 0) are dropped, so a line that turns behind the
                // rod loses those points.
                if (s < 0) {
                    continue;
                }
                double c = r * Math.cos(a);
                if (horizontal) {
                    points.add(rect.getLeftPoint().plus(y, c));
                } else {
                    points.add(rect.getTopPoint().plus(c, y));
                }
            }
            // A polyline is added only when more than two samples remain, so lines that are mostly
            // hidden are left out.
            if (points.size() > 2) {
                shape.add(new PolyLine(points.toArray(new Point[points.size()])));
            }
        }
        return shape;
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon(ClassUtils.getShortClassName(this.getClass()) + ".png", getClass());
    }
}
