/*
 * Mutable state shared by the actions of one page replay: the target Graphics2D, its starting
 * paint, named shapes, a scale for drawing them, and stacks that let transforms and clips be
 * undone. Each transform, clip or saveClip must be matched by a later restore in reverse order.
 */
package org.jallerex.utils.printing;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;
import java.util.Stack;

import org.jallerex.utils.geom.geom2d.Point;

public class PlaybackContext {

	private Graphics2D graphics;
	private Hashtable<String, Shape> savedShapes = new Hashtable<String, Shape>();
	private double shapeScale;
	private Paint rootPaint;

	public PlaybackContext(Graphics2D graphics) {
		rootPaint = graphics.getPaint();
		this.graphics = graphics;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	private Stack<AffineTransform> transformStack = new Stack<AffineTransform>();
	private Stack<Shape> clipStack = new Stack<Shape>();

	public void transform(AffineTransform tx) {
		transformStack.push(graphics.getTransform());
		graphics.transform(tx);
	}

	public void restoreTransform() {
		graphics.setTransform(transformStack.pop());
	}

	public void saveShape(String id, Shape shape) {
		savedShapes.put(id, shape);
	}

	/**
	 * The shape is scaled by shapeScale, negated on x when mirror is set, then moved to location;
	 * with scale 2 at (10,5) the shape point (1,1) lands at (12,7), or (8,7) mirrored. shapeScale
	 * is 0 until setShapeScale is called, which collapses the shape.
	 */
	public void useShape(String id, Point location, boolean mirror) {
		AffineTransform t = new AffineTransform();
		t.translate(location.getX(), location.getY());
		t.scale(mirror ? -shapeScale : shapeScale, shapeScale);
		graphics.fill(t.createTransformedShape(savedShapes.get(id)));
	}

	public void setShapeScale(double shapeScale) {
		this.shapeScale = shapeScale;
	}

	public void resetPaint() {
		graphics.setPaint(rootPaint);
	}

	public void clip(Shape clip) {
		clipStack.push(graphics.getClip());
		graphics.clip(clip);
	}

	/**
	 * Pushes the current clip without narrowing it, so a later restoreClip can undo a clip set
	 * directly on the graphics.
	 */
	public void saveClip() {
		clipStack.push(graphics.getClip());
	}

	public void restoreClip() {
		graphics.setClip(clipStack.pop());
	}
}
