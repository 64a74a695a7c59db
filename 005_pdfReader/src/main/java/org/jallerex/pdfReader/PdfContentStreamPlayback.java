/*
 * Draws a PDF content stream onto a Graphics2D. A ContentStreamParser splits the bytes into
 * operators and their operands and calls processOperator for each one. processOperator then acts
 * on one of several kinds of state: the path being built in a lazily created GeneralPath, which
 * painting, clipping and n consume; a stack of GraphicsState snapshots; the text matrices; and the
 * cached fonts. The state stack must hold an entry before any operator runs, because almost every
 * handler reads stateStack.peek(); paintPage and paintPageInner push that first entry. Fonts,
 * images and ExtGState entries are looked up through the reader under the page's /Resources. Fonts
 * with char procs are drawn by replaying each glyph's own stream in a nested playback on the same
 * Graphics2D.
 */
package org.jallerex.pdfReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;

public class PdfContentStreamPlayback {

	/**
	 * Holds the PDF graphics state. clone gives the copy its own transform, but every other
	 * reference, including the dashArray array and the clip Shape, is shared with the original, so
	 * these fields must be replaced rather than changed in place.
	 */
	public static class GraphicsState implements Cloneable {

		AffineTransform transform;

		float lineWidth = 0.1f;

		/**
		 * Starts at 0; applyStroke raises it to at least 1 because BasicStroke rejects miter
		 * limits below 1.
		 */
		float miterLimit;

		/**
		 * Set to the last end point by m, l, c, v and y; bezierStart reads the GeneralPath's
		 * current point instead.
		 */
		public org.jallerex.utils.geom.geom2d.Point current;

		public Color /* RGB */strokingColor = Color.BLACK;

		public Color /* RGB */nonStrokingColor = Color.BLACK;

		public Shape clipPath;

		public float dashPhase;

		public float[] dashArray;

		/**
		 * Passed to BasicStroke unchanged; PDF's cap and join codes 0, 1 and 2 match BasicStroke's
		 * butt/round/square and miter/round/bevel constants.
		 */
		public int lineCap;

		public int lineJoin;

		/**
		 * Copies the Graphics2D transform and takes its current clip as the starting state.
		 */
		public GraphicsState(Graphics2D g) {
			this.transform = (AffineTransform) g.getTransform().clone();
			this.clipPath = g.getClip();
		}

		/**
		 * Restores this state's transform and clip onto g; a null clipPath passed to setClip
		 * removes clipping.
		 */
		public void apply(Graphics2D g) {
			g.setTransform(transform);
			Shape c = g.getClip();
			if (c != clipPath)
				g.setClip(clipPath);
		}

		public void applyStroke(Graphics2D g) {
			// BasicStroke throws on an empty dash array, so a null or empty array gives a solid
			// line.
			if (dashArray != null && dashArray.length != 0)
				g.setStroke(new BasicStroke(lineWidth, lineCap, lineJoin, Math
						.max(miterLimit, 1), dashArray, dashPhase));
			else
				g.setStroke(new BasicStroke(lineWidth, lineCap, lineJoin, Math
						.max(miterLimit, 1)));
		}

		public GraphicsState clone() {
			try {
				GraphicsState clone = (GraphicsState) super.clone();
				clone.transform = (AffineTransform) transform.clone();
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new InternalError();
			}
		}

		/**
		 * After the concatenation the user space changes, so the clip is mapped by the inverse of
		 * t to keep the same device area, matching what g.getClip reports after g.transform(t). A
		 * matrix that cannot be inverted, such as one with a zero scale, ends in a wrapped
		 * exception.
		 */
		public void transform(AffineTransform t) {
			transform.concatenate(t);
			try {
				clipPath = t.createInverse().createTransformedShape(clipPath);
			} catch (NoninvertibleTransformException e) {
				throw Exceptions.wrap(e);
			}
		}
	}

	private byte[] content;

	private PdfDictionary page;

	private PdfReader reader;

	private Graphics2D g;

	public PdfContentStreamPlayback(Graphics2D g, PdfReader parser,
			PdfDictionary page) throws IOException {
		this.g = g;
		this.page = page;
		this.reader = parser;
		// The page's content bytes are loaded at once; reader and page are kept for looking up
		// resources.
		this.content = parser.getPageContent(page);
	}

