/*
 * Static 2D helpers: a convex hull of a point array, and scaling a shape about a chosen reference
 * point.
 */
package org.jallerex.utils.geom.geom2d;

import java.util.Arrays;
import java.util.Stack;

public class     Utils2D
{
    /**
     * Graham scan: sorts the points by angle around the lowest one and drops
     * every point that makes a clockwise turn.
     */
    public static Point[] convexHull(final Point[] pts)
    {
        final Stack<Point> v = new Stack<Point>();
        // Sorting works on a copy, so the caller's array keeps its order. The input needs at least
        // two points, since points[1] is pushed without a check.
        final Point[] points = pts.clone();
        Arrays.sort(points, new Point.CartesianComparator());
        Arrays.sort(points, 1, points.length, new Point.AngleComparator(points[0]));
        v.push(points[0]);
        v.push(points[1]);
        for (int i = 2; i < points.length; i++) {
            Point p3 = points[i];
            do
            {
                if (v.size() < 2) {
                    v.push(p3);
                    break;
                }

                Point p1 = v.get(v.size()-2);
                Point p2 = v.peek();
                final double dx1 = p2.getX() - p1.getX();
                final double dy1 = p2.getY() - p1.getY();
                final double dx2 = p3.getX() - p2.getX();
                final double dy2 = p3.getY() - p2.getY();
                // Cross product of the edges p1→p2 and p2→p3. For (0,0), (1,0), (1,1) it is 1, so
                // p3 is kept; for (0,0), (1,0), (1,-1) it is -1, so p2 is popped. Collinear points
                // give 0 and are kept.
                final double dir = dx1 * dy2 - dx2 * dy1;
                if (dir < 0) {
                    v.pop();
                }
                else {
                    v.push(p3);
                    break;
                }
            }
            while (true);
        }
        return v.toArray(new Point[v.size()]);
    }

    public static IShape2D scale(IShape2D object, double scale, Point pointReferenceAround)
    {
        // Moves by the negated reference point, scales, then moves back, so the scaling is centred
        // on that point.
        return object.move(pointReferenceAround.neg()).scale(scale).move(pointReferenceAround);
    }
}
