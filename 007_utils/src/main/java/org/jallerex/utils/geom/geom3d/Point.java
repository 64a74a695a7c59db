package org.jallerex.utils.geom.geom3d;

/**
 * Immutable point in space; every operation returns a new one.
 */
public class Point
{
    private double x;

    private double y;

    private double z;

    public static final Point ZERO = new Point(0, 0, 0);

    /**
     * Marks a missing point, such as a line that misses a sphere; compare by identity.
     */
    public static final Point INVALID = new Point(Double.NaN, Double.NaN, Double.NaN);

    public Point(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public Point scale(double scale)
    {
        return new Point(x * scale, y * scale, z * scale);
    }

    public Point plus(Point p)
    {
        return new Point(x + p.x, y + p.y, z + p.z);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