	/**
	 * Leaves reader and page null; showTexts uses this to replay one glyph's content stream.
	 */
	public PdfContentStreamPlayback(Graphics2D g, byte[] content)
			throws IOException {
		this.g = g;
		this.content = content;
	}

	public void paintPage(int height, Point offset, int scale) {
		// Moves the origin down by height so PDF's bottom-up page fits in the view, and turns the
		// zoom step into a factor: step 0 gives 1.75 and step 2 gives 1.75 * 1.44 = 2.52.
		paintPage(new Vector(offset.x, offset.y + height), 1.75 * Math.pow(
				1.2, scale));
	}

	public void paintPage(Vector offset, double scale) {
		MySwingUtils.setAntialiasing(g, true);
		MySwingUtils.setTextAntialiasing(g, true);
		g.translate(offset.getDx(), offset.getDy());
		// The negative y scale flips the axis so PDF's upward y also points up on screen; the
		// first state is pushed after this so it records the page transform.
		g.scale(scale, -scale);
		stateStack.push(new GraphicsState(g));
		paintPageInner();
	}

	protected void paintPageInner() {
		// A nested playback starts with an empty stack and takes g's current transform and clip as
		// its base state.
		if (stateStack.isEmpty())
			stateStack.push(new GraphicsState(g));
		if (content != null)
			try {
				new ContentStreamParser(reader, content) {

					protected void processOperator(String operator,
							Object[] operands) throws IOException {
						PdfContentStreamPlayback.this.processOperator(operator,
								operands);
					}
				}.parse();
			} catch (IOException e) {
				// A parse error is printed, and the rest of the stream is not drawn.
				e.printStackTrace();
			}
	}

	private Stack<GraphicsState> stateStack = new Stack<GraphicsState>();

	/**
	 * Null until a path operator adds a segment; set back to null after each stroke, fill, clip or
	 * n.
	 */
	GeneralPath path;

	/**
	 * Makes sure each unsupported operator is reported only once per playback.
	 */
	private HashSet<String> unknowns = new HashSet<String>();

	private PdfFont pdfFont;

	private double fontSize;

	/**
	 * tfLM is the start of the current text line and tfM the text position moved along by drawn
	 * glyphs; both carry the y flip added in setTextMatrix.
	 */
	private AffineTransform tfLM;

	private AffineTransform tfM;

	private double tL;

