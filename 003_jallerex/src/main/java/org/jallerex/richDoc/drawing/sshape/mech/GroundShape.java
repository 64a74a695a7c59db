/*
 * Draws a ground symbol: the base line p1→p2 with count+1 evenly spaced slanted hatch strokes of
 * depth "width". The strokes are built in a local frame along +x and then moved to p1 and turned
 * by the line's angle. getFillShape covers the hatched band, and getGradientPoints spans it across
 * p1.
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
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;

public class GroundShape extends SmartShape {
    public GroundShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);
    }

    public GroundShape() {

    }

    @Override
    public SmartShapeView createView(ICompoundViewElement parent, IStyles styles) {
        return new SmartShapeView(this, parent, styles);
    }

    @Override
    public IShape2D getShape() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        Line line = new Line(p1, p2);
        double len = line.length();
        // count is at least 2, so even a short line gets three strokes. For example, len=100 and
        // maxDist=30 give ceil(3.33)=4, so five strokes at x = 0, 25, 50, 75 and 100.
        int count = Math.max(2, MathUtils.ceil(len / this.getNumber("maxDist")));
        double angle = line.angle();
        CompoundShape shape = new CompoundShape();
        shape.add(new Line(Point.ZERO, new Point(len, 0.0)));
        // "angle" is stored in degrees, and the stroke leans that far from the perpendicular.
        double pointAngle = Math.toRadians(this.getNumber("angle"));
        double width = this.getNumber("width");
        for (int i = 0; i <= count; i++) {
            Point p = new Point(i * len / count, 0.0);
            // The stroke length is width/cos(angle), so its reach measured across the base line is
            // always width. For example, angle=45° and width=10 give a stroke about 14.1 long.
            shape.add(new Line(p, p.plus(
                    new Point(0.0).scale(width / Math.cos(pointAngle)).rotate(Math.PI / 2 + pointAngle))));
        }
        return shape.move(p1).rotate(p1, angle);
    }

    @Override
    public IShape2D getFillShape() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        Line line = new Line(p1, p2);
        double width = this.getNumber("width");
        // The fill band starts width before p1 along the axis, is len+width long and width deep,
        // and covers the slant of the first stroke. Here the rotation about the origin comes
        // before the move, the reverse of getShape, but both end up anchored at p1.
        return new Rectangle(new Point(-width, 0.0), new Size(line.length() + width, width)).rotate(Point.ZERO,
                line.angle()).move(p1);
    }

    @Override
    public Point[] getGradientPoints() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        double d = this.getNumber("width");
        Line line = new Line(p1, p2);
        double R = Math.PI / 2;
        // The two points lie width away from p1 on either side of the line's direction.
        return new Point[] { p1.plus(line.getVector().normalize().rotate(R).scale(d)),
                p1.plus(line.getVector().normalize().rotate(-R).scale(d)) };
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon("GroundShape.png", getClass());
    }

}
