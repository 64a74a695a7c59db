/*
 * Fits a point sequence with two cubic curves joined at the middle point, using tangents from
 * neighbouring point differences scaled by 5; the shared middle tangent keeps the join smooth.
 * Needs three or more points.
 */
package org.jallerex.utils.geom.geom2d;

public class BezierApproximation {
	private Point[] points;

	public BezierApproximation(Point[] points) {
		this.points = points;
	}

	public IConnectorShape run() {
		double sc = 5;
		int m = points.length / 2;
		Vector vStart = points[1].diff(points[0]).scale(sc);
		Vector vMid = points[m].diff(points[m - 1]).plus(
				points[m + 1].diff(points[m])).scale(sc / 2);
		Vector vEnd = points[points.length - 1].diff(points[points.length - 2])
				.scale(sc);
		Bezier b1 = new Bezier(points[0], vStart, vMid, points[m]);
		Bezier b2 = new Bezier(points[m], vMid, vEnd,
				points[points.length - 1]);
		CompoundConnector c = new CompoundConnector(b1, b2);
		return c;
	}
}
