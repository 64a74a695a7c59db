/*
 * Intersects a line with a sphere by solving |o + t·d|² = r² for t, where o is p1 relative to the
 * center and d is p2 − p1. The result is Point.INVALID when the discriminant is negative.
 */
package org.jallerex.utils.geom.geom3d;

public class Sphere
{
    private Point center;

    private double radius;

    public Sphere(Point center, double radius)
    {
        this.center = center;
        this.radius = radius;
    }

    public Point nearestIntersect(Line line)
    {
        double t = nearestIntersectImpl(line);
        if (t == Double.MAX_VALUE)
        {
            return Point.INVALID;
        }
        return line.getPoint(t);
    }

    private double nearestIntersectImpl(Line line)
    {
        // line start relative to the sphere center
        double ox = line.getP1().getX() - center.getX();
        double oy = line.getP1().getY() - center.getY();
        double oz = line.getP1().getZ() - center.getZ();
        double a = line.dx()*line.dx() + line.dy()*line.dy() + line.dz()*line.dz();
        double b = 2 * (ox * line.dx() + oy * line.dy() + oz * line.dz());
        double c = ox * ox + oy * oy + oz * oz - radius*radius;
        double d = b * b - 4 * a * c;
        if (d < 0)
        {
            return Double.MAX_VALUE;
        }
        // Returns the smaller root, which is negative when it lies before p1. For a center at the
        // origin, r 1, and a line from (-3,0,0) to (-2,0,0): a is 1, b is -6, c is 8 and d is 4,
        // so t is 2, giving the point (-1,0,0).
        return (- b - Math.sqrt(d)) / (2 * a);
    }
}
