/*
 * Draws the side view of a disk as the rectangle p1–p2 crossed by up to n lines. The lines sit
 * where evenly spaced marks on a circle, turned by "angle", project onto the long side. The long
 * side is chosen by isHorizontal. The fill is the bare rectangle.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;

public class DiskSideViewShape extends SmartShape {
    public DiskSideViewShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);
    }

    public DiskSideViewShape() {
    }

    @Override
    public SmartShapeView createView(ICompoundViewElement parent, IStyles styles) {
        return new SmartShapeView(this, parent, styles);
    }

    /**
     * The shape is horizontal only when the x extent is strictly larger than the y extent, so a
     * square counts as vertical.
     */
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
        double angle = this.getNumber("angle");
        boolean horizontal = this.isHorizontal();
        // r is half the long side, and the line offsets c = r·cos(a) fall within ±r of the
        // rectangle's centre.
        double r = (horizontal ? Math.abs(p1.diff(p2).getDx()) : Math.abs(p1.diff(p2).getDy())) / 2.0;
        int n = this.getInteger("n");
        CompoundShape shape = new CompoundShape();
        Rectangle rect = new Rectangle(p1, p2);
        shape.add(rect);
        for (int i = 0; i < n; i++) {
            // The marks are 2π/n apart, starting at "angle", and only those with sin(a) ≥ 0, the
            // near half, are drawn. With n = 0 the loop does not run and only the rectangle is
            // returned.
            double a = angle + i * Math.PI * 2 / n;
            double s = Math.sin(a);
            if (s < 0) {
                continue;
            }
            double c = r * Math.cos(a);
            // Offsets within 0.01 of either edge are skipped so they do not redraw the rectangle's
            // border. For example, with n=4 and angle=0, a=0 and a=π land on the edges and a=3π/2
            // has sin < 0, so only the centre line at a=π/2 is drawn.
            if (c < -r + 0.01) {
                continue;
            }
            if (c > r - 0.01) {
                continue;
            }
            if (horizontal) {
                shape.add(new Line(c + rect.getCenterX(), rect.getTop(), c + rect.getCenterX(), rect.getBottom()));
            } else {
                shape.add(new Line(rect.getLeft(), c + rect.getCenterY(), rect.getRight(), c + rect.getCenterY()));
            }
        }
        return shape;
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon(ClassUtils.getShortClassName(this.getClass()) + ".png", getClass());
    }
}
