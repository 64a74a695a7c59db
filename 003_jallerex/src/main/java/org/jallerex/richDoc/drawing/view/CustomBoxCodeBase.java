/*
 * Gives drawing scripts short helpers that build geometry shapes, set colors and strokes, and
 * paint onto one shared Graphics2D. The context is stored by setGraphics, and the draw, fill,
 * color, stroke and transform methods all work on that stored object, so setGraphics must be
 * called before them. Shapes are converted to AWT shapes and handed to GrUtils to paint. The
 * draw(width, height) method is an empty hook for subclasses to override with their own drawing.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.swing.GrUtils;

public class CustomBoxCodeBase {

	/**
	 * Not set until setGraphics runs; every painting, color, stroke and transform method reads it.
	 */
	protected Graphics2D g;
	protected static final Color black = Color.black;
	protected static final Color white = Color.white;
	protected static final Color lightGray = Color.lightGray;
	protected static final Color gray = Color.gray;
	protected static final Color darkGray = Color.darkGray;
	protected static final Color red = Color.red;
	protected static final Color pink = Color.pink;
	protected static final Color orange = Color.orange;
	protected static final Color yellow = Color.yellow;
	protected static final Color green = Color.green;
	protected static final Color magenta = Color.magenta;
	protected static final Color cyan = Color.cyan;
	protected static final Color blue = Color.blue;
	protected static final double pi = Math.PI;

	public void setGraphics(Graphics2D g) {
		this.g = g;
	}

	public void draw(IShape2D shape) {
		GrUtils.drawShape(g, shape.toAwt());
	}

	public void fill(IShape2D shape) {
		GrUtils.fillShape(g, shape.toAwt());

	}

	public Point p(double x, double y) {
		return new Point(x, y);
	}

	public Line line(double x1, double y1, double x2, double y2) {
		return new Line(x1, y1, x2, y2);
	}

	public Line line(Point p1, Point p2) {
		return new Line(p1, p2);
	}

	public Rectangle rect(double x1, double y1, double w, double h) {
		return new Rectangle(x1, y1, w, h);
	}

	public Rectangle rect(Point... points) {
		return new Rectangle(points);
	}

	public Circle circle(Point c, double r) {
		return new Circle(c, r);
	}

	public Circle circle(double x, double y, double r) {
		return new Circle(new Point(x, y), r);
	}

	public void setColor(int r, int green, int b) {
		g.setColor(new Color(r, green, b));
	}

	/**
	 * Components are fractions from 0 to 1, cast to float, unlike the int overload, which takes 0
	 * to 255; values outside the range make Color throw IllegalArgumentException.
	 */
	public void setColor(double r, double green, double b) {
		g.setColor(new Color((float) r, (float) green, (float) b));
	}

	public void setColor(int r, int green, int b, int a) {
		g.setColor(new Color(r, green, b, a));
	}

	public void setColor(Color c) {
		g.setColor(c);
	}

	public void setStroke(double width) {
		g.setStroke(new BasicStroke((float) width));
	}

	public List list() {
		return new ArrayList();
	}

	public ArrayList<String> lists() {
		return new ArrayList<String>();
	}
	
	/**
	 * The list is raw, so any element that is not a Point makes toArray throw ArrayStoreException.
	 */
	public PolyLine poly(List points) {
		return new PolyLine( (Point[]) points.toArray(new Point[points.size()]) );
	}

	// Hook for subclasses; does nothing by default.
	public void draw(double width, double height) {
	}

	/**
	 * Transforms add up on the same context: after scale(2), translate(10, 0) moves later drawing
	 * 20 device pixels.
	 */
	public void translate(double x, double y) {
		g.translate(x, y);
	}

	public void scale(double x, double y) {
		g.scale(x, y);
	}
	
	public void scale(double scale) {
		g.scale(scale, scale);
	}
}
