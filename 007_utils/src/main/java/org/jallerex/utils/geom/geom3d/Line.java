/*
 * Models a 3D segment between two mutable endpoints. Deltas, length and interpolated points are
 * recomputed from the current endpoints on every call, so the setters take effect immediately.
 */
package org.jallerex.utils.geom.geom3d;

public class Line {
    private Point p1;
    private Point p2;

    public Line(Point p1, Point p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Point getP1()
    {
        return p1;
    }

    public void setP1(Point p1)
    {
        this.p1 = p1;
    }

    public Point getP2()
    {
        return p2;
    }

    public void setP2(Point p2)
    {
        this.p2 = p2;
    }

    public double dx()
    {
        return p2.getX() - p1.getX();
    }

    public double dy()
    {
        return p2.getY() - p1.getY();
    }

    public double dz()
    {
        return p2.getZ() - p1.getZ();
    }

    public double length() {
        final double dx = dx();
        final double dy = dy();
        final double dz = dz();
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /**
     * Linear interpolation from p1: 0 gives p1 and 1 gives p2, and for (0,0,0) to (2,4,6) a
     * position of 0.5 gives (1,2,3). Values outside 0..1 extend beyond the endpoints.
     */
    public Point getPoint(double position)
    {
        return new Point(p1.getX() + dx() * position,
            p1.getY() + dy() * position,
            p1.getZ() + dz() * position);
    }

    @Override
    public String toString() {
        return "[" + p1 + "; " + p2 + "]";
    }

    public double scalarProd(Line line) {
        // Returns the cosine of the angle between the two directions; a zero-length line gives
        // NaN.
        return (dx() * line.dx() + dy() * line.dy() + dz() * line.dz()) / (length() * line.length());
    }
}
