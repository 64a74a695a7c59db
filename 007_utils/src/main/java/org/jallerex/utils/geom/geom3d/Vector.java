/*
 * Represents an immutable 3D displacement with component-wise arithmetic, dot and cross products,
 * and length changes. Factory methods build unit vectors from angles in radians. Every operation
 * returns a new Vector, and getPoint and toFloatArray convert it for other uses.
 */
package org.jallerex.utils.geom.geom3d;

public class     Vector
{
    private double dx;

    private double dy;

    private double dz;

    public static final Vector ZERO = new Vector(0, 0, 0);

    public Vector(double dx, double dy, double dz) {
        super();
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /**
     * Reads dd[0] to dd[2] and ignores any further entries; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public Vector(double[] dd)
    {
        this.dx = dd[0];
        this.dy = dd[1];
        this.dz = dd[2];
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public double getDz() {
        return dz;
    }

    public double length() {
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    public Vector scale(double scale) {
        return new Vector(dx * scale, dy * scale, dz * scale);
    }

    public Vector scale(double scaleDx, double scaleDy, double scaleDz) {
        return new Vector(dx * scaleDx, dy * scaleDy, dz * scaleDz);
    }

    public Vector plus(Vector vector) {
        return new Vector(dx + vector.dx, dy + vector.dy, dz + vector.dz);
    }

    public Vector minus(Vector v) {
        return new Vector(dx - v.dx, dy - v.dy, dz - v.dz);
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append('(')
            .append(dx)
            .append(", ")
            .append(dy)
            .append(", ")
            .append(dz)
            .append(')')
            .toString();
    }

    public Vector neg() {
        return this.scale(-1d);
    }

    public double sprod(Vector vector) {
        return dx*vector.dx + dy*vector.dy + dz*vector.dz;
    }

    public Vector cprod(Vector vector)
    {
        // Cross product, with the middle term written as a negated determinant: (1,0,0) × (0,1,0)
        // gives (0, -(0-0), 1) = (0,0,1). Swapping the operands flips the sign.
        return new Vector(
            getDy() * vector.getDz() - getDz() * vector.getDy(),
            -(getDx() * vector.getDz() - getDz() * vector.getDx()),
            getDx() * vector.getDy() - getDy() * vector.getDx());
    }

    public Point getPoint()
    {
        return new Point(dx, dy, dz);
    }

    public Vector max(Vector size)
    {
        return new Vector(Math.max(dx, size.dx), Math.max(dy, size.dy), Math.max(dz, size.dz));
    }

    public Vector min(Vector size)
    {
        return new Vector(Math.min(dx, size.dx), Math.min(dy, size.dy), Math.min(dz, size.dz));
    }

    public Vector scale(Vector scale)
    {
        return new Vector(dx * scale.dx, dy * scale.dy, dz * scale.dz);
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

    /**
     * Unit vector in plane XY at the given angle from axis X towards axis Y.
     *
     * @param angle angle
     * @return new vector
     */
    public static Vector azimuthXY(double angle)
    {
        return new Vector(Math.cos(angle), Math.sin(angle), 0.0);
    }

    public static Vector azimuthXZ(double angle)
    {
        // Unit vector in the XZ plane, with the angle measured from X towards Z.
        return new Vector(Math.cos(angle), 0.0, Math.sin(angle));
    }

    public static Vector azimuthXYZenitZ(double azimuth, double zenit)
    {
        // Zenit is an elevation from the XY plane: 0 stays in that plane and π/2 points along +Z.
        // The length is always 1, since cos²zenit·(cos²azimuth + sin²azimuth) + sin²zenit = 1.
        return new Vector(Math.cos(azimuth) * Math.cos(zenit),
                Math.sin(azimuth) * Math.cos(zenit),
                Math.sin(zenit));
    }

    public static Vector azimuthXZZenitY(double azimuth, double zenit)
    {
        // Same as azimuthXYZenitZ but with Y as the up axis: the azimuth runs from X towards Z,
        // and zenit lifts towards +Y.
        return new Vector(Math.cos(azimuth) * Math.cos(zenit),
                Math.sin(zenit),
                Math.sin(azimuth) * Math.cos(zenit));
    }

    public float[] toFloatArray()
    {
        // Narrows each component to float, losing precision, in x, y, z order.
        return new float[] {(float) getDx(), (float) getDy(), (float) getDz()};
    }
}
