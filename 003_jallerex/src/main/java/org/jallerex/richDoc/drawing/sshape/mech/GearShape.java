/*
 * Builds a closed gear outline with n teeth, centred on point c. The outline lies between root
 * radius r−delta/2 and tip radius r+delta/2. Each tooth is four arcs: a rising flank from root to
 * tip through the radius r, a top arc, a falling flank, and a root arc reaching the next tooth.
 * Only line style properties and foreColor are reported as relevant.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;

public class GearShape extends SmartShape {
    public GearShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);

    }

    public GearShape() {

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
        // n is kept as a double, so 2·n and the angle divisions below are computed in floating
        // point.
        double n = this.getInteger("n");
        // corr shifts the flank ends by an angle in radians. For example, r=50, delta=10 and n=12
        // give corr = sin(15°)·10/50·0.2 ≈ 0.0104, a1 ≈ 0.0257+0.0104 ≈ 0.036 and a2 ≈ 0.0063.
        double corr = Math.sin(Math.PI * 2 / (2 * n)) * delta / r * 0.2;
        double a1 = delta * 0.045 * Math.PI / r1 + corr;
        double a2 = delta * 0.010 * Math.PI / r;
        // The delta·0.0 term is zero, so a3 is just −corr, which moves the flank's root end
        // slightly outward in angle.
        double a3 = delta * 0.0 * Math.PI / r2 - corr;
        // na is half a tooth pitch, π/n. Because i steps by 2, tooth i/2 covers the angles i·na to
        // (i+2)·na: for n=12, each tooth spans 30°, with 15° of tip and 15° of root.
        double na = Math.PI * 2 / (2 * n);
        CompoundConnector c = new CompoundConnector(new IConnectorShape[0]);
        for (int i = 0; i < 2 * n; i += 2) {
            c.add(new Arc(new Point(i * na + a3).scale(r2), new Point(i * na + a2).scale(r),
                    new Point(i * na + a1).scale(r1)));
            c.add(new Arc(new Point(i * na + a1).scale(r1), new Point((i + 0.5) * na).scale(r1),
                    new Point((i + 1) * na - a1).scale(r1)));
            c.add(new Arc(new Point((i + 1) * na - a1).scale(r1), new Point((i + 1) * na - a2).scale(r),
                    new Point((i + 1) * na - a3).scale(r2)));
            c.add(new Arc(new Point((i + 1) * na - a3).scale(r2), new Point((i + 1.5) * na).scale(r2),
                    new Point((i + 2) * na + a3).scale(r2)));
        }
        // The outline is built around the origin and moved to c only at the end.
        return c.move(this.getPoint("c"));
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
