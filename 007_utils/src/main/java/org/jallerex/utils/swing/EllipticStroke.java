/*
 * A Stroke whose pen is an ellipse x wide and y high, rotated by angle. It strokes the shape with
 * a round pen in a normalised space, then maps the outline back. It can also report its pen bounds
 * and save or load itself as XML attributes named x, y and angle.
 */
package org.jallerex.utils.swing;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;

import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class EllipticStroke implements Stroke {
	private double x;
	private double y;
	
	private double angle;

	/**
	 * Diameter of the round pen in the normalised space.
	 */
	private static final float SCALE = 10F;
	
	public EllipticStroke(double x, double y, double angle) {
		super();
		this.x = x;
		this.y = y;
		this.angle = angle;
	}

	@Override
	public Shape createStrokedShape(Shape s) {
		// A circle of diameter SCALE in this space maps to the x by y ellipse; x=20, y=5 scales by
		// 2 and 0.5 after rotating.
		AffineTransform t = new AffineTransform();

		t.rotate(angle);
		t.scale(x/SCALE, y/SCALE);
		AffineTransform ti; 
		// A zero x or y makes the transform singular, and the stroke fails with a
		// RuntimeException.
		try {
			ti = t.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e);
		}
		
		// stroke in the inverse-transformed space with a round pen, then transform back
		GeneralPath path = transformPath(new BasicStroke(SCALE, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(transformPath(s, ti)),t);
		
		return path;
	}

	private GeneralPath transformPath(Shape shape, AffineTransform t) {
		GeneralPath path = new GeneralPath();
		// The transform is applied while iterating, and the path is appended without connecting it
		// to anything earlier.
		path.append(shape.getPathIterator(t), false);		
		return path;
	}

	public Rectangle getBounds() {
		// Scales a unit circle by half the pen size, rotates it about the origin and returns its
		// bounding rectangle, so the box is centred on the origin.
		return new Circle(Point.ZERO, 1).toCannonicalView().scale(new Size(x/2,y/2)).rotate(Point.ZERO, angle).getBoundingRect(false);
	}
	
	public void writeXml(XmlWriter writer, String tagName) {
		// Numbers are written through Format.format, and parse reads the same three attribute
		// names.
		writer.writeElement(tagName, new String[] {"x","y","angle"}, new String[] {Format.format(x),Format.format(y),Format.format(angle)});
	}
	
	public static EllipticStroke parse(Attributes attributes) {
		// A missing attribute makes Double.parseDouble throw NullPointerException, and a malformed
		// one throws NumberFormatException.
		return new EllipticStroke(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes.getValue("y")),Double.parseDouble(attributes.getValue("angle")));
	}

	public double getAngle() {
		return angle;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}
	
}
