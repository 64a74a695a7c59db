/*
 * Represents an immutable 2D displacement (dx, dy), and every operation returns a new Vector.
 * Rotation and setLength go through polar form, using angle(), length() and the unit-angle
 * constructor. writeXml emits x and y attributes, which parseVector reads back.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.geom.AffineTransform;

import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class     Vector
{
    private double dx;

    private double dy;

    public static final Vector ZERO = new Vector(0, 0);

    public Vector(double dx, double dy) {
        super();
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Create vector of length 1 with specified angle.
     *
     * @param angle angle
     */
    public Vector(double angle) {
        super();
        this.dx = Math.cos(angle);
        this.dy = Math.sin(angle);
    }

    /**
     * Reads only dd[0] and dd[1]; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public Vector(double[] dd)
    {
        this.dx = dd[0];
        this.dy = dd[1];
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public double length() {
        return Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Radians from the positive x axis, in the range -π to π, as Math.atan2 returns.
     */
    public double angle()
    {
        return Math.atan2(dy, dx);
    }

    public Vector scale(double scale) {
        return new Vector(dx * scale, dy * scale);
    }

    public Vector scale(Size scale) {
        return new Vector(dx * scale.getWidth(), dy * scale.getHeight());
    }

    public Vector scale(double scaleDx, double scaleDy) {
        return new Vector(dx * scaleDx, dy * scaleDy);
    }

    public Vector plus(Vector vector) {
        return new Vector(dx + vector.dx, dy + vector.dy);
    }

    public Vector minus(Vector v) {
        return new Vector(dx - v.dx, dy - v.dy);
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append('(')
            .append(dx)
            .append(", ")
            .append(dy)
            .append(')')
            .toString();
    }

    public Vector neg() {
        return this.scale(-1d);
    }

    public double sprod(Vector vector) {
        return dx*vector.dx + dy*vector.dy;
    }

    /**
     * Returns the cosine of the angle between the vectors, not the angle itself: (1, 0) with (0,
     * 1) gives 0. If either vector has zero length the result is 0/0, which is NaN.
     */
    public double angle(Vector vector) {
        return sprod(vector) / length() / vector.length();
    }

    public Point getPoint()
    {
        return new Point(dx, dy);
    }

    public Vector max(Vector size)
    {
        return new Vector(Math.max(dx, size.dx), Math.max(dy, size.dy));
    }

    public Vector min(Vector size)
    {
        return new Vector(Math.min(dx, size.dx), Math.min(dy, size.dy));
    }

    public Vector scale(Vector scale)
    {
        return new Vector(dx * scale.dx, dy * scale.dy);
    }

    public Vector rotate(double angle)
    {
        // Rebuilds the vector from polar form, as a unit vector at the summed angle scaled by the
        // old length. For example, (0, 2) rotated by π/2 gives about (-2, 0).
        return new Vector(angle() + angle).scale(length());
    }

    public Vector setLength(double length)
    {
        // For a zero vector, length / 0 is infinite, and multiplying it by the zero components
        // gives NaN.
        return scale(length / length());
    }

    public Vector normalize()
    {
        return setLength(1d);
    }

    public Vector transform(final AffineTransform matrix)
    {
        // Maps the origin and the vector's tip as points and subtracts them, so any translation in
        // the matrix cancels and only its linear part acts on the vector.
        Point p1 = Point.ZERO.transform(matrix);
        Point p2 = Point.ZERO.plus(this).transform(matrix);
        return p2.diff(p1);
    }

    public static Vector parseVector(final Attributes attributes)
    {
        // A missing x or y attribute reaches Double.parseDouble as null and throws.
        return new Vector(
            Double.parseDouble(attributes.getValue("x")),
            Double.parseDouble(attributes.getValue("y")));
    }

    public void writeXml(final XmlWriter out, final String name)
    {
        // With a null name, only the attributes are written, onto whatever element the writer has
        // open.
        if (name != null)
        {
            out.writeStartElement(name);
        }
        out.writeAttrs("x", String.valueOf(dx), "y", String.valueOf(dy));
        if (name != null)
        {
            out.writeEndElement(name);
        }
    }
}
