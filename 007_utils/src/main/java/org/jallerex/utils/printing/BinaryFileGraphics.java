/*
 * Records each Graphics2D call either by changing state in the inherited delegate graphics and
 * writing a record, or by reducing the call to a simpler one. Rectangles, ovals, arcs, lines and
 * polygons become Shapes and go through draw or fill, which write the path. Styled text and glyph
 * vectors become filled outlines, and scaled images become a transform. Every record passes
 * through write, which writes the type code and then lets a Values callback write the payload.
 * Bounding-box updates are made before the matching record when calculateBB is set. The
 * constructor writes the version and format records, so they always come before any drawing.
 */
package org.jallerex.utils.printing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.io.IOUtils;

/**
 * Records a page in the binary print file format that BinaryFilePlaybackParser reads: a version
 * record, the page format, one record per change of state or drawing, and an endOfFile record
 * written by dispose. A record is its type code, ended by a zero byte, and its big-endian values.
 * Images are written by id; their data is left in getPendingWrites() for the caller to store as
 * "<id>.png" beside the page.
 */
public class BinaryFileGraphics extends AbstractFileGraphics {

	/**
	 * The format of pages that have no paper, such as imported metafiles.
	 */
	public static final PageFormat ZERO_FORMAT = new PageFormat();

	static {
		// A zero-size paper with an empty imageable area. The static block runs once when the
		// class loads, so ZERO_FORMAT is ready before first use.
		Paper paper = new Paper();
		paper.setSize(0, 0);
		paper.setImageableArea(0, 0, 0, 0);
		ZERO_FORMAT.setPaper(paper);
	}

	/**
	 * Major and minor number, written as two shorts in the first record of every page.
	 */
	private static final short[] VERSION = { 1, 0 };

	/**
	 * Coordinate pairs that follow each PathIterator segment type.
	 */
	private static final int[] SEGMENT_POINTS = { 1, 1, 2, 3, 0 };

	/**
	 * Null once disposed.
	 */
	private DataOutputStream out;

	/**
	 * Writes the payload of one record after its type code. Each call uses an anonymous instance
	 * that captures the method's arguments.
	 */
	private interface Values {
		void write(DataOutputStream data) throws IOException;
	}

