/*
 * Builds an arm outline between the stored points p1 and p2: two straight edges joined by half
 * circles of radius d at each end. It also supplies a drag hint that changes d, and two gradient
 * end points. The outline is built in a local frame, with p1 at the origin and the axis along +x,
 * and is then moved to p1 and turned by the angle of p1→p2.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.LinearManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.ManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.ResourceManager;

public class ArmShape extends SmartShape {
    public ArmShape(String tagName, String clazz, String id, String userId) {
        super(tagName, clazz, id, userId);
    }

    public ArmShape() {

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
        // d is held at 0.1 or more, so both end arcs keep a real radius. For example, a stored d
        // of 0 or -5 becomes 0.1.
        double d = Math.max(0.1, this.getNumber("d"));
        // The four pieces form a closed loop, each starting where the previous one ends: the left
        // half circle from (0,d) through (-d,0) to (0,-d), the lower edge to (len,-d), the right
        // half circle through (len+d,0) to (len,d), and the upper edge back to (0,d).
        CompoundConnector c = new CompoundConnector(
                new IConnectorShape[] { new Arc(new Point(0.0, d), new Point(-d, 0.0), new Point(0.0, -d)),
                        new Line(new Point(0.0, -d), new Point(len, -d)),
                        new Arc(new Point(len, -d), new Point(len + d, 0.0), new Point(len, d)),
                        new Line(new Point(len, d), new Point(0.0, d)) });
        // The move comes before the rotation about p1, so the local origin is already at p1 when
        // it is turned and stays there.
        return c.move(p1).rotate(p1, line.angle());
    }

    @Override
    public ManipulationPointHint[] getMPHints() {
        ArrayList<ManipulationPointHint> list = new ArrayList<ManipulationPointHint>();
        // The hint edits "d" from p1 along the p1→p2 vector turned by 90°, that is, across the
        // arm's axis.
        list.add(new LinearManipulationPointHint(this, "d", this.getValue("p1", Point.ZERO),
                new Line(this.getValue("p1", Point.ZERO), this.getValue("p2", Point.ZERO)).getVector()
                        .rotate(Math.PI / 2)));
        return list.toArray(new ManipulationPointHint[list.size()]);

    }

    @Override
    public Point[] getGradientPoints() {
        Point p1 = this.getPoint("p1");
        Point p2 = this.getPoint("p2");
        double d = this.getNumber("d");
        Line line = new Line(p1, p2);
        double R = Math.PI / 2;
        // The two points lie d away from p1 on either side of the axis and use the stored d
        // without the 0.1 floor. For example, p1=(0,0), p2=(10,0) and d=3 give (0,±3).
        return new Point[] { p1.plus(line.getVector().normalize().rotate(R).scale(d)),
                p1.plus(line.getVector().normalize().rotate(-R).scale(d)) };
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon("ArmShape.png", getClass());
    }

}