	protected void processOperator(String operator,
			Object[] operands) throws IOException {
		if (operator.equals("q")) {
			g.getTransform();
			stateStack.push(stateStack.peek().clone());
		} else if (operator.equals("Q")) {
			// g itself is not on the stack, so after popping, the restored state's transform and
			// clip have to be written back to it.
			stateStack.pop();
			stateStack.peek().apply(g);
		} else if (operator.equals("cm")) {
			// The six operands a b c d e f are in the same order that AffineTransform(double[])
			// reads m00 m10 m01 m11 m02 m12.
			AffineTransform t = new AffineTransform(toNumbers(operands));
			stateStack.peek().transform(t);
			// The matrix goes both into the state, so that Q and clone can use it, and into g, so
			// that drawing uses it.
			g.transform(t);
		} else if (operator.equals("gs")) {
			setExtState((String) operands[0]);
		} else if (operator.equals("w")) {
			float lw = fNumber(operands);
			stateStack.peek().lineWidth = lw;
		} else if (operator.equals("j")) {
			stateStack.peek().lineJoin = integer(operands);
		} else if (operator.equals("J")) {
			stateStack.peek().lineCap = integer(operands);
		} else if (operator.equals("d")) {
			stateStack.peek().dashArray = toFloats((Object[]) operands[0]);
			stateStack.peek().dashPhase = fNumber(operands[1]);
		} else if (operator.equals("M")) {
			stateStack.peek().miterLimit = fNumber(operands);
		} else if (operator.equals("m")) {
			moveTo(point(operands));
		} else if (operator.equals("l")) {
			lineTo(point(operands));
		} else if (operator.equals("c")) {
			bezierTo(points(operands));
		} else if (operator.equals("v")) {
			bezierStart(points(operands));
		} else if (operator.equals("y")) {
			bezierEnd(points(operands));
		} else if (operator.equals("h")) {
			closeByLine();
		} else if (operator.equals("n")) {
			flushPath();
		} else if (operator.equals("re")) {
			rectangle(points(operands));
		} else if (operator.equals("BT")) {
			beginText();
		} else if (operator.equals("ET")) {
			endText();
		} else if (operator.equals("Tf")) {
			setFont(operands);
		} else if (operator.equals("Tm")) {
			setTextMatrix(new AffineTransform(toNumbers(operands)));
		} else if (operator.equals("TL")) {
			setTextLeading(number(operands));
		} else if (operator.equals("Td")) {
			moveTextMatrix(new Vector(toNumbers(operands)));
		} else if (operator.equals("TJ")) {
			showTexts((Object[]) operands[0]);
		} else if (operator.equals("Tj")) {
			showTexts(new Object[] { operands[0] });
		} else if (operator.equals("'")) {
			moveTextMatrixToNextLine();
			showTexts(new Object[] { operands[0] });
		} else if (operator.equals("T*")) {
			moveTextMatrixToNextLine();
		} else if (operator.equals("S") || operator.equals("s")) {
			// Capital S strokes the path as it is; lowercase s closes it first.
			stroke(Character.isLowerCase(operator.charAt(0)));
		} else if (operator.equals("f") || operator.equals("f*")
				|| operator.equals("F")) {
			fill(operator.endsWith("*"));
		} else if (operator.equals("B") || operator.equals("B*")
				|| operator.equals("b") || operator.equals("b*")) {
			// fill clears path, so the path is kept here and put back for the stroke that follows;
			// b and b* also close it.
			GeneralPath filled = getPath();
			fill(operator.endsWith("*"));
			path = filled;
			stroke(Character.isLowerCase(operator.charAt(0)));
		} else if (operator.equals("i")) {
			ignore(operator);
		} else if (operator.equals("g") || operator.equals("G")) {
			// Lowercase operators set the fill color and uppercase the stroke color; setColor
			// decides by the case of the first letter.
			setColor(grayColor(number(operands)), operator);
		} else if (operator.equals("rg") || operator.equals("RG")) {
			setColor(rgbColor(toNumbers(operands)), operator);
		} else if (operator.equals("k") || operator.equals("K")) {
			setColor(cmykColor(toNumbers(operands)), operator);
		} else if (operator.equals("W")) {
			// Clips at once with the current path and then drops it, so a following n finds
			// nothing to discard.
			clip(true);
		} else if (operator.equals("W*")) {
			clip(false);
		} else if (operator.equals("BI")) {
			drawInlineImage((PdfImage) operands[0]);
		} else if (operator.equals("Do")) {
			paintObject((String) operands[0]);
		} else if (operator.equals("d1")) {
			processCharProcProlog(operator, toNumbers(operands));
		} else {
			if (!unknowns.contains(operator)) {
				System.err.println("unknown operator " + operator);
				unknowns.add(operator);
			}
		}
	}

	/**
	 * Looks up /Resources, then /XObject, then the name; /Form objects go to paintForm, and every
	 * other subtype is treated as an image stream.
	 */
	private void paintObject(String name) throws IOException {
		Map<String, Object> res = reader.resolveDict(page, "/Resources");
		Map<String, Object> objects = reader.resolveDict(res, "/XObject");
		IDictionary object = (IDictionary) reader.resolve(objects, name);
		String subtype = (String) object.getDictionary().get("/Subtype");
		if ("/Form".equals(subtype))
			paintForm(subtype);
		else
			paintImage((IStreamObject) object);
	}

	private void paintForm(String subtype) {
		System.err.println("Painting forms not yet implemented");
	}

	private void paintImage(IStreamObject object) throws IOException {
		PdfImage image = new PdfImage(reader, object);
		BufferedImage buffered = image.createImage();
		if (buffered == null)
			return;
		AffineTransform t = new AffineTransform();
		// Puts the image in the unit square with row 0 at the top: pixel (px, py) goes to (px/w, 1
		// - py/h), so in a 200 x 100 image pixel (100, 0) lands at (0.5, 1). The current cm matrix
		// sets the real size.
		t.scale(1.0 / buffered.getWidth(), -1.0 / buffered.getHeight());
		t.translate(0, -buffered.getHeight());
		g.drawImage(buffered, t, null);
	}

