package org.jallerex.richDoc.io.export.swf;

import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.richDoc.io.export.ShapeGraphics;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Bezier;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.Exceptions;

/**
 * Turns what is drawn into SWF shapes. Each drawing call defines a shape and places it at the next
 * depth; between startShape and endShape the calls are gathered into one shape instead.
 */
public class SwfGraphics extends ShapeGraphics {

	private SwfWriter writer;
	private int depth;
	private ArrayList<ShapeWithStyle.ShapeRecord> records;

	SwfGraphics(SwfWriter writer) {
		this.writer = writer;
	}

	public void resetDepth() {
		depth = 0;
	}

	public int assignDepth() {
		return ++depth;
	}

	/**
	 * The highest depth assigned since resetDepth.
	 */
	public int getDepth() {
		return depth;
	}

	public void startShape() {
		records = new ArrayList<ShapeWithStyle.ShapeRecord>();
	}

	/**
	 * Defines the shape gathered since startShape, places it when asked, and returns its character
	 * id.
	 */
	public int endShape(boolean place) {
		try {
			int id = writer.defineShape(new ShapeWithStyle(records.toArray(new ShapeWithStyle.ShapeRecord[records.size()])));
			records = null;
			if (place) {
				new PlaceObject2(writer, assignDepth()).setCharacterId(id).write();
			}
			return id;
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * A plain line keeps its line style; a dashed or clipped one is filled as its outline, which
	 * fill cuts to the clip.
	 */
	@Override
	public void draw(Shape s) {
		Stroke stroke = graphics.getStroke();
		if (graphics.getClip() != null || !(stroke instanceof BasicStroke) || ((BasicStroke) stroke).getDashArray() != null) {
			super.draw(s);
			return;
		}
		AffineTransform t = graphics.getTransform();
		float width = (float) (((BasicStroke) stroke).getLineWidth() * Math.sqrt(Math.abs(t.getDeterminant())));
		add(t.createTransformedShape(s), new LineStyle(width, graphics.getColor()));
	}

	@Override
	public void fill(Shape s) {
		Area area = new Area(graphics.getTransform().createTransformedShape(s));
		if (graphics.getClip() != null) {
			area.intersect(new Area(getDeviceClip()));
		}
		add(area, fillStyle());
	}

	/**
	 * The image becomes a bitmap that fills its rectangle; the clip is not applied.
	 */
	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		BufferedImage image = BitmapUtils.toBufferedImage(img);
		AffineTransform t = graphics.getTransform();
		t.concatenate(xform);
		try {
			int id = writer.defineBitmap(image);
			double[] m = new double[6];
			t.getMatrix(m);
			// The fill maps bitmap pixels to twips; Matrix turns only the translation into twips.
			AffineTransform fill = new AffineTransform(20 * m[0], 20 * m[1], 20 * m[2], 20 * m[3], m[4], m[5]);
			add(t.createTransformedShape(new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight())), new BitmapFillStyle(id, fill));
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
		return true;
	}

	private FillStyle fillStyle() {
		Paint paint = graphics.getPaint();
		if (paint instanceof GradientPaint) {
			GradientPaint p = (GradientPaint) paint;
			AffineTransform t = graphics.getTransform();
			return new LinearGradientFillStyle(new GradientPaint(t.transform(p.getPoint1(), null), p.getColor1(), t.transform(p.getPoint2(), null), p.getColor2()));
		}
		return new SolidColorFillStyle(graphics.getColor());
	}

	private void add(Shape shape, SwfStyle style) {
		CanonicalConnector connector = toConnector(shape);
		if (connector == null) {
			return;
		}
		boolean single = records == null;
		if (single) {
			startShape();
		}
		records.add(new ShapeWithStyle.ShapeRecord(connector, style));
		if (single) {
			endShape(true);
		}
	}

	/**
	 * The path as lines and cubic curves, the forms that ShapeWithStyle writes; quadratic curves
	 * are raised to cubic ones. Null for a path with no segment.
	 */
	private static CanonicalConnector toConnector(Shape shape) {
		ArrayList<IConnectorShape> segments = new ArrayList<IConnectorShape>();
		double[] c = new double[6];
		Point start = null;
		Point current = null;
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				start = current = new Point(c[0], c[1]);
				break;
			case PathIterator.SEG_LINETO:
				segments.add(new Line(current, current = new Point(c[0], c[1])));
				break;
			case PathIterator.SEG_QUADTO:
				Point q = new Point(c[0], c[1]);
				Point end = new Point(c[2], c[3]);
				segments.add(new Bezier(current, current.plus(q.minus(current).scale(2 / 3.)), end.plus(q.minus(end).scale(2 / 3.)), end));
				current = end;
				break;
			case PathIterator.SEG_CUBICTO:
				segments.add(new Bezier(current, new Point(c[0], c[1]), new Point(c[2], c[3]), current = new Point(c[4], c[5])));
				break;
			case PathIterator.SEG_CLOSE:
				if (!current.equals(start)) {
					segments.add(new Line(current, start));
				}
				current = start;
				break;
			}
		}
		return segments.isEmpty() ? null : new CanonicalConnector(segments.toArray(new IConnectorShape[segments.size()]));
	}
}
