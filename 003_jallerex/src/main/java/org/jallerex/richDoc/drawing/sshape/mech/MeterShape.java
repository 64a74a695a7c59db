/*
 * Draws a ruler along p1–p2: a base line with rough and fine ticks, plus number labels. Ticks and
 * labels fall on whole multiples of their step in absolute coordinates, not at distances counted
 * from p1. Ticks and labels appear only when the segment is exactly horizontal or vertical, since
 * getRange gives null otherwise. Ticks are built in a local frame along +x, then moved and turned
 * like the base line. Labels are placed directly in absolute coordinates.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;

public class MeterShape extends SmartShape {
    public MeterShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);

    }

    public MeterShape() {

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
        double angle = line.angle();
        CompoundShape shape = new CompoundShape();
        shape.add(new Line(Point.ZERO, new Point(len, 0.0)));
        // A null range (a slanted segment) or one of zero width (p1 equals p2) leaves only the
        // base line.
        DoubleRange range = getRange();
        if ((range != null) && (range.getWidth() > 0.0)) {
            // The set is shared by both passes. Rough ticks are drawn first, so a fine tick at
            // exactly the same local x, compared as a double, is skipped rather than drawn over
            // it.
            HashSet<Double> set = new HashSet<Double>();
            drawScale(shape, set, this.getNumber("roughWidth"), this.getNumber("roughStep"), range);
            drawScale(shape, set, this.getNumber("fineWidth"), this.getNumber("fineStep"), range);
        }
        // The move and rotation apply to the base line and to all ticks together, so every tick
        // turns with the ruler.
        return shape.move(p1).rotate(p1, angle);
    }

    public boolean isHorizontal() {
        // This compares exactly, so any difference in y, however small, counts as not horizontal.
        return this.getPoint("p1").getY() == this.getPoint("p2").getY();

    }

    /**
     * The x test comes first, so a vertical segment gives its y range and a horizontal one its x
     * range. When both x and y match, the result is a zero-width y range.
     */
    private DoubleRange getRange() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        DoubleRange range = null;
        if (p1.getX() == p2.getX()) {
            range = new DoubleRange(Math.min(p1.getY(), p2.getY()), Math.max(p1.getY(), p2.getY()));
        } else if (p1.getY() == p2.getY()) {
            range = new DoubleRange(Math.min(p1.getX(), p2.getX()), Math.max(p1.getX(), p2.getX()));
        }
        return range;
    }

    private void drawScale(CompoundShape shape, HashSet<Double> set, double width, double density, DoubleRange range) {
        // A step of zero or less draws nothing, which also keeps getIRange from dividing by zero.
        if (density <= 0) {
            return;
        }
        IntRange irange = getIRange(density, range);
        for (int i = irange.getFrom(); i < irange.getTo(); i++) {
            // Ticks fall on absolute multiples of density, placed by their distance from p1.
            // Example: range 15..47 with step 10 gives i = 2..4, t = 20, 30, 40 and x = 5, 15, 25.
            double x = Math.abs(i * density - (isHorizontal() ? this.getPoint("p1").getX() : this.getPoint("p1").getY()));
            if (set.contains(x)) {
                continue;
            }
            Point p = new Point(x, 0.0);
            // Each tick rises from the base line at right angles in the local frame, with length
            // equal to the pass's width.
            shape.add(new Line(p, p.plus(new Point(Math.PI / 2).scale(width))));
            set.add(x);
        }
    }

    /**
     * from and to are the first and last whole multiples of density inside the range, and the
     * exclusive end to+1 makes the loops include the last one. For example, range 0..100 with step
     * 25 gives 0..4, so IntRange(0,5), and ticks at 0, 25, 50, 75 and 100.
     */
    private IntRange getIRange(double density, DoubleRange range) {
        int from = MathUtils.ceil(range.getFrom() / density);
        int to = MathUtils.floor(range.getTo() / density);
        IntRange irange = new IntRange(from, to + 1);
        return irange;
    }

    @Override
    public TextBox[] getTexts() {
        ArrayList<TextBox> list = new ArrayList<TextBox>();
        DoubleRange range = getRange();
        boolean h = isHorizontal();
        double w = this.getNumber("roughWidth");
        double scale = this.getNumber("scale");
        if ((range != null) && (range.getWidth() > 0.0)) {
            // Labels use their own step, textStep, which can differ from the tick steps, over the
            // same absolute range.
            double density = this.getNumber("textStep");
            IntRange irange = getIRange(density, range);
            for (int i = irange.getFrom(); i < irange.getTo(); i++) {
                double t = i * density;
                Point p;
                Anchor a;
                if (h) {
                    // Labels sit roughWidth away from the line, below it and anchored at the top
                    // when horizontal, or to its left and anchored at the right when vertical.
                    // Only the coordinate along the line changes.
                    p = new Point(t, this.getPoint("p1").getY() + w);
                    a = Anchor.top;
                } else {
                    p = new Point(this.getPoint("p1").getX() - w, t);
                    a = Anchor.right;
                }
                String text;
                if (h) {
                    // The shown value is the position t times "scale", passed through the
                    // inherited log-to-user transform for the matching axis.
                    text = Format.toString(logToUserTransformX(t * scale));
                } else {
                    text = Format.toString(logToUserTransformY(t * scale));
                }
                list.add(new TextBox(p, text, a));
            }
        }
        return list.toArray(new TextBox[list.size()]);
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon(ClassUtils.getShortClassName(this.getClass()) + ".png", getClass());
    }
}
