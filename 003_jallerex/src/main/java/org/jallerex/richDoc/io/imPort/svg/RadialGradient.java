/*
 * Holds a radial gradient fill read from SVG: a focal point, an outer circle, a user-space flag,
 * and color stops kept in offset order. Callers build it through the constructor and addStop, then
 * read colors back with getColor.
 */
package org.jallerex.richDoc.io.imPort.svg;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

import org.jallerex.richDoc.drawing.model.Fill;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.NotImplementedException;

public class RadialGradient implements Fill {

	private boolean userSpace;
	private Circle outerCircle;
	private Point focalPoint;
	/**
	 * The TreeMap keeps offsets ascending, so firstKey and lastKey are the two end stops; adding a
	 * stop at an offset already present replaces its color.
	 */
	private TreeMap<Double, Color> stops = new TreeMap<Double, Color>();
	
	public RadialGradient(Point focalPoint, Circle outerCircle, boolean userSpace) {
		this.focalPoint = focalPoint;
		this.outerCircle = outerCircle;
		this.userSpace = userSpace;
	}

	public Point getFocalPoint() {
		return focalPoint;
	}

	public Circle getOuterCircle() {
		return outerCircle;
	}
	
	/**
	 * Hands out the field itself, so changes made through the returned map change this gradient's
	 * stops.
	 */
	public Map<Double, Color> getStops() {
		return stops;
	}

	public boolean isUserSpace() {
		return userSpace;
	}

	public void addStop(double offset, Color color) {
		stops.put(offset, color);
	}
	
	/**
	 * A node of 1.5 gives the color at the largest offset and -0.2 the color at the smallest; with
	 * no stops, TreeMap's firstKey or lastKey throws NoSuchElementException.
	 */
	public Color getColor(double node) {
		if (node >= 1)
			return stops.get(stops.lastKey());
		else if (node <= 0)
			return stops.get(stops.firstKey());
		else
			throw new NotImplementedException();
	}
}