	/**
	 * Resolves the named entry under /Resources and /ExtGState and builds a PdfExtState from it.
	 */
	private void setExtState(String stateName) throws IOException {
		Map<String, Object> res = reader.resolveDict(page, "/Resources");
		Map<String, Object> stateDict = reader.resolveDict(res, "/ExtGState");
		new PdfExtState(reader.resolveDict(stateDict,
				stateName), reader);
	}

	private void processCharProcProlog(String operator, double[] operands) {
		// nop
	}

	private void drawInlineImage(PdfImage data) {
		BufferedImage buffered;
		// An image mask is painted in the current fill color; other inline images keep their own
		// colors. Both use the same unit-square mapping as paintImage.
		if (data.isImageMask())
			buffered = data.createImageByMask(stateStack.peek().nonStrokingColor);
		else
			buffered = data.createImage();
		if (buffered == null)
			return;
		AffineTransform t = new AffineTransform();
		t.scale(1.0 / buffered.getWidth(), -1.0 / buffered.getHeight());
		t.translate(0, -buffered.getHeight());
		g.drawImage(buffered, t, null);
	}

	private void showTexts(Object[] array) throws IOException {
		g.setColor(stateStack.peek().nonStrokingColor);
		if (!pdfFont.hasCharProcs()) {
			// Advance along the baseline in text space, collected over the whole array.
			double x = 0;
			g.setFont(pdfFont.createFont(fontSize));
			FontMetrics fm = g.getFontMetrics();
			AffineTransform old = g.getTransform();
			g.transform(tfM);
			boolean metricless = pdfFont.isMetricless();
			boolean symbol = pdfFont.isSymbol();
			for (Object o : array)
				if (o instanceof PdfStringConstant) {
					String s = ((PdfStringConstant) o).getValue();
					if (symbol)
						s = translateSymbolString(s);
					g.drawString(s, (float) x, 0);
					// Metricless fonts do not move forward after a string, so only the numbers in
					// the array shift later strings.
					if (!metricless)
						x += fm.getStringBounds(s, g).getBounds2D().getWidth();
				} else if (o instanceof Number)
					x -= ((Number) o).doubleValue() * fontSize / 1000;
			// Moves the text matrix by the total advance so the next text operator continues from
			// there.
			tfM.translate(x, 0);
			g.setTransform(old);
		} else
			for (Object o : array)
				if (o instanceof PdfStringConstant) {
					String s = ((PdfStringConstant) o).getValue();
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						IndirectObject proc = pdfFont.getCharProc(c, reader);
						byte[] text = IOUtils.loadBinaryFile(proc
								.getStreamDecoded());
						AffineTransform old = g.getTransform();
						g.transform(tfM);
						// The text matrix has y flipped, so -fontSize turns the glyph's upward y
						// back up before the font matrix is applied.
						g.scale(fontSize, -fontSize);
						g.transform(pdfFont.getTransform());
						PdfContentStreamPlayback nested = new PdfContentStreamPlayback(
								g, text);
						nested.paintPageInner();
						g.setTransform(old);
						// The width is found by the char code minus the first code in the range
						// and scaled by the font matrix and the size: width 500, x scale 0.001 and
						// size 10 give 5.
						tfM.translate(pdfFont.getWidths()[c - pdfFont.getCharRange().getFrom()]
								* pdfFont.getTransform().getScaleX() * fontSize, 0);
					}
				} else if (o instanceof Number) {
					double x = ((Number) o).doubleValue() * fontSize / 1000;
					tfM.translate(-x, 0);
				}
	}

	private String translateSymbolString(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char o = s.charAt(i);
			// A result of 0 means there is no entry; the original char is then kept and reported.
			char c = SymbolFontMap.getInstance().get(o);
			if (c != 0)
				b.append(c);
			else {
				System.err.println("No symbol char with code " + (int) o);
				b.append(o);
			}
		}
		return b.toString();
	}

	private void moveTextMatrixToNextLine() {
		// Moves down by the leading; moveTextMatrix negates dy because the text matrices are
		// y-flipped.
		moveTextMatrix(new Vector(0, -tL));
	}

	private void moveTextMatrix(Vector vector) {
		// Td offsets are measured from the start of the line, so tfM starts from tfLM and moves;
		// tfLM then becomes a copy of the result.
		tfM = tfLM;
		tfM.translate(vector.getDx(), -vector.getDy());
		tfLM = (AffineTransform) tfM.clone();
	}

	private void setTextMatrix(AffineTransform transform) {
		tfM = (AffineTransform) transform.clone();
		// Java draws glyphs with y pointing down, so the flip makes text upright under the page's
		// flipped transform.
		tfM.scale(1.0, -1.0);
		tfLM = (AffineTransform) tfM.clone();
	}

	private void setTextLeading(double leading) {
		tL = leading;
	}

	private void setFont(Object[] operands) throws IOException {
		// The operands are the resource name and then the size; a size that is not a Double throws
		// ClassCastException.
		fontSize = (Double) operands[1];
		String fontName = (String) operands[0];
		pdfFont = getFontByName(fontName);
	}

	/**
	 * Keyed by the font's resource name; each playback has its own cache.
	 */
	private Hashtable<String, PdfFont> fontCache = new Hashtable<String, PdfFont>();

	private PdfFont getFontByName(String fontName) throws IOException {
		if (fontCache.containsKey(fontName))
			return fontCache.get(fontName);
		Map<String, Object> res = reader.resolveDict(page, "/Resources");
		Map<String, Object> fontDict = reader.resolveDict(res, "/Font");
		PdfFont font = new PdfFont(reader
				.resolveDict(fontDict, fontName), reader);
		fontCache.put(fontName, font);
		return font;
	}

	private void beginText() {
		// BT sets the text matrix to identity and the leading to 0.
		setTextMatrix(new AffineTransform());
		tL = 0.0;
	}

	private void endText() {
	}

	private void rectangle(org.jallerex.utils.geom.geom2d.Point[] points) {
		// The four re operands arrive as two points, (x, y) and (width, height); the path then
		// goes around the corners that Rectangle reports and returns to the first one, without
		// closePath.
		Rectangle r = new Rectangle(points[0].getX(), points[0].getY(),
				points[1].getX(), points[1].getY());
		org.jallerex.utils.geom.geom2d.Point p1 = r.getTopLeft();
		org.jallerex.utils.geom.geom2d.Point p2 = r.getBottomRight();
		getPath().moveTo((float) p1.getX(), (float) p1.getY());
		getPath().lineTo((float) p1.getX(), (float) p2.getY());
		getPath().lineTo((float) p2.getX(), (float) p2.getY());
		getPath().lineTo((float) p2.getX(), (float) p1.getY());
		getPath().lineTo((float) p1.getX(), (float) p1.getY());
	}

	private void setColor(Color color, String operator) {
		boolean stroking = Character.isUpperCase(operator.charAt(0));
		if (stroking) {
			stateStack.peek().strokingColor = color;
		} else {
			stateStack.peek().nonStrokingColor = color;
		}
	}

	private Color grayColor(double d) {
		// Maps 0..1 to 0..255, so 0.2 gives 51; values outside 0..1 produce channels that Color
		// rejects with IllegalArgumentException.
		int i = MathUtils.round(d * 255);
		return new Color(i, i, i);
	}

	private Color rgbColor(double rgb[]) {
		return new Color(MathUtils.round(rgb[0] * 255), MathUtils
				.round(rgb[1] * 255), MathUtils.round(rgb[2] * 255));
	}

	/**
	 * Returns a color in RGB space from the given color specified in CMYK space
	 */
	private Color cmykColor(double[] cmyk) {
		int c = MathUtils.round(cmyk[0] * 255);
		int m = MathUtils.round(cmyk[1] * 255);
		int y = MathUtils.round(cmyk[2] * 255);
		int k = MathUtils.round(cmyk[3] * 255);

		// Adds black to each ink and then inverts it: C=1, M=0, Y=0, K=0.2 gives k=51,
		// c=204+51=255 and m=0+51=51, which is RGB (0, 204, 204).
		c = MathUtils.div(c * (255 - k), 255) + k;
		m = MathUtils.div(m * (255 - k), 255) + k;
		y = MathUtils.div(y * (255 - k), 255) + k;

		return new Color(255 - c, 255 - m, 255 - y);
	}

	private float fNumber(Object[] operands) {
		return ((Number) operands[0]).floatValue();
	}

	private int integer(Object[] operands) {
		return ((Number) operands[0]).intValue();
	}

	private float fNumber(Object operand) {
		return ((Number) operand).floatValue();
	}

	/**
	 * Unlike fNumber and integer, this accepts only a Double operand.
	 */
	private double number(Object[] operands) {
		return (Double) operands[0];
	}

	private void clip(boolean nonzero) {
		// The path is copied so the winding rule is set on the copy, and the clip is intersected
		// with g's clip. Storing the result in the state lets Q bring back the earlier clip.
		GeneralPath clipPath = (GeneralPath) getPath().clone();
		clipPath.setWindingRule(nonzero ? Path2D.WIND_NON_ZERO
				: Path2D.WIND_EVEN_ODD);
		g.clip(clipPath);
		stateStack.peek().clipPath = g.getClip();
		flushPath();
	}

	private void flushPath() {
		path = null;
	}

	private void closeByLine() {
		getPath().closePath();
	}

	private void stroke(boolean close) {
		if (close)
			getPath().closePath();
		// Stroke attributes are read from the state only when painting, so w, J, j, d and M apply
		// to later strokes.
		stateStack.peek().applyStroke(g);
		g.setColor(stateStack.peek().strokingColor);
		g.draw(getPath());
		path = null;
	}

	private void fill(boolean evenodd) {
		getPath().setWindingRule(
				evenodd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		g.setColor(stateStack.peek().nonStrokingColor);
		g.fill(getPath());
		path = null;
	}

	private void lineTo(org.jallerex.utils.geom.geom2d.Point point) {
		stateStack.peek().current = point;
		getPath().lineTo((float) point.getX(), (float) point.getY());
	}

	private void bezierTo(org.jallerex.utils.geom.geom2d.Point points[]) {
		stateStack.peek().current = points[points.length - 1];
		getPath().curveTo((float) points[0].getX(), (float) points[0].getY(),
				(float) points[1].getX(), (float) points[1].getY(),
				(float) points[2].getX(), (float) points[2].getY());
	}

	private void bezierStart(org.jallerex.utils.geom.geom2d.Point points[]) {
		// For v, the first control point is the current point, taken from the path.
		Point2D start = getPath().getCurrentPoint();
		stateStack.peek().current = points[points.length - 1];
		getPath().curveTo((float) start.getX(), (float) start.getY(),
				(float) points[0].getX(), (float) points[0].getY(),
				(float) points[1].getX(), (float) points[1].getY());
	}

	private void bezierEnd(org.jallerex.utils.geom.geom2d.Point points[]) {
		stateStack.peek().current = points[points.length - 1];
		// For y, the second control point is the end point itself.
		getPath().curveTo((float) points[0].getX(), (float) points[0].getY(),
				(float) points[1].getX(), (float) points[1].getY(),
				(float) points[1].getX(), (float) points[1].getY());
	}

	private void moveTo(org.jallerex.utils.geom.geom2d.Point point) {
		stateStack.peek().current = point;
		getPath().moveTo((float) point.getX(), (float) point.getY());
	}

	public GeneralPath getPath() {
		if (path == null)
			path = new GeneralPath();
		return path;
	}

	private org.jallerex.utils.geom.geom2d.Point point(Object[] operands) {
		return new org.jallerex.utils.geom.geom2d.Point(((Double) operands[0])
				.doubleValue(), ((Double) operands[1]).doubleValue());
	}

	private org.jallerex.utils.geom.geom2d.Point[] points(Object[] operands) {
		// Pairs the operands into points; an odd count makes operands[i + 1] run past the end and
		// throw.
		org.jallerex.utils.geom.geom2d.Point[] points = new org.jallerex.utils.geom.geom2d.Point[operands.length / 2];
		for (int i = 0; i < operands.length; i += 2) {
			points[i / 2] = new org.jallerex.utils.geom.geom2d.Point(
					((Double) operands[i]).doubleValue(),
					((Double) operands[i + 1]).doubleValue());
		}
		return points;
	}

	private void ignore(String operator) {
		// nop
	}

	private double[] toNumbers(Object[] operands) {
		double[] numbers = new double[operands.length];
		for (int i = 0; i < operands.length; i++)
			numbers[i] = ((Number) operands[i]).doubleValue();
		return numbers;
	}

	private float[] toFloats(Object[] operands) {
		float[] numbers = new float[operands.length];
		for (int i = 0; i < operands.length; i++)
			numbers[i] = ((Number) operands[i]).floatValue();
		return numbers;
	}
}
