/*
 * Holds a shape as a GeneralPath and gives it value semantics. The Shape methods pass straight
 * through to the held path, while equals, hashCode and toString walk it segment by segment. The
 * constructor makes sure the held shape is always null or a GeneralPath, so equals, hashCode and
 * toString can read its winding rule. Two wrappers are equal when their paths have the same
 * winding rule, the same sequence of segment types and the same coordinates, either exactly or
 * within a tolerance.
 */
package org.jallerex.utils.swing;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jallerex.utils.awt.PathCompat;
import org.jallerex.utils.lang.ArrayUtils;

public class ShapeWrapper implements Shape
{
	private Shape inner;

	/**
	 * A GeneralPath argument is kept as the same object. Any other shape is copied into a new
	 * GeneralPath, so later changes to the argument do not reach this wrapper.
	 */
	public ShapeWrapper(Shape inner) {
		// Taking the other wrapper's path directly means wrappers never nest, and both wrappers
		// share one GeneralPath.
		if (inner instanceof ShapeWrapper) {
			inner = ((ShapeWrapper) inner).inner;
		}
		else if (inner != null && !(inner instanceof GeneralPath)) {
			inner = new GeneralPath(inner);
		}
		this.inner = inner;
	}

	public boolean contains(Point2D p)	{
		return inner.contains(p);
	}

	public boolean contains(Rectangle2D r) { 
		return inner.contains(r);
	}

	public boolean contains(double x, double y) {
		return inner.contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return inner.contains(x, y, w, h);
	}

	public Rectangle getBounds() { 
		return inner.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return inner.getBounds2D();
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return inner.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return inner.getPathIterator(at, flatness);
	}

	public boolean intersects(Rectangle2D r) {
		return inner.intersects(r);
	}

	public boolean intersects(double x, double y, double w, double h)	{
		return inner.intersects(x, y, w, h);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ShapeWrapper)) {
			return false;
		}
		// A tolerance of zero means every coordinate must match exactly.
		return equals(inner, ((ShapeWrapper) obj).inner, 0f);
	}

	public boolean equals(Object obj, float tolerance) {
		if (!(obj instanceof ShapeWrapper)) {
			return false;
		}
		return equals(inner, ((ShapeWrapper) obj).inner, tolerance);
	}

	/**
	 * Two null shapes count as equal, but a null shape and a non-null shape do not.
	 */
	private static boolean equals(final Shape p1, final Shape p2, float tolerance)
	{
		if (p1 == null && p2 == null)
			return true;
		if (p1 != null && p2 != null)
		{
			if (p1 instanceof GeneralPath) {
				// Held shapes are always GeneralPaths, so this winding-rule check runs for every
				// non-null pair.
				if (PathCompat.getWindingRule(p1) != PathCompat.getWindingRule(p2)) {
					return false;
				}
			}
			PathIterator it1 = p1.getPathIterator(null), it2 = p2.getPathIterator(null);
			float[] coords1 = new float[6], coords2 = new float[6];
			// The loop runs until both iterators are done. If only one finishes first, the paths
			// have different segment counts and are unequal.
			while ((!it1.isDone() || !it2.isDone()))
			{
				if ((it1.isDone() || it2.isDone()))
					return false;
				int t1 = it1.currentSegment(coords1), t2 = it2.currentSegment(coords2);
				if (t1 != t2)
					return false;
				// Only the coordinates each segment type uses are compared: 2 for move and line, 4
				// for quadratic and 6 for cubic. A close segment has no coordinates, so matching
				// types are enough.
				switch (t1)
				{
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					if (!equals(coords1, coords2, 0, 2, tolerance))
						return false;
					break;
				case PathIterator.SEG_QUADTO:
					if (!equals(coords1, coords2, 0, 4, tolerance))
						return false;
					break;
				case PathIterator.SEG_CUBICTO:
					if (!equals(coords1, coords2, 0, 6, tolerance))
						return false;
					break;
				}
				it1.next();
				it2.next();
			}
			return true;
		}
		return false;
	}

	/**
	 * Compares indices start through start+length-1, so a length of zero returns true.
	 */
	public static boolean equals(float[] a1, float[] a2, int start, int length, float tolerance)
	{
		for (int i = start; i < start+length; i++)
			if (!equals(a1[i], a2[i], tolerance))
				return false;
		return true;
	}

	private static boolean equals(float a, float b, float tolerance)
	{
		// With zero tolerance, a NaN coordinate never matches, not even itself. Otherwise, a
		// tolerance of 0.01 accepts 1.0 against 1.005, because their difference of 0.005 is at
		// most 0.01.
		if (tolerance == 0f)
			return a == b;
		else
			return Math.abs(a - b) <= tolerance;
	}

	@Override
	public int hashCode()
	{
		if (inner == null)
			return 0;

		// The hash is seeded with the winding rule, then each segment type and its used
		// coordinates are folded in with the factor 31. These are the same parts that equals
		// compares.
		int c = (inner instanceof GeneralPath ? ((GeneralPath) inner).getWindingRule() : 0);

		PathIterator it = inner.getPathIterator(null);
		float[] coords = new float[6];
		while (!it.isDone())
		{
			int type = it.currentSegment(coords);
			c = c * 31 + type;
			switch (type)
			{
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				c = c * 31 + ArrayUtils.hashCode(coords, 0, 2);
				break;
			case PathIterator.SEG_QUADTO:
				c = c * 31 + ArrayUtils.hashCode(coords, 0, 4);
				break;
			case PathIterator.SEG_CUBICTO:
				c = c * 31 + ArrayUtils.hashCode(coords, 0, 6);
				break;
			}
			it.next();
		}
		return c;
	}

	/**
	 * Returns the held path itself, so changing it changes what equals, hashCode and toString
	 * report.
	 */
	public Shape getShape()	{
		return inner;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (inner == null)
			return "<null>";

		// The prefix is "*" when the winding rule is 0, which is even-odd for GeneralPath, and "1"
		// otherwise. For example, a move and a line on a non-zero path print as "1/m 0.0 0.0, l
		// 1.0 2.0".
		int c = (inner instanceof GeneralPath ? ((GeneralPath) inner).getWindingRule() : 0);
		PathIterator it = inner.getPathIterator(null);
		float[] coords = new float[6];

		while (!it.isDone())
		{
			if (b.length() > 0)
				b.append(", ");
	        int type = it.currentSegment(coords);
	        switch (type)
	        {
	        case PathIterator.SEG_CLOSE:
	            break;
	        case PathIterator.SEG_MOVETO:
	            b.append("m " + coords[0] + " " + coords[1]);
	            break;
	        case PathIterator.SEG_LINETO:
	            b.append("l " + coords[0] + " " + coords[1]);
	            break;
	        case PathIterator.SEG_QUADTO:
	            b.append("q " + coords[0] + " " + coords[1] + " " + coords[2] + " " + coords[3]);
	            break;
	        case PathIterator.SEG_CUBICTO:
	            b.append("c " + coords[0] + " " + coords[1] + " " + coords[2] + " " + coords[3] + " " + coords[4] + " " + coords[5]);
	            break;
	        }
			it.next();
		}

		return (c == 0 ? "*" : "1")+"/"+b.toString();
	}
}