	public BinaryFileGraphics(OutputStream stream, Map<Integer, ArrayList<FilePrinterJobImpl.ImageInfo>> images,
			String jobId, int[] imageCount, final PageFormat pageFormat) {
		super(images, jobId, imageCount, pageFormat, null);
		out = new DataOutputStream(stream);
		write(ActionType.version, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeShort(VERSION[0]);
				data.writeShort(VERSION[1]);
			}
		});
		if (pageFormat != null) {
			final Paper paper = pageFormat.getPaper();
			write(ActionType.format, new Values() {
				public void write(DataOutputStream data) throws IOException {
					// One orientation byte, then six doubles: the paper width and height and the
					// imageable x, y, width and height.
					data.writeByte(pageFormat.getOrientation());
					data.writeDouble(paper.getWidth());
					data.writeDouble(paper.getHeight());
					data.writeDouble(paper.getImageableX());
					data.writeDouble(paper.getImageableY());
					data.writeDouble(paper.getImageableWidth());
					data.writeDouble(paper.getImageableHeight());
				}
			});
		}
	}

	/**
	 * Gives this class for chained creation.
	 */
	@Override
	public BinaryFileGraphics setCalculateBB(boolean calculateBB) {
		super.setCalculateBB(calculateBB);
		return this;
	}

	/**
	 * The IOException is rethrown unchecked because the Graphics2D methods that call this cannot
	 * declare it.
	 */
	private void write(ActionType type, Values values) {
		try {
			out.write(IOUtils.toUtfZeroPad(type.getCode()));
			if (values != null)
				values.write(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void writeType(ActionType type) {
		write(type, null);
	}

	private static void writeMatrix(DataOutputStream data, AffineTransform tx) throws IOException {
		// Six doubles in the order getMatrix uses: m00, m10, m01, m11, m02, m12.
		double[] matrix = new double[6];
		tx.getMatrix(matrix);
		for (double value : matrix)
			data.writeDouble(value);
	}

	/**
	 * Winding rule, segments of type and coordinates, and 0xFF at the end.
	 */
	private static void writeShape(DataOutputStream data, Shape shape) throws IOException {
		// A null transform gives the shape's coordinates unchanged.
		PathIterator it = shape.getPathIterator(null);
		data.writeByte(it.getWindingRule());
		float[] coords = new float[6];
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(coords);
			data.writeByte(type);
			// Each segment is written as its type byte and 2 × SEGMENT_POINTS[type] floats: a
			// cubic segment (type 3) has 6 floats and a close (type 4) has none. The 0xFF end
			// marker lies outside the segment types 0 to 4.
			for (int i = 0; i < 2 * SEGMENT_POINTS[type]; i++)
				data.writeFloat(coords[i]);
		}
		data.writeByte(0xFF);
	}

	@Override
	protected void writeStroke(final BasicStroke s) {
		write(ActionType.setStroke, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeFloat(s.getLineWidth());
				data.writeByte(s.getEndCap());
				data.writeByte(s.getLineJoin());
				data.writeFloat(s.getMiterLimit());
				float[] dash = s.getDashArray();
				// A null dash array is written as a count of 0 with no phase. The phase follows
				// only when dashes exist, so a reader must check the count to know whether a phase
				// comes next.
				data.writeShort(dash != null ? dash.length : 0);
				if (dash != null) {
					for (float d : dash)
						data.writeFloat(d);
					data.writeFloat(s.getDashPhase());
				}
			}
		});
	}

	@Override
	protected void writeColor(final Color c) {
		write(ActionType.setColor, new Values() {
			public void write(DataOutputStream data) throws IOException {
				// getRGB packs alpha into the top byte, so transparency is kept.
				data.writeInt(c.getRGB());
			}
		});
	}

	@Override
	protected void writeFont(final Font font) {
		write(ActionType.setFont, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeUTF(font.getName());
				data.writeByte(font.getStyle());
				data.writeFloat(font.getSize2D());
			}
		});
	}

	@Override
	protected void writeFontVariant(final Font font) {
		write(ActionType.setFontVariant, new Values() {
			public void write(DataOutputStream data) throws IOException {
				// Only style and size are written here; the font name is not.
				data.writeByte(font.getStyle());
				data.writeFloat(font.getSize2D());
			}
		});
	}

	@Override
	protected void writeFontTransformed(final Font font) {
		write(ActionType.setFontTransformed, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeUTF(font.getName());
				data.writeByte(font.getStyle());
				data.writeFloat(font.getSize2D());
				writeMatrix(data, font.getTransform());
			}
		});
	}

	@Override
	protected void writeClip(final Shape s) {
		write(ActionType.clip, new Values() {
			public void write(DataOutputStream data) throws IOException {
				writeShape(data, s);
			}
		});
	}

	@Override
	protected void writeTransformedImage(final AffineTransform xform, final FilePrinterJobImpl.ImageInfo info) {
		// The image rectangle is mapped through xform to extend the bounding box. If the dimension
		// is unknown, the box is not extended.
		if (calculateBB && info.getDimension() != null)
			updateBb(xform.createTransformedShape(new Rectangle(info.getDimension())));
		write(ActionType.drawTransformedImage, new Values() {
			public void write(DataOutputStream data) throws IOException {
				// The image is written by id only, with its transform. Its pixels go into the
				// separate "<id>.png".
				data.writeUTF(info.getId());
				writeMatrix(data, xform);
			}
		});
	}

	@Override
	protected void writeImage(final int x, final int y, final FilePrinterJobImpl.ImageInfo info) {
		write(ActionType.drawImage, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeUTF(info.getId());
				data.writeInt(x);
				data.writeInt(y);
			}
		});
	}

	/**
	 * The first use of a name stores the shape; later uses refer to it.
	 */
	@Override
	protected void writeFillShape(final String name, final Shape shape, double scaleX, double scaleY, final Point location,
			final boolean isKnown) {
		if (calculateBB) {
			// The translation is composed first and the scale second, so a shape point p maps to
			// location + (scaleX·p.x, scaleY·p.y).
			AffineTransform t = AffineTransform.getTranslateInstance(location.getX(), location.getY());
			t.scale(scaleX, scaleY);
			updateBb(t.createTransformedShape(shape));
		}
		// Only a mirror flag is written, not the scales themselves: unequal scales such as 1 and
		// -1 mark a mirrored use. writeShapeScale writes lastScale as a record of its own.
		final boolean mirror = scaleX != scaleY;
		write(isKnown ? ActionType.useShape : ActionType.saveShape, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeUTF(name);
				data.writeDouble(location.getX());
				data.writeDouble(location.getY());
				data.writeBoolean(mirror);
				if (!isKnown)
					writeShape(data, shape);
			}
		});
		knownShapes.add(name);
	}

	@Override
	protected void writeShapeScale() {
		write(ActionType.shapeScale, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeDouble(lastScale);
			}
		});
	}

	/**
	 * Ends the page; later calls do nothing. The stream is flushed but stays open.
	 */
	@Override
	public void dispose() {
		if (out == null)
			return;
		writeType(ActionType.endOfFile);
		try {
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		out = null;
		// The delegate graphics that holds the unrecorded state is released as well.
		graphics.dispose();
	}

	@Override
	public void transform(final AffineTransform tx) {
		// The previous transform is pushed before the change. bbTransform is reset to null because
		// the current transform no longer matches it.
		transformAndClipStack.push(graphics.getTransform());
		bbTransform = null;
		// The delegate applies tx, so getTransform returns the combined transform, while the
		// record holds only tx.
		graphics.transform(tx);
		write(ActionType.transform, new Values() {
			public void write(DataOutputStream data) throws IOException {
				writeMatrix(data, tx);
			}
		});
	}

	@Override
	public void setPaint(final Paint paint) {
		// Null or an unchanged paint writes nothing, so setting the same colour again adds no
		// record.
		if (paint == null || paint.equals(graphics.getPaint()))
			return;
		graphics.setPaint(paint);
		if (paint instanceof Color) {
			write(ActionType.setColorPaint, new Values() {
				public void write(DataOutputStream data) throws IOException {
					data.writeInt(((Color) paint).getRGB());
				}
			});
		} else if (paint instanceof GradientPaint) {
			final GradientPaint g = (GradientPaint) paint;
			write(ActionType.setGradientPaint, new Values() {
				public void write(DataOutputStream data) throws IOException {
					// The two points are narrowed to floats. The gradient is written as its two
					// points and two colours; the cyclic flag is not written.
					data.writeFloat((float) g.getPoint1().getX());
					data.writeFloat((float) g.getPoint1().getY());
					data.writeInt(g.getColor1().getRGB());
					data.writeFloat((float) g.getPoint2().getX());
					data.writeFloat((float) g.getPoint2().getY());
					data.writeInt(g.getColor2().getRGB());
				}
			});
		} else {
			// Other paints are not recorded; playback goes back to its own paint.
			writeType(ActionType.resetPaint);
		}
	}

	@Override
	public Paint getPaint() {
		return graphics.getPaint();
	}

	@Override
	public void draw(final Shape s) {
		// The stroked outline, not the bare path, extends the box, because a wide line reaches
		// past its path.
		updateBb(getStroke().createStrokedShape(s));
		write(ActionType.drawShape, new Values() {
			public void write(DataOutputStream data) throws IOException {
				writeShape(data, s);
			}
		});
	}

	@Override
	public void fill(final Shape s) {
		updateBb(s);
		write(ActionType.fillShape, new Values() {
			public void write(DataOutputStream data) throws IOException {
				writeShape(data, s);
			}
		});
	}

	private void updateTextBb(String str, float x, float y) {
		if (calculateBB) {
			// String bounds are relative to the baseline origin, so they are offset by x and y.
			// Example: bounds (0, -10, 50, 12) drawn at (100, 200) add (100, 190, 50, 12).
			Rectangle2D r = getFont().getStringBounds(str, getFontRenderContext());
			updateBb(new Rectangle2D.Double(r.getX() + x, r.getY() + y, r.getWidth(), r.getHeight()));
		}
	}

	@Override
	public void drawString(final String str, final int x, final int y) {
		updateTextBb(str, x, y);
		write(ActionType.drawStringInt, new Values() {
			public void write(DataOutputStream data) throws IOException {
				// writeUTF writes a two-byte length and then modified UTF-8. A string whose
				// encoding exceeds 65535 bytes throws, and write rethrows that unchecked.
				data.writeUTF(str);
				data.writeInt(x);
				data.writeInt(y);
			}
		});
	}

	@Override
	public void drawString(final String str, final float x, final float y) {
		updateTextBb(str, x, y);
		write(ActionType.drawStringFloat, new Values() {
			public void write(DataOutputStream data) throws IOException {
				data.writeUTF(str);
				data.writeFloat(x);
				data.writeFloat(y);
			}
		});
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	/**
	 * Styled text is drawn as glyph outlines.
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		// The layout draws onto this object, so its output arrives as calls recorded by the other
		// methods here.
		new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// The outline is placed at (x, y) and recorded as fillShape, so no font record is needed
		// for it.
		fill(g.getOutline(x, y));
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		// The image's own size is scaled to width × height: a 100×50 image drawn at 200×100 gets
		// scale 2 on both axes and a translation to (x, y). getWidth(null) must already know the
		// size.
		return drawImage(img, new AffineTransform(width / (double) img.getWidth(null), 0, 0,
				height / (double) img.getHeight(null), x, y), observer);
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The filter result is a new image, and that image is what gets recorded.
		drawImage(op != null ? op.filter(img, null) : img, x, y, null);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		// Background colours, source rectangles, rendered images and area copies are not
		// supported; these calls throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	@Override
	public void clearRect(int x, int y, int width, int height) {
		// Clearing is recorded as a fill between two setPaint calls, and the old paint is restored
		// afterwards. Each setPaint writes a record only when the paint actually changes.
		Paint paint = getPaint();
		setPaint(getBackground());
		fillRect(x, y, width, height);
		setPaint(paint);
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// A filled arc is closed as a pie to the centre; a drawn arc stays open.
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// With no points nothing is written. A single point gives a path holding only a moveTo.
		if (nPoints == 0)
			return;
		GeneralPath path = new GeneralPath();
		path.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++)
			path.lineTo(xPoints[i], yPoints[i]);
		draw(path);
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// Polygon closes itself, unlike the open path built by drawPolyline.
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	// ** State that is not recorded **

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return graphics.hit(rect, s, onStroke);
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		return graphics.getDeviceConfiguration();
	}

	@Override
	public void setComposite(Composite comp) {
		graphics.setComposite(comp);
	}

	@Override
	public Composite getComposite() {
		return graphics.getComposite();
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		graphics.setRenderingHint(hintKey, hintValue);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return graphics.getRenderingHint(hintKey);
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		graphics.setRenderingHints(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		graphics.addRenderingHints(hints);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return graphics.getRenderingHints();
	}

	@Override
	public void setBackground(Color color) {
		// The background lives only in the delegate; clearRect reads it back to choose its fill
		// paint.
		graphics.setBackground(color);
	}

	@Override
	public Color getBackground() {
		return graphics.getBackground();
	}
}
