package org.jallerex.richDoc.drawing.sshape;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Vector;

/**
 * A handle on the ray from origin along direction, as far out as the parameter's value.
 */
public class LinearManipulationPointHint extends ManipulationPointHint {
	private Point origin;
	private Vector direction;

	public LinearManipulationPointHint(SmartShape shape, String name, Point origin, Vector direction) {
		super(shape, name);
		this.origin = origin;
		this.direction = direction.normalize();
	}

	@Override
	public Point getLocation() {
		return origin.plus(direction.scale(shape.getNumber(getName())));
	}

	@Override
	protected double computeValue(Point location) {
		return location.diff(origin).sprod(direction);
	}
}
