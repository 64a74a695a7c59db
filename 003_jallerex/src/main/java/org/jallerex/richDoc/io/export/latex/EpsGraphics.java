/*
 * Turns each fill and image call into PostScript text. For each one, begin opens a gsave and
 * applies the current clip, path writes the shape through the page transform, and a grestore
 * closes it. printHeader builds page, which maps user space, after the graphics transform, into
 * EPS points with the box's lower-left corner at the origin. So setScale and setBoundingBox come
 * before printHeader, and drawing comes after it. GradientPaint becomes an axial shading clipped
 * to the shape; any other paint fills with the current color.
 */
package org.jallerex.richDoc.io.export.latex;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.PrintWriter;

import org.jallerex.richDoc.io.export.ShapeGraphics;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.math.MathUtils;

/**
 * Graphics2D that writes encapsulated PostScript. The scale and the bounding box, which is given
 * in scaled coordinates, are set before printHeader; the box becomes the EPS page. Text is written
 * as outlines, images over white; dispose ends the file.
 */
public class EpsGraphics extends ShapeGraphics {

	private PrintWriter out;
	private double scale = 1;
	private Rectangle boundingBox;
	/**
	 * Null until printHeader sets it.
	 */
	private AffineTransform page;

	public EpsGraphics(PrintWriter out) {
		this.out = out;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setBoundingBox(Rectangle boundingBox) {
		this.boundingBox = boundingBox;
	}

	public void printHeader() {
		out.println("%!PS-Adobe-3.0 EPSF-3.0");
		// %%BoundingBox takes integers, so the size is rounded up; the HiRes line keeps three
		// decimals. Both start at 0 0 because page shifts the box's corner there.
		out.println("%%BoundingBox: 0 0 " + MathUtils.ceil(boundingBox.getWidth()) + " " + MathUtils.ceil(boundingBox.getHeight()));
		out.println("%%HiResBoundingBox: 0 0 " + n(boundingBox.getWidth()) + " " + n(boundingBox.getHeight()));
		out.println("%%EndComments");
		// PostScript's y grows upward from the bottom of the box.
		page = new AffineTransform(1, 0, 0, -1, -boundingBox.getLeft(), boundingBox.getBottom());
		// The scale acts on user coordinates first, so the box is in scaled units. With box left
		// 10, bottom 110 and scale 2, the user point (5, 55) maps to (0, 0).
		page.scale(scale, scale);
	}

	@Override
	public void fill(Shape s) {
		begin();
		// The graphics transform is applied here, and path then applies page.
		Shape shape = graphics.getTransform().createTransformedShape(s);
		path(shape);
		Paint paint = graphics.getPaint();
		// The gradient ends go through the same two transforms as the shape because shfill works
		// in page coordinates. The shape becomes the clip, and Extend true paints beyond the ends
		// in the end colors, so the whole shape is covered.
		if (paint instanceof GradientPaint) {
			GradientPaint p = (GradientPaint) paint;
			AffineTransform t = new AffineTransform(page);
			t.concatenate(graphics.getTransform());
			Point2D p1 = t.transform(p.getPoint1(), null);
			Point2D p2 = t.transform(p.getPoint2(), null);
			out.println(rule(shape) + "clip << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [" + n(p1.getX()) + " " + n(p1.getY()) + " " + n(p2.getX()) + " " + n(p2.getY())
					+ "] /Extend [true true] /Function << /FunctionType 2 /Domain [0 1] /C0 [" + rgb(p.getColor1()) + "] /C1 [" + rgb(p.getColor2()) + "] /N 1 >> >> shfill");
		} else {
			out.println(rgb(graphics.getColor()) + " setrgbcolor " + rule(shape) + "fill");
		}
		// Pairs with the gsave in begin, dropping this drawing's clip and color.
		out.println("grestore");
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// Pixels are flattened onto white because colorimage takes plain RGB without alpha.
		BufferedImage image = BitmapUtils.rgbCopy(BitmapUtils.toBufferedImage(img), Color.WHITE);
		AffineTransform t = new AffineTransform(page);
		t.concatenate(graphics.getTransform());
		// Page, then the graphics transform, then the image's own: each image pixel lands where it
		// would on a screen graphics.
		t.concatenate(xform);
		double[] m = new double[6];
		t.getMatrix(m);
		begin();
		out.println("[" + n(m[0]) + " " + n(m[1]) + " " + n(m[2]) + " " + n(m[3]) + " " + n(m[4]) + " " + n(m[5]) + "] concat");
		// A one-row buffer of three bytes per pixel, which readhexstring refills for each row.
		out.println("/row " + image.getWidth() * 3 + " string def");
		// Row 0 of the data lies at y 0 to 1, where the transform puts the image's top row.
		out.println(image.getWidth() + " " + image.getHeight() + " 8 [1 0 0 1 0 0] {currentfile row readhexstring pop} false 3 colorimage");
		for (int y = 0; y < image.getHeight(); y++) {
			StringBuilder line = new StringBuilder();
			for (int x = 0; x < image.getWidth(); x++) {
				// Six hex digits per pixel with alpha masked off, e.g. pure red gives ff0000.
				line.append(String.format("%06x", image.getRGB(x, y) & 0xffffff));
			}
			out.println(line);
		}
		out.println("grestore");
		return true;
	}

	/**
	 * Ends the page and the file.
	 */
	@Override
	public void dispose() {
		out.println("showpage");
		out.println("%%EOF");
		// Flushes so the trailer is written out before super.dispose.
		out.flush();
		super.dispose();
	}

	/**
	 * Saves the graphics state and sets the clip; grestore ends each drawing.
	 */
	private void begin() {
		out.println("gsave");
		// getDeviceClip has already applied the graphics transform; path adds page.
		Shape clip = getDeviceClip();
		if (clip != null) {
			path(clip);
			// newpath clears the clip's path so the next path starts empty.
			out.println(rule(clip) + "clip newpath");
		}
	}

	private void path(Shape shape) {
		double[] c = new double[6];
		// x and y track the current point, which the quadratic case needs. After closepath they
		// return to the subpath's start, as PostScript's current point does.
		double x = 0;
		double y = 0;
		double startX = 0;
		double startY = 0;
		for (PathIterator it = shape.getPathIterator(page); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				out.println(n(x = startX = c[0]) + " " + n(y = startY = c[1]) + " moveto");
				break;
			case PathIterator.SEG_LINETO:
				out.println(n(x = c[0]) + " " + n(y = c[1]) + " lineto");
				break;
			// The controls are P0 + 2/3(Q − P0) and P2 + 2/3(Q − P2): P0 (0, 0), Q (3, 3) and P2
			// (6, 0) give (2, 2) and (4, 2).
			case PathIterator.SEG_QUADTO:
				// PostScript has cubic curves only; the quadratic one is raised to cubic.
				out.println(n(x + 2 * (c[0] - x) / 3) + " " + n(y + 2 * (c[1] - y) / 3) + " " + n(c[2] + 2 * (c[0] - c[2]) / 3) + " "
						+ n(c[3] + 2 * (c[1] - c[3]) / 3) + " " + n(x = c[2]) + " " + n(y = c[3]) + " curveto");
				break;
			case PathIterator.SEG_CUBICTO:
				out.println(n(c[0]) + " " + n(c[1]) + " " + n(c[2]) + " " + n(c[3]) + " " + n(x = c[4]) + " " + n(y = c[5]) + " curveto");
				break;
			case PathIterator.SEG_CLOSE:
				out.println("closepath");
				x = startX;
				y = startY;
				break;
			}
		}
	}

	private static String rule(Shape shape) {
		// The shape's own winding rule decides between eofill or eoclip and the plain non-zero
		// operators.
		return shape.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD ? "eo" : "";
	}

	private static String rgb(Color color) {
		return n(color.getRed() / 255.) + " " + n(color.getGreen() / 255.) + " " + n(color.getBlue() / 255.);
	}

	/**
	 * A number with at most three decimals.
	 */
	private static String n(double value) {
		// Math.round rounds half up, so 1.23456 becomes "1.235" and 2 is written as "2.0", which
		// PostScript reads as a real.
		return String.valueOf(Math.round(value * 1000) / 1000.);
	}
}
