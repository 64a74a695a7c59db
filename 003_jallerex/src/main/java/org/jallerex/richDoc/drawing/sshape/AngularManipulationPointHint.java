package org.jallerex.richDoc.drawing.sshape;

import org.jallerex.utils.geom.geom2d.Point;

/**
 * A handle on the circle of the given radius around center. The parameter is an angle in degrees;
 * the handle stands at zeroAngle plus factor times that angle.
 */
public class AngularManipulationPointHint extends ManipulationPointHint {
	private Point center;
	private double radius;
	private double zeroAngle;
	private double factor;

	public AngularManipulationPointHint(SmartShape shape, String name, Point center, double radius, double zeroAngle, double factor) {
		super(shape, name);
		this.center = center;
		this.radius = radius;
		this.zeroAngle = zeroAngle;
		this.factor = factor;
	}

	@Override
	public Point getLocation() {
		return new Point(zeroAngle + factor * Math.toRadians(shape.getNumber(getName()))).scale(radius).plus(center);
	}

	@Override
	protected double computeValue(Point location) {
		// The turn from zeroAngle, taken between -180 and 180 degrees.
		double angle = location.diff(center).angle() - zeroAngle;
		angle = Math.atan2(Math.sin(angle), Math.cos(angle));
		return Math.toDegrees(angle / factor);
	}
}
