/*
 * Builds a planet gear outline, with the same n-tooth profile as GearShape, plus an inner circle
 * of radius ro. Both are combined into one compound shape centred on point c. When delta is zero,
 * the toothed outline becomes a plain circle of radius r. Only line style properties and foreColor
 * are reported as relevant.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;

public class PlanetGearShape extends SmartShape {
    public PlanetGearShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);

    }

    public PlanetGearShape() {

    }

    @Override
    public SmartShapeView createView(ICompoundViewElement parent, IStyles styles) {
        return new SmartShapeView(this, parent, styles);
    }

    @Override
    public IShape2D getShape() {
        double r = this.getNumber("r");
        double delta = this.getNumber("delta");
        double r1 = r + delta / 2;
        double r2 = r - delta / 2;
        double n = this.getInteger("n");
        double corr = Math.sin(Math.PI * 2 / (2 * n)) * delta / r * 0.2;
        double a1 = delta * 0.045 * Math.PI / r1 + corr;
        double a2 = delta * 0.010 * Math.PI / r;
        double a3 = delta * 0.0 * Math.PI / r2 - corr;
        // na = π/n is half a tooth pitch, and each pass of the loop below draws one tooth over
        // 2·na.
        double na = Math.PI * 2 / (2 * n);
        IShape2D o;
        // With delta = 0, r1 and r2 both equal r and the teeth would have no height, so a single
        // circle of radius r is used instead.
        if (delta == 0) {
            o = new Circle(Point.ZERO, r);
        } else {
            CompoundConnector c = new CompoundConnector(new IConnectorShape[0]);
            for (int i = 0; i < 2 * n; i += 2) {
                // Each tooth is four arcs in order, and each arc starts where the last ended: root
                // to tip flank, tip arc at r1, tip to root flank, and root arc at r2 up to the
                // next tooth's start.
                c.add(new Arc(new Point(i * na + a3).scale(r2), new Point(i * na + a2).scale(r),
                        new Point(i * na + a1).scale(r1)));
                c.add(new Arc(new Point(i * na + a1).scale(r1), new Point((i + 0.5) * na).scale(r1),
                        new Point((i + 1) * na - a1).scale(r1)));
                c.add(new Arc(new Point((i + 1) * na - a1).scale(r1), new Point((i + 1) * na - a2).scale(r),
                        new Point((i + 1) * na - a3).scale(r2)));
                c.add(new Arc(new Point((i + 1) * na - a3).scale(r2), new Point((i + 1.5) * na).scale(r2),
                        new Point((i + 2) * na + a3).scale(r2)));
            }
            o = c;
        }
        CompoundShape cs = new CompoundShape(new IShape2D[] { o,
                new Circle(Point.ZERO, this.getNumber("ro")).toCannonicalView().scale(new Size(1.0, -1.0)) });
        // Both parts are built around the origin and moved together to c, so the inner circle
        // stays concentric with the teeth.
        return cs.move(this.getPoint("c"));
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon(ClassUtils.getShortClassName(this.getClass()) + ".png", getClass());
    }

    @Override
    public boolean relevantProperty(String propertyName) {
        // A property counts as relevant if the style template lists it under "line", or if it is
        // exactly "foreColor".
        return StyleTemplate.getInstance().hasProperty(propertyName, "line")
                || ArrayUtils.contains(propertyName, new String[] { "foreColor" });
    }
}
