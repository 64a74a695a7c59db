package org.jallerex.utils.geom.geom2d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bounds and distances that drawings take from curves rest on the quadratic and cubic
 * solvers; each is compared with a dense sampling of the curve.
 */
public class CurveSolverTest {
	private static final int SAMPLES = 20000;

	@Test
	public void bezierBoundsReachTheCurvesExtremes() {
		// y has its extreme where the derivative is linear, x where it is quadratic
		Bezier bezier = new Bezier(new Point(0, 0), new Point(-10, 10), new Point(20, 10), new Point(10, 0));
		double left = 0, right = 0, bottom = 0;
		for (int i = 0; i <= SAMPLES; i++) {
			Point p = bezier.getPoint(i / (double) SAMPLES);
			left = Math.min(left, p.getX());
			right = Math.max(right, p.getX());
			bottom = Math.max(bottom, p.getY());
		}
		Rectangle bounds = bezier.getBoundingRect(false);
		assertEquals(left, bounds.getLeft(), 1e-6);
		assertEquals(right, bounds.getRight(), 1e-6);
		assertEquals(0, bounds.getTop(), 1e-9);
		assertEquals(bottom, bounds.getBottom(), 1e-6);
	}

	@Test
	public void quadDistanceFindsTheNearestFootPoint() {
		Quad quad = new Quad(new Point(0, 0), new Point(5, 10), new Point(10, 0));
		// above the vertex the cubic has three real roots, below it one
		for (Point q : new Point[] { new Point(5, 10), new Point(5, -3), new Point(12, 4) }) {
			double nearest = Double.MAX_VALUE;
			for (int i = 0; i <= SAMPLES; i++)
				nearest = Math.min(nearest, q.distance(quad.getPoint(i / (double) SAMPLES)));
			assertEquals(q.toString(), nearest, quad.distance(q), 1e-6);
		}
	}
}
