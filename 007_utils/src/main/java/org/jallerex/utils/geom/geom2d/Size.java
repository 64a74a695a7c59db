/*
 * Holds an immutable pair of doubles, width and height, built from raw values, an AWT Dimension,
 * or the components of a 2D Vector or Point. Every arithmetic method returns a new Size, and no
 * method here writes the fields after construction, which is why the shared ZERO constant can be
 * handed out freely. Conversions go back to Vector, or to integer AWT Dimensions with the caller
 * choosing round, floor or ceil.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Dimension;

import org.jallerex.utils.math.MathUtils;

public class     Size
{
    private double width;
    private double height;

    public static final Size ZERO = new Size(0.0, 0.0);

    public Size(double width, double height)
    {
        this.width = width;
        this.height = height;
    }

    public Size(Vector vector)
    {
        this.width = vector.getDx();
        this.height = vector.getDy();
    }

    public Size(Dimension dimension)
    {
        this.width = dimension.width;
        this.height = dimension.height;
    }

    /**
     * Takes the point's x and y as width and height, so a point read as an offset from the origin
     * becomes a size.
     */
    public Size(Point point)
    {
        width = point.getX();
        height = point.getY();
    }

    public final double getHeight()
    {
        return height;
    }

    public final double getWidth()
    {
        return width;
    }

    @Override
    public String toString()
    {
        return '(' + String.valueOf(width) + ", " + String.valueOf(height) + ')';
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares with ==, so 0.0 and -0.0 match, while a NaN component makes a size unequal even
        // to itself.
        if (!(obj instanceof Size))
        {
            return false;
        }
        Size size = (Size) obj;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode()
    {
        // Adding 0.0 turns -0.0 into 0.0, so sizes that compare equal share a hash code.
        return 31 * Double.valueOf(width + 0.0).hashCode() + Double.valueOf(height + 0.0).hashCode();
    }

    public Size plus(double dw, double dh)
    {
        return new Size(width + dw, height + dh);
    }

    public Size plus(Size size)
    {
        return new Size(width + size.width, height + size.height);
    }

    public Size minus(Size size)
    {
        return new Size(width - size.width, height - size.height);
    }

    public Size scale(double s)
    {
        return new Size(width * s, height * s);
    }

    public Size scale(double sw, double sh)
    {
        return new Size(width * sw, height * sh);
    }

    public Size scale(Size scale)
    {
        return new Size(width * scale.width, height * scale.height);
    }

    /**
     * Each axis is picked on its own: (3, 1) max (2, 4) gives (3, 4).
     */
    public Size max(Size size)
    {
        return new Size(Math.max(width, size.width), Math.max(height, size.height));
    }

    public Size abs()
    {
        return new Size(Math.abs(width), Math.abs(height));
    }

    /**
     * Subtracts p2 from p1 on each axis, so the sign follows the argument order: p1 (5, 3) and p2
     * (2, 1) give (3, 2), and swapping them gives (-3, -2).
     */
    public static Size diff(Point p1, Point p2)
    {
        return new Size(p1.getX() - p2.getX(), p1.getY() - p2.getY());
    }

    public Vector getVector()
    {
        return new Vector(width, height);
    }

    public Dimension toAwtRound()
    {
        return new Dimension(MathUtils.round(width), MathUtils.round(height));
    }

    public Dimension toAwtFloor()
    {
        return new Dimension(MathUtils.floor(width), MathUtils.floor(height));
    }

    public Dimension toAwtCeil()
    {
        return new Dimension(MathUtils.ceil(width), MathUtils.ceil(height));
    }
}
