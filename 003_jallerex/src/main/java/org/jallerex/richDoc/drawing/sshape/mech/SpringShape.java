/*
 * Builds the outline of a mechanical spring between points p1 and p2 as one connector: a straight
 * lead of length pl, a coil of n arcs with half-height d, and a second lead. The parts are laid
 * out along the x axis from the origin, then moved to p1 and rotated to the angle of p1→p2. Two
 * handles let the user drag d across the axis and pl along it. The shape responds to line-style
 * properties and to foreColor.
 */
package org.jallerex.richDoc.drawing.sshape.mech;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.sshape.LinearManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.ManipulationPointHint;
import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.drawing.sshape.SmartShapeView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ResourceManager;

public class SpringShape extends SmartShape {

	public SpringShape(final String tagName, final String clazz, final String id, final String userId) {
		super(tagName, clazz, id, userId);
	}

	public SpringShape() {
	}

	@Override
	public SmartShapeView createView(final ICompoundViewElement parent, final IStyles styles) {
		return new SmartShapeView(this, parent, styles);
	}

	@Override
	public IShape2D getShape() {
		Point p1 = getPoint("p1");
		Point p2 = getPoint("p2");
		Line line = new Line(p1, p2);

		// layout parameters
		double d = Math.max(0.1, getNumber("d")); // height
		double len = line.length();
		double pl = Math.max(0.1, getNumber("pl")); // plain length
		double angle = line.angle();

		// Leads and coil are built in local coordinates where the spring runs from (0,0) to
		// (len,0); the final move and rotate about p1 put it on the real line.
		CompoundConnector c = new CompoundConnector(new IConnectorShape[] { new Line(Point.ZERO, new Point(pl, 0.0)) });
		roundStraightSpring(c, len, pl, d, getInteger("n"));
		c.add(new Line(new Point(len - pl, 0.0), new Point(len, 0.0)));
		return c.move(p1).rotate(p1, angle);
	}

	private void createStraightSpring(CompoundConnector c, double len, double pl, double d, int n) {
		double innerLen = len - 2 * pl;
		// Zigzag variant: n vertices spaced o = innerLen / n apart, starting half a step in and
		// alternating y between -d and d, joined by straight lines and closed to (len - pl, 0). If
		// the leads use up the length, only the leads remain.
		if (innerLen <= 0.0) {
			return;
		}
		double o = innerLen / n;
		double x = pl + o / 2;
		Point prev = new Point(pl, 0.0);
		for (int i = 0; i < n; i++) {
			Point p = new Point(x, (i % 2 == 0) ? -d : d);
			c.add(new Line(prev, p));
			prev = p;
			x += o;
		}
		c.add(new Line(prev, new Point(len - pl, 0.0)));
	}

	private void roundStraightSpring(CompoundConnector c, double len, double pl, double d, int n) {
		double innerLen = len - 2 * pl;
		// When the two leads cover the whole length there is no room for a coil, so only the leads
		// are drawn.
		if (innerLen <= 0.0) {
			return;
		}
		// Example: innerLen 100 and n 5 give turns 3, tlm 1, ascent min(33, 30) = 30, th = 100 -
		// 2·30 = 40 and tl = 10.
		int turns = (n + 1) / 2; // number of turns
		double tlm = 0.01 * innerLen; // straight part
		double ascent = Math.min((innerLen - tlm) / turns, 0.3 * innerLen);

		double th = innerLen - (turns - 1) * ascent; // one side of the eggs
		double tl = th - ascent; // second side of the eggs

		// Even steps add a big arc spanning x..x+th; odd steps add a small arc of width tl that
		// ends at the same x+th, then advance x by ascent. With the numbers above, the big arcs
		// cover pl..pl+40, pl+30..pl+70 and pl+60..pl+100, so for odd n the last arc ends exactly
		// at len - pl.
		double x = pl;
		for (int i = 0; i < n; i++) {
			if (i % 2 == 0) {
				// Each arc is created at the origin and scaled vertically by d over its radius, so
				// its height becomes d whatever its width. It is moved only afterwards, so the
				// scaling cannot shift its center.
				c.add(new Arc(Point.ZERO, th / 2, Math.PI, -Math.PI).scale(new Size(1.0, d / (th / 2)))
						.move(new Point(x + th / 2, 0.0)));
			} else {
				c.add(new Arc(Point.ZERO, tl / 2, 0.0, -Math.PI).scale(new Size(1.0, d / (tl / 2)))
						.move(new Point(x + th - tl / 2, 0.0)));
				x += ascent;
			}
		}
		c.add(new Line(c.getPoint(1), new Point(len - pl, 0.0)));
	}

	@Override
	public ManipulationPointHint[] getMPHints() {
		ArrayList<ManipulationPointHint> list = new ArrayList<ManipulationPointHint>();
		// The d handle sits at p1 and moves perpendicular to p1→p2, while the pl handle moves
		// along it; missing points fall back to Point.ZERO here, unlike in getShape.
		list.add(new LinearManipulationPointHint(this, "d", getValue("p1", Point.ZERO), new Line(
				getValue("p1", Point.ZERO), getValue("p2", Point.ZERO)).getVector().rotate(Math.PI / 2)));
		list.add(new LinearManipulationPointHint(this, "pl", getValue("p1", Point.ZERO), new Line(
				getValue("p1", Point.ZERO), getValue("p2", Point.ZERO)).getVector()));
		return list.toArray(new ManipulationPointHint[list.size()]);
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("SpringShape.png", getClass());
	}

	@Override
	public boolean relevantProperty(final String propertyName) {
		// Any property known to the "line" style template counts, plus foreColor.
		return StyleTemplate.getInstance().hasProperty(propertyName, "line")
				|| ArrayUtils.contains(propertyName, new String[] { "foreColor" });
	}
}
