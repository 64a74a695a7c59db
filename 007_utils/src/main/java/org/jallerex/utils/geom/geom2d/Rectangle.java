/*
 * An immutable axis-aligned rectangle kept as two opposite corners, which may be stored in either
 * order. The side getters always apply min/max, so every derived value (size, corners, edges,
 * centre) comes out normalized. Every operation, from setters and inflate/deflate to scale, union
 * and intersection, returns a new Rectangle rather than changing this one. The class also converts
 * to AWT shapes, paints and a chained edge path; rotation and transformation go through that path.
 * It writes and reads itself as four doubles, either to a binary stream or as XML attributes, in
 * the order left, top, width, height.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Rectangle implements IShape2D
{
    /**
     * c1 and c2 are opposite corners in no fixed order; for example c1=(10,0), c2=(0,5) describes
     * the same box as (0,0)-(10,5), because the side getters apply min/max.
     */
    private Point c1;
    private Point c2;

    /**
     * A zero-size rectangle at the origin, shared as a constant; this is safe only because no
     * method mutates c1 or c2.
     */
    public static final Rectangle EMPTY = new Rectangle(Point.ZERO, Size.ZERO);
    
    public Rectangle(Point c1, Point c2)
    {
        this.c1 = c1;
        this.c2 = c2;
    }
    
    public Rectangle(java.awt.geom.Rectangle2D awtRect)
    {
        this(awtRect != null ? new Point(awtRect.getX(), awtRect.getY()) : Point.ZERO, 
                awtRect != null ? new Size(awtRect.getWidth(), awtRect.getHeight()) : Size.ZERO);
    }

    /**
     * c2 is location plus size, so a negative size puts c2 left of or above c1, and the getters
     * still report a normal box; for example location (10,10) with size (-4,2) spans x 6..10.
     */
    public Rectangle(Point location, Size size)
    {
        c1 = location;
        c2 = location.plus(size);
    }
    
    public Rectangle(double x, double y, double w, double h)
    {
        this(new Point(x,y), new Size(w,h));        
    }
    
    public Rectangle(java.awt.Point... points)
    {
        // The sentinels start inverted so that the first point sets every bound. With no points,
        // c1 stays at (MAX_VALUE, MAX_VALUE) and c2 at (-MAX_VALUE, -MAX_VALUE), so the getters
        // report the full double range and the width overflows to infinity.
        double left = Double.MAX_VALUE;
        double right = - Double.MAX_VALUE;
        double top = Double.MAX_VALUE;
        double bottom = -Double.MAX_VALUE;
        
        for (int i = 0; i < points.length; i++)
        {
            left = Math.min(left, points[i].getX());
            right = Math.max(right, points[i].getX());
            top = Math.min(top, points[i].getY());
            bottom = Math.max(bottom, points[i].getY());
        }

        c1 = new Point(left, top);
        c2 = new Point(right, bottom);
    }
    
    /**
     * Same bounding-box computation as the java.awt.Point overload; transformRectangle relies on
     * it to rebuild a box from transformed corners.
     */
    public Rectangle(Point... points)
    {   
        double left = Double.MAX_VALUE;
        double right = - Double.MAX_VALUE;
        double top = Double.MAX_VALUE;
        double bottom = -Double.MAX_VALUE;
        
        for (int i = 0; i < points.length; i++)
        {
            left = Math.min(left, points[i].getX());
            right = Math.max(right, points[i].getX());
            top = Math.min(top, points[i].getY());
            bottom = Math.max(bottom, points[i].getY());
        }

        c1 = new Point(left, top);
        c2 = new Point(right, bottom);
    }
    
    public Rectangle(Line line)
    {
        this(line.getP1(), line.getP2());
    }
    
    public Point getC1()
    {
        return c1;
    }
    
    public Point getC2()
    {
        return c2;
    }
    
    /**
     * Keeps left, top and height and moves only the right side; a right value below left gives a
     * negative width, which the getters normalize, so left 10 with setRight(4) yields x 4..10.
     */
    public Rectangle setRight(double right)
    {
        return new Rectangle(getLeft(), getTop(), right - getLeft(), getHeight());
    }

    public Rectangle setBottom(double bottom)
    {
        return new Rectangle(getLeft(), getTop(), getWidth(), bottom - getTop());
    }
    
    /**
     * Keeps the bottom fixed by using bottom - top as the new height, unlike setHeight, which
     * keeps the top fixed.
     */
    public Rectangle setTop(double top)
    {
        return new Rectangle(getLeft(), top, getWidth(), getBottom() - top);
    }
    
    public Rectangle setLeft(double left)
    {
        return new Rectangle(left, getTop(), getRight() - left, getHeight());
    }

    public Rectangle setWidth(double width)
    {
        return new Rectangle(getLeft(), getTop(), width, getHeight());
    }

    public Rectangle setHeight(double height)
    {
        return new Rectangle(getLeft(), getTop(), getWidth(), height);
    }
    
    @Override
    public Rectangle2D.Double toAwt()
    {
        // Normalizes the corners here because Rectangle2D expects a top-left origin and
        // non-negative size.
        double left = Math.min(c1.getX(), c2.getX());
        double right = Math.max(c1.getX(), c2.getX());
        double top = Math.min(c1.getY(), c2.getY());
        double bottom = Math.max(c1.getY(), c2.getY());
        
        Rectangle2D.Double r = new Rectangle2D.Double(left, top, right - left, bottom - top); 
        
        return r;
    }
    
    public Rectangle offset(Point location)
    {
        return new Rectangle(c1.plus(location), c2.plus(location));
    }
    
    public Rectangle offset(Vector offset)
    {
        return new Rectangle(c1.plus(offset), c2.plus(offset));
    }
    
    public Vector halfDiagonal()
    {
        return new Vector(getWidth() / 2, getHeight() / 2);
    }
    
    public boolean intersects(Rectangle rectangle)
    {
        return intersection(rectangle) != null;
    }
    
    /**
     * Overlap of the two normalized boxes: the larger of the two lefts and tops, and the smaller
     * of the two rights and bottoms. Returns null when they are disjoint.
     */
    public Rectangle intersection(Rectangle rectangle)
    {
        double left = Math.min(c1.getX(), c2.getX());
        double right = Math.max(c1.getX(), c2.getX());
        double top = Math.min(c1.getY(), c2.getY());
        double bottom = Math.max(c1.getY(), c2.getY());

        double left2 = Math.min(rectangle.c1.getX(), rectangle.c2.getX());
        double right2 = Math.max(rectangle.c1.getX(), rectangle.c2.getX());
        double top2 = Math.min(rectangle.c1.getY(), rectangle.c2.getY());
        double bottom2 = Math.max(rectangle.c1.getY(), rectangle.c2.getY());
        
        double leftR = Math.max(left, left2);
        double rightR = Math.min(right, right2);
        double topR = Math.max(top, top2);
        double bottomR = Math.min(bottom, bottom2);
        
        // Only a strict gap counts as disjoint, so boxes that merely touch give a zero-width or
        // zero-height result; for example x 0..10 and 10..20 give x 10..10, and intersects reports
        // true.
        if (!(leftR > rightR || topR > bottomR))
            return new Rectangle(new Point(leftR, topR), new Point(rightR, bottomR));
        
        return null;
    }

    public double getLeft()
    {
        return Math.min(c1.getX(), c2.getX());
    }

    public double getTop()
    {
        return Math.min(c1.getY(), c2.getY());
    }

    public double getRight()
    {
        return Math.max(c1.getX(), c2.getX());
    }

    public double getBottom()
    {
        return Math.max(c1.getY(), c2.getY());
    }

    public double getWidth()
    {
        return getRight() - getLeft();
    }

    public double getHeight()
    {
        return getBottom() - getTop();
    }
    
    public Point getTopLeft()
    {
        return new Point(getLeft(), getTop());
    }

    public Point getBottomLeft()
    {
        return new Point(getLeft(), getBottom());
    }

    public Point getTopRight()
    {
        return new Point(getRight(), getTop());
    }

    public Point getBottomRight()
    {
        return new Point(getRight(), getBottom());
    }
    
    public DoubleRange getXRange()
    {
        return new DoubleRange(getLeft(), getRight());
    }

    public DoubleRange getYRange()
    {
        return new DoubleRange(getTop(), getBottom());
    }
    
    /**
     * Bounds are inclusive on all four sides, so points exactly on an edge count as inside.
     */
    public boolean contains(Point point)
    {
        return getLeft() <= point.getX() && point.getX() <= getRight() 
                && getTop() <= point.getY() && point.getY() <= getBottom();
    }

    public boolean contains(java.awt.Point point)
    {
        return getLeft() <= point.getX() && point.getX() <= getRight() 
                && getTop() <= point.getY() && point.getY() <= getBottom();
    }

    /**
     * Checking only the two opposite corners is enough because both boxes are axis-aligned. A null
     * rectangle gives false.
     */
    public boolean contains(Rectangle rect)
    {
        return rect != null && contains(rect.getTopLeft()) && contains(rect.getBottomRight());
    }
     
    /**
     * Tests the shape made by rounding every corner with radius. It is the union of two bands, one
     * narrowed by radius on the left and right and one shortened by radius at the top and bottom,
     * plus four circles centred radius in from each corner.
     */
    public boolean contains(Point point, double radius)
    {
        return deflate(radius, 0).contains(point) 
                || deflate(0, radius).contains(point)
                || new Circle(getTopLeft().plus(radius, radius), radius).contains(point)
                || new Circle(getTopRight().plus(-radius, radius), radius).contains(point)
                || new Circle(getBottomLeft().plus(radius, -radius), radius).contains(point)
                || new Circle(getBottomRight().plus(-radius, -radius), radius).contains(point);
    }
    
    /**
     * Shrinks every side inward by x horizontally and y vertically, so the width drops by 2*x; a
     * negative x or y grows the box instead.
     */
    public Rectangle deflate(double x, double y)
    {
        double left = getLeft();
        double right = getRight();
        double top = getTop();
        double bottom = getBottom();
        return new Rectangle(left + x, top + y, right - left - 2*x, bottom - top - 2*y);
    }
    
    /**
     * Each side is moved inward by its own amount, so the width falls by left + right and the
     * height by top + bottom.
     */
    public Rectangle deflate(double left, double top, double right, double bottom)
    {
        return new Rectangle(getLeft() + left, getTop() + top, getWidth() - (left + right), 
                getHeight() - (top + bottom));
    }

    public Rectangle deflate(Insets insets)
    {
        return new Rectangle(getLeft() + insets.getLeft(), getTop() + insets.getTop(), 
                getWidth() - insets.getWidth(), getHeight() - insets.getHeight());
    }
    
    /**
     * Euclidean distance from the outside of the box: zero inside, otherwise the nearest corner or
     * edge is chosen from the nine regions around it. For box (0,0)-(10,10) and point (-3,-4), the
     * top-left corner gives 5.
     */
    public double getDistance(Point point)
    {
        if (contains(point))
            return 0;
        
        // Contained points are already handled, so in the left column the point lies above, beside
        // or below the box.
        if (point.getX() < getLeft())
        {
            if (point.getY() < getTop())
            {
                return point.getDistance(getTopLeft());
            }
            else if (point.getY() < getBottom())
            {
                return getLeft() - point.getX();
            }
            else
            {
                return point.getDistance(getBottomLeft());
            }
        }
        else if (point.getX() < getRight())
        {
            // Here x lies within the box's span and the point is outside, so it must lie either
            // above or below; only the vertical gap counts.
            if (point.getY() < getTop())
            {
                return getTop() - point.getY();
            }
            else
            {
                return point.getY() - getBottom();
            }
        }
        else 
        {
            if (point.getY() < getTop())
            {
                return point.getDistance(getTopRight());
            }
            else if (point.getY() < getBottom())
            {
                return point.getX() - getRight();
            }
            else
            {
                return point.getDistance(getBottomRight());
            }
        }
    }
    
    /**
     * Grows symmetrically: the top-left moves back by delta and the bottom-right moves out by
     * delta, so the width grows by 2*dx.
     */
    public Rectangle inflate(Point delta)
    {
        return new Rectangle(getTopLeft().minus(delta), getBottomRight().plus(delta));
    }
    
    public Rectangle inflate(Size delta)
    {
        return new Rectangle(getTopLeft().minus(delta), getBottomRight().plus(delta));
    }

    /**
     * The size scaled by scale - 1 is added on every side, so the box grows twice that amount. For
     * width 10 and scale 1.5 each side moves out by 5, and the width becomes 20, not 15.
     */
    public Rectangle inflate(double scale)
    {
        return inflate(getSize().scale(scale - 1));
    }
    
    public Rectangle inflate(Vector delta)
    {
        return new Rectangle(getTopLeft().minus(delta), getBottomRight().plus(delta));
    }

    public Rectangle inflate(double x, double y)
    {
        return inflate(new Point(x, y));
    }
    
    @Override
    public String toString()
    {
        return "{" + getTopLeft() + "; " + getSize() + "}";
    }
    
    public Size getSize()
    {
        return new Size(getRight() - getLeft(), getBottom() - getTop());
    }
    
    /**
     * Floors the top-left and ceils the bottom-right so the integer box covers the whole double
     * box; left 1.2 and right 3.4 become 1 and 4, width 3.
     */
    public java.awt.Rectangle toAwtCeil()
    {
        int left = MathUtils.floor(getLeft());
        int top = MathUtils.floor(getTop());
        int right = MathUtils.ceil(getRight());
        int bottom = MathUtils.ceil(getBottom());
        return new java.awt.Rectangle(left, top, right - left, bottom - top);
    }

    /**
     * Rounds the location and size separately rather than the edges. With left 0.4 and width 0.4,
     * the result has left 0 and width 0, although rounding the right edge at 0.8 would give 1.
     */
    public java.awt.Rectangle toAwtRound()
    {
        int left = MathUtils.round(getLeft());
        int top = MathUtils.round(getTop());
        int width = MathUtils.round(getWidth());
        int height = MathUtils.round(getHeight());
        return new java.awt.Rectangle(left, top, width, height);
    }
    
    public RoundRectangle2D.Double toAwtRound(double radius)
    {
        double left = Math.min(c1.getX(), c2.getX());
        double right = Math.max(c1.getX(), c2.getX());
        double top = Math.min(c1.getY(), c2.getY());
        double bottom = Math.max(c1.getY(), c2.getY());
        // RoundRectangle2D takes the arc width and height as diameters, hence radius * 2.
        return new RoundRectangle2D.Double(left, top, right - left, bottom - top, radius * 2, radius * 2);
    }
    /**
     * Averaging the raw corners needs no normalization, because the mean does not depend on which
     * corner is stored first.
     */
    public Point getCenter()
    {
        return new Point((c1.getX() + c2.getX()) / 2, (c1.getY() + c2.getY()) / 2);
    }

    public double getCenterX()
    {
        return (c1.getX() + c2.getX()) / 2;
    }

    public double getCenterY()
    {
        return (c1.getY() + c2.getY()) / 2;
    }
    
    public Line getTopEdge()
    {
        return new Line(getTopLeft(), getTopRight());
    }

    public Line getBottomEdge()
    {
        return new Line(getBottomLeft(), getBottomRight());
    }
    
    public Line getLeftEdge()
    {
        return new Line(getTopLeft(), getBottomLeft());
    }

    public Line getRightEdge()
    {
        return new Line(getTopRight(), getBottomRight());
    }

    public Point getTopPoint()
    {
        return new Point(getCenterX(), getTop());
    }

    public Point getBottomPoint()
    {
        return new Point(getCenterX(), getBottom());
    }
    
    public Point getLeftPoint()
    {
        return new Point(getLeft(), getCenterY());
    }

    public Point getRightPoint()
    {
        return new Point(getRight(), getCenterY());
    }
    
    /**
     * Vertical segment at the centre x, running from top to bottom; getYAxis gives the horizontal
     * one at the centre y.
     */
    public Line getXAxis()
    {
        double x = getCenter().getX();
        return new Line(new Point(x, getTop()), new Point(x, getBottom()));
    }
    
    public Line getYAxis()
    {
        double y = getCenter().getY();
        return new Line(new Point(getLeft(), y), new Point(getRight(), y));
    }
    
    /**
     * Runs from bottom-left to top-right; getMinorDiagonal runs from top-left to bottom-right.
     */
    public Line getDiagonal()
    {
        return new Line(getBottomLeft(), getTopRight());
    }

    public Line getMinorDiagonal()
    {
        return new Line(getTopLeft(), getBottomRight());
    }
    
    /**
     * Bounding box of both rectangles. A null argument returns this rectangle itself, not a copy.
     */
    public Rectangle union(Rectangle rectangle)
    {
        if (rectangle == null)
            return this;

        double left = Math.min(c1.getX(), c2.getX());
        double right = Math.max(c1.getX(), c2.getX());
        double top = Math.min(c1.getY(), c2.getY());
        double bottom = Math.max(c1.getY(), c2.getY());

        double left2 = Math.min(rectangle.c1.getX(), rectangle.c2.getX());
        double right2 = Math.max(rectangle.c1.getX(), rectangle.c2.getX());
        double top2 = Math.min(rectangle.c1.getY(), rectangle.c2.getY());
        double bottom2 = Math.max(rectangle.c1.getY(), rectangle.c2.getY());
        
        double leftR = Math.min(left, left2);
        double rightR = Math.max(right, right2);
        double topR = Math.min(top, top2);
        double bottomR = Math.max(bottom, bottom2);
        
        return new Rectangle(new Point(leftR, topR), new Point(rightR, bottomR));
    }

    /* (non-Javadoc)
     * @see org.jallerex.utils.geom.geom2d.IShape2D#scale(double)
     */
    @Override
    public Rectangle scale(double scale)
    {
        // Scales both corners about the origin, not about the centre, so the position changes as
        // well as the size; a negative factor swaps the corner order, which the getters absorb.
        return new Rectangle(c1.scale(scale), c2.scale(scale));
    }
    
    public Rectangle scale(double scaleX, double scaleY)
    {
        return new Rectangle(c1.scale(scaleX, scaleY), c2.scale(scaleX, scaleY));
    }

    /* (non-Javadoc)
     * @see org.jallerex.utils.geom.geom2d.IShape2D#scale(org.jallerex.utils.geom.geom2d.Size)
     */
    @Override
    public Rectangle scale(Size scale)
    {
        return new Rectangle(c1.scale(scale), c2.scale(scale));
    }

    /**
     * Rebuilds the box so that c1 is the top-left and c2 the bottom-right; the shape does not
     * change.
     */
    public Rectangle normalize()
    {
        double left = getLeft();
        double right = getRight();
        double top = getTop();
        double bottom = getBottom();
        return new Rectangle(left, top, right - left, bottom - top);
    }

    /* (non-Javadoc)
     * @see org.jallerex.utils.geom.geom2d.IShape2D#distance(org.jallerex.utils.geom.geom2d.Point)
     */
    @Override
    public double distance(Point point)
    {
        return distance(point, false);
    }
    
    /**
     * Distance to the nearest of the four edge segments. For a point inside, full = true gives 0,
     * otherwise the result is the distance to the closest edge.
     */
    public double distance(Point point, boolean full)
    {
        if (full && contains(point))
            return 0.0;

        return Math.min(
                    Math.min(getTopEdge().distance(point), getBottomEdge().distance(point))
                    , Math.min(getLeftEdge().distance(point), getRightEdge().distance(point)));
    }

    /**
     * Writes left, top, width and height; parse(InputStream) reads them back in the same order.
     */
    public void write(OutputStream stream) throws IOException
    {
        IOUtils.writeDouble(stream, getLeft());
        IOUtils.writeDouble(stream, getTop());
        IOUtils.writeDouble(stream, getWidth());
        IOUtils.writeDouble(stream, getHeight());
    }
    
    public void write(XmlWriter writer, String tagName)
    {
        // When tagName is null, no element is opened or closed, so the four attributes land on
        // whatever element the caller has open.
        if (tagName != null)
            writer.writeStartElement(tagName);
        
        writer.writeAttributeString("x", Format.format(getLeft()));
        writer.writeAttributeString("y", Format.format(getTop()));
        writer.writeAttributeString("w", Format.format(getWidth()));
        writer.writeAttributeString("h", Format.format(getHeight()));
        
        if (tagName != null)
            writer.writeEndElement(tagName);
    }

    /**
     * Needs all four x, y, w and h attributes; a missing one reaches Double.parseDouble as null
     * and throws.
     */
    public static Rectangle parse(Attributes attributes)
    {
        return new Rectangle(Double.parseDouble(attributes.getValue("x")),
                Double.parseDouble(attributes.getValue("y")),
                Double.parseDouble(attributes.getValue("w")),
                Double.parseDouble(attributes.getValue("h")));
    }

    public static Rectangle parse(InputStream stream) throws IOException
    {
        // Java evaluates the arguments left to right, so the four reads map to x, y, w and h in
        // the order write(OutputStream) wrote them.
        return new Rectangle(IOUtils.readDouble(stream),
                IOUtils.readDouble(stream), IOUtils.readDouble(stream), IOUtils.readDouble(stream));
    }
    
    /**
     * The parameters c1 and c2 are colours and hide the corner fields; the gradient runs along the
     * diagonal from top-left to bottom-right.
     */
    public GradientPaint createGradientPaint(Color c1, Color c2)
    {
        return new GradientPaint((float) getLeft(), (float) getTop(), c1,
                (float) getRight(), (float) getBottom(), c2);
    }

    /**
     * Vertical gradient from top to bottom along the left edge; the horizontal variant runs along
     * the top edge from left to right.
     */
    public GradientPaint createVerticalGradientPaint(Color c1, Color c2)
    {
        return new GradientPaint((float) getLeft(), (float) getTop(), c1,
                (float) getLeft(), (float) getBottom(), c2);
    }

    public GradientPaint createHorizontalGradientPaint(
            Color c1, Color c2)
    {
        return new GradientPaint((float) getLeft(), (float) getTop(),
                c1,
                (float) getRight(), (float) getTop(),
                c2);
    }

    public double getArea()
    {
        return getWidth() * getHeight();
    }
    
    /**
     * Unlike inflate, this grows only toward the right and bottom, keeping the top-left fixed.
     */
    public Rectangle enlarge(double dx, double dy)
    {
        return new Rectangle(getTopLeft(), new Size(getWidth() + dx, getHeight() + dy));
    }

    @Override
    public Rectangle move(Point offset)
    {
        return offset(offset);
    }

    public Rectangle move(Vector vector)
    {
        return new Rectangle(c1.plus(vector), c2.plus(vector));
    }

    @Override
    public IShape2D rotate(Point center, double angle)
    {
        // Rotating by a general angle can tilt the box, so the result is built from the edge path
        // rather than as a Rectangle.
        AffineTransform t = AffineTransform.getRotateInstance(angle, center.getX(), center.getY());
        return transform(t);
    }
    
    /**
     * Returns a Rectangle, so transformRectangle throws unless the angle keeps the sides
     * axis-aligned, such as a multiple of 90 degrees.
     */
    public Rectangle rotateRectangle(Point center, double angle)
    {
        AffineTransform t = AffineTransform.getRotateInstance(angle, center.getX(), center.getY());
        return transformRectangle(t);
    }

    @Override
    public Rectangle getBoundingRect(boolean ctrlPoints)
    {
        // The box is its own bounds, so ctrlPoints has no effect.
        return this;        
    }

    @Override
    public CanonicalConnector toCannonicalView()
    {
        // The edges are chained end to start into a closed loop: left edge downward, bottom edge
        // rightward, the swapped right edge upward, then the swapped top edge leftward back to the
        // top-left.
        return new CompoundConnector(getLeftEdge(), getBottomEdge(), getRightEdge().swap(), getTopEdge().swap()).toCannonicalView();
    }

    /**
     * The position is relative to the box: (0,0) is the top-left, (1,1) the bottom-right and
     * (0.5,0.5) the centre. getPointPos is the inverse.
     */
    public Point getPoint(Size relativePosition)
    {
        return new Point(getLeft() + getWidth() * relativePosition.getWidth(), getTop() + getHeight() * relativePosition.getHeight());
    }

    public Size getPointPos(Point p)
    {
        // Divides by the width and height, so a zero-width or zero-height box gives infinite or
        // NaN components instead of an exception.
        return new Size((p.getX() - getLeft()) / getWidth(), (p.getY() - getTop()) / getHeight());
    }

    public Point[] getPoints()
    {
        // Corner order is top-left, top-right, bottom-right, bottom-left, so consecutive entries
        // share a side, which transformRectangle relies on.
        return new Point[] {
                getTopLeft(), getTopRight(), getBottomRight(), getBottomLeft()
        };
    }

    public Rectangle transformRectangle(AffineTransform t)
    {
        Point[] tPoints = Point.transform(getPoints(), t);
        // Three consecutive pairs cover three sides; if those stay horizontal or vertical, the
        // fourth side closes the axis-aligned shape.
        for (int i = 0; i < 3; i++)
        {
            if (!onLine(tPoints[i], tPoints[i + 1]))
                throw new IllegalArgumentException("result of transformation is not a Rectangle");
        }
        
        // Rebuilds a bounding box from the transformed corners, because the corners may now be in
        // a different order.
        Rectangle transformed = new Rectangle(tPoints);
        return transformed;
    }

    /* (non-Javadoc)
     * @see org.jallerex.utils.geom.geom2d.IShape2D#transform(java.awt.geom.AffineTransform)
     */
    @Override
    public IShape2D transform(AffineTransform t)
    {
        // Any affine transform is allowed here, since the edge path can represent skewed or
        // rotated outlines.
        return toCannonicalView().transform(t);
    }

    /**
     * Checks whether the segment between the two points is (almost) horizontal or vertical.
     */
    private boolean onLine(Point p1, Point p2)
    {
        Vector vec = p1.diff(p2);
        // The 1e-6 tolerance absorbs rounding, such as the tiny sine and cosine residues left by a
        // 90-degree rotation.
        return Math.abs(vec.getDx()) < 0.000001 || Math.abs(vec.getDy()) < 0.000001;
    }
    
    public PolyLine polygon(int n)
    {
        return polygon(n, 0.0);
    }

    /**
     * Places n vertices on the ellipse inscribed in the box, stepping the angle by 2*pi/n. The
     * shift is measured in steps, so 0.5 turns the polygon by half a step.
     */
    public PolyLine polygon(int n, double shift)
    {
        ArrayList<Point> points = new ArrayList<Point>();
        
        Point c = getCenter();
        Size s = getSize().scale(0.5);
        // With n = 4, delta is pi/2. With n = 0, delta is infinite and the loop does not run, so
        // the polyline is empty.
        double delta = Math.PI * 2 / n;
        for (int i = 0; i < n; i++)
        {
            // The direction for the angle is stretched by the half size around the centre, so a
            // non-square box yields an ellipse-shaped polygon.
            points.add(c.plus(new Point(delta * (i + shift)).scale(s)));
        }
        
        return new PolyLine(true, points.toArray(new Point[points.size()]));
    }
    
    /**
     * Gives 2*n points that alternate between an outer vertex on the inscribed ellipse and an
     * inner vertex half a step later, pulled toward the centre by level.
     */
    public PolyLine star(int n, double level, double shift)
    {
        ArrayList<Point> points = new ArrayList<Point>();
        
        Point c = getCenter();
        Size s = getSize().scale(0.5);
        double delta = Math.PI * 2 / n;
        for (int i = 0; i < n; i++)
        {
            points.add(c.plus(new Point(delta * (i + shift)).scale(s)));
            points.add(c.plus(new Point(delta * (i + 0.5 + shift)).scale(s).scale(level)));
        }
        
        return new PolyLine(true, points.toArray(new Point[points.size()]));
    }
    
    /**
     * Draws n spokes from the centre to the inscribed ellipse, at the same angles polygon uses.
     */
    public CompoundShape asterisk(int n, double shift)
    {
        CompoundShape shape = new CompoundShape();
        
        Point c = getCenter();
        Size s = getSize().scale(0.5);
        double delta = Math.PI * 2 / n;
        for (int i = 0; i < n; i++)
        {
            shape.add(new Line(c, c.plus(new Point(delta * (i + shift)).scale(s))));
        }
        
        return shape;
    }

    /**
     * Null-tolerant union: if either rectangle is null the other is returned, and if both are null
     * the result is null.
     */
    public static Rectangle union(Rectangle r1, Rectangle r2)
    {
        if (r1 == null)
            return r2;
        
        if (r2 == null)
            return r1;
        
        return r1.union(r2);
    }
}
