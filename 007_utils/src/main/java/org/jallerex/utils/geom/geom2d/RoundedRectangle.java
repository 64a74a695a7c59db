/*
 * A rectangle whose corners are rounded by elliptical radii, kept as an underlying Rectangle plus
 * a Size of x and y radii. Move and scale return new instances built from those two parts.
 * Distance, rotation, transformation and AWT output all go through toCannonicalView, which
 * rebuilds the outline of arcs and straight edges on every call.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Rounded rectangle.
 *
 */
public class RoundedRectangle implements IShape2D
{
    private Rectangle rectangle;
    /**
     * The width is the horizontal corner radius and the height the vertical one. The field keeps
     * the requested values, so toCannonicalView clamps them itself.
     */
    private Size radii;

    public RoundedRectangle(Rectangle rectangle, Size radii) 
    {
        this.rectangle = rectangle;
        this.radii = radii;
    }

    public RoundedRectangle(Rectangle rectangle, double radius) 
    {
        this.rectangle = rectangle;
        this.radii = new Size(radius, radius);
    }

    /**
     * Moving keeps the radii, while both scale methods also scale the radii so the corners stay in
     * proportion.
     */
    @Override
    public RoundedRectangle move(Point offset)
    {
        return new RoundedRectangle(rectangle.offset(offset), radii);
    }

    @Override
    public RoundedRectangle scale(double scale)
    {
        return new RoundedRectangle(rectangle.scale(scale), radii.scale(scale));
    }

    @Override
    public RoundedRectangle scale(Size scale)
    {
        return new RoundedRectangle(rectangle.scale(scale), radii.scale(scale));
    }

    @Override
    public IShape2D transform(AffineTransform t)
    {
        return toCannonicalView().transform(t);
    }

    @Override
    public IShape2D rotate(Point center, double angle)
    {
        return toCannonicalView().rotate(center, angle);
    }

    @Override
    public double distance(Point point)
    {
        return toCannonicalView().distance(point);
    }

    public double getWidth()
    {
        return rectangle.getWidth();
    }

    public double getHeight()
    {
        return rectangle.getHeight();
    }

    public Size getSize()
    {
        return rectangle.getSize();
    }

    public double getLeft()
    {
        return rectangle.getLeft();
    }

    public double getRight()
    {
        return rectangle.getRight();
    }

    public double getTop()
    {
        return rectangle.getTop();
    }

    public double getBottom()
    {
        return rectangle.getBottom();
    }

    @Override
    public CanonicalConnector toCannonicalView()
    {
        double d90 = Math.PI / 2.0;
        
        // A local copy is used so that clamping below never changes the stored radii.
        Size radii = this.radii;
        boolean hasHorizontalLines = false;
        boolean hasVerticalLines = false;
        
        // A straight side exists only if the height strictly exceeds both vertical radii.
        // Otherwise the radius is cut to half the height; for example height 10 with radius 8
        // becomes 5, and the corner arcs meet with no side segment.
        if (rectangle.getHeight() > radii.getHeight() * 2)
        {
            hasVerticalLines = true;
        }
        else
        {
            radii = new Size(radii.getWidth(), rectangle.getHeight() / 2.0);
        }
        
        // The same clamping applies horizontally, against half the width.
        if (rectangle.getWidth() > radii.getWidth() * 2)
        {
            hasHorizontalLines = true;
        }
        else
        {
            radii = new Size(rectangle.getWidth() / 2.0, radii.getHeight());
        }
        
        // The loop runs top-left arc, left side, bottom-left arc, bottom side, bottom-right arc,
        // reversed right side, top-right arc and reversed top side. Each arc is centred one radius
        // in from its corner, and each side is deflated by the radius so it meets the arcs;
        // missing sides are passed as null.
        return new CompoundConnector(
                new Arc(rectangle.getTopLeft().plus(radii),     radii, d90, d90),
                hasVerticalLines ? rectangle.getLeftEdge().deflate(radii.getHeight()) : null,
                new Arc(rectangle.getBottomLeft().plus(radii.scale(1, -1)),  radii, 2.0 * d90, d90),
                hasHorizontalLines ? rectangle.getBottomEdge().deflate(radii.getWidth()) : null,
                new Arc(rectangle.getBottomRight().plus(radii.scale(-1, -1)), radii, 3.0 * d90, d90),
                hasVerticalLines ? rectangle.getRightEdge().swap().deflate(radii.getHeight()) : null,
                new Arc(rectangle.getTopRight().plus(radii.scale(-1, 1)), radii, 0.0, d90),
                hasHorizontalLines ? rectangle.getTopEdge().swap().deflate(radii.getWidth()) : null)
            .toCannonicalView();
    }

    @Override
    public Shape toAwt()
    {
        return toCannonicalView().toAwt();
    }

    /* (non-Javadoc)
     * @see org.jallerex.utils.geom.geom2d.IShape2D#getBoundingRect(boolean)
     */
    @Override
    public Rectangle getBoundingRect(boolean ctrlPoints)
    {
        // Returns the underlying rectangle whatever ctrlPoints is, since the rounded outline never
        // extends beyond it.
        return rectangle;
    }

    public Size getRadii()
    {
        return radii;
    }
}
