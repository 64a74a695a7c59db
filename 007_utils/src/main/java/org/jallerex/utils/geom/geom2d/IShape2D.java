/*
 * Shape operations: each transform returns a shape rather than changing this one in the shown
 * implementations. There are also distance, AWT conversion, bounds, and conversion to a canonical
 * connector of segments.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Extends Cloneable so that implementations such as Line can use Object.clone without
 * CloneNotSupportedException.
 */
public interface IShape2D extends Cloneable
{
	public IShape2D move(Point offset);
	public IShape2D scale(double scale);
	public IShape2D scale(Size scale);
	public IShape2D rotate(Point center, double angle);
	
	public IShape2D transform(AffineTransform t);

	/**
	 * Distance to shape
	 */
	public double distance(Point point);

	/**
	 * Creates awt shape for output
	 */
	public Shape toAwt();
	
	public Rectangle getBoundingRect(boolean ctrlPoints);

	public CanonicalConnector toCannonicalView();
}
