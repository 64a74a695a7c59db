package org.jallerex.utils.geom.geom2d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Crossings of a line with the edges of a polyline, which the curves' hull tests rest on.
 */
public class PolyLineTest {
	@Test
	public void onlyAClosedPolyLineHasAnEdgeBackToItsStart() {
		// The vertical line x = 5 crosses the chord from (10,0) back to (0,0) and no other edge.
		Line line = new Line(new Point(5, -5), new Point(5, 5));
		assertEquals(0, new PolyLine(false, 0, 0, 0, 10, 10, 10, 10, 0).lineIntersection(line).length);
		assertEquals(1, new PolyLine(true, 0, 0, 0, 10, 10, 10, 10, 0).lineIntersection(line).length);
	}
}
