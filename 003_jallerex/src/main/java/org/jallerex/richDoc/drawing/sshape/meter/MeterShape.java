/*
 * Draws a gauge inside the rectangle spanned by p1 and p2: a window band between radii r1 and r2
 * around a center set i units above the rectangle's bottom point, filled with two window colors,
 * plus a needle line across that band. The needle's angle is derived from value within [min, max].
 * The handle hints use the same center computation, so they stay attached to the drawn gauge.
 */
package org.jallerex.richDoc.drawing.sshape.meter;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.AngularManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.LinearManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.ManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.ConnectorShape;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.ResourceManager;

public class MeterShape extends SmartShape {

	public MeterShape(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	public MeterShape() {
	}

	@Override
	public IShape2D getShape() {
		// Hit testing and the outline use only the normalized bounds, not the gauge drawing.
		return getBounds();
	}

	@Override
	public ColoredShape[] getColoredShapes() {
		Rectangle r = getBounds();

		double i = getNumber("i"); // indicator lentos plotis
		double r1 = getNumber("r1"); // vidine r
		double r2 = getNumber("r2"); // isorine r
		double angle = Math.toRadians(getNumber("angle")); // indicator lankos plotis
		DoubleRange range = new DoubleRange(getNumber("min"), getNumber("max"));

		// center of the indicator
		Point c = getIndicatorCenter(r, i);

		// indicator angles for value
		double zeroAngle = Math.toRadians(getNumber("zeroAngle")); // atstumas tarp angle ir indicatoriaus krastines
		double value = getNumber("value");
		// The needle span is centered on -π/2 and narrowed by zeroAngle at each end, and value's
		// relative position in the range picks a point within it. Example: angle 90°, zeroAngle 5°
		// and a halfway value give -90° - 45° + 5° + 0.5·80° = -90°, the middle of the span.
		double valueAngle = -Math.PI / 2 - angle / 2 + zeroAngle + range.relativize(value) * (angle - 2 * zeroAngle);

		// window
		ConnectorShape w = new ConnectorShape(new CompoundConnector(new IConnectorShape[] {
				new Arc(c, r1, Math.PI / 2 + angle / 2, -angle), new Arc(c, r2, Math.PI / 2 - angle / 2, angle) }),
				true);

		// The needle runs from radius r1 to radius r2 along the unit direction for valueAngle,
		// shifted by the center.
		Line l = new Line(new Point(valueAngle).scale(r1).plus(c), new Point(valueAngle).scale(r2).plus(c));
		return new ColoredShape[] { new ColoredShape(w, getColor("windowColor"), getColor("windowColor2")),
				new ColoredShape(l) };
	}

	private Rectangle getBounds() {
		return new Rectangle(getPoint("p1"), getPoint("p2")).normalize();
	}

	private Point getIndicatorCenter(Rectangle r, double i) {
		// The center lies i units above the bottom point, so a negative i places it below the
		// bounds.
		return r.getBottomPoint().minus(0.0, i);
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(ClassUtils.getShortClassName(getClass()) + ".png", getClass());
	}

	@Override
	public ManipulationPointHint[] getMPHints() {
		ArrayList<ManipulationPointHint> list = new ArrayList<ManipulationPointHint>();
		Rectangle r = getBounds();
		double i = getNumber("i"); // indicator lentos plotis
		Point c = getIndicatorCenter(r, i);
		double angle = Math.toRadians(getNumber("angle")); // indicator lankos plotis
		// The r1 and r2 handles both start at the center and slide along (0,-1) turned by
		// -angle/2, so they move on the same ray.
		list.add(new LinearManipulationPointHint(this, "r1", c, new Vector(0, -1).rotate(-angle / 2)));
		list.add(new LinearManipulationPointHint(this, "r2", c, new Vector(0, -1).rotate(-angle / 2)));
		// The i handle slides vertically from the bottom point and is limited to the range
		// -10..10.
		list.add(new LinearManipulationPointHint(this, "i", r.getBottomPoint(), new Vector(0, -1))
				.setRange(new DoubleRange(-10, 10)));
		// The angle handle turns around the center at radius r1, starting from -π/2.
		list.add(new AngularManipulationPointHint(this, "angle", c, getNumber("r1"), -Math.PI / 2, 0.5));
		return list.toArray(new ManipulationPointHint[list.size()]);
	}
}
