/*
 * drawString paints through the wrapped Graphics2D and, only under the right hints, builds a
 * Corrector for that one call. The Corrector fetches the font and metrics lazily, rejects sizes
 * outside the ranges, and checks font name and style. For each matching character it rebuilds the
 * glyph's box from string bounds and strokes a thin line between two points of that box.
 */
package org.jallerex.utils.awt;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.DoubleRange;

/*
 * Draws strings and, when text antialiasing is on and fractional metrics are off, draws an extra
 * guide stroke over the '2' and 'z' glyphs of Times New Roman within certain font size ranges.
 */
public class StringPainter {

	private static final String TIMES_NEW_ROMAN = "Times New Roman"; //$NON-NLS-1$

	private static final String TIMES_NEW_ROMAN_ITALIC = "Times New Roman Italic"; //$NON-NLS-1$

	public static final boolean CORRECT_2 = true;

	private static final DoubleRange RANGE_2 = new DoubleRange(13.5, 17.5);

	private static final DoubleRange RANGE_Z = new DoubleRange(0.0, 26.5); 

	/**
	 * Lets maybeCorrect reject a font size with one test before any name or style checks.
	 */
	private static final DoubleRange RANGE_ALL = DoubleRange.union(RANGE_2, RANGE_Z);

	public static final boolean DEBUG_COLOR = false;

	public static final boolean DEBUG_SHIFT = false;

	public static final boolean CORRECT_Z = true;

	private Graphics2D g;

	public StringPainter(Graphics2D g) {
		this.g = g;
	}

	public void drawString(String text, double x, double y) {
		g.drawString(text, (float) x, (float) y);
		// Fractional metrics must be explicitly OFF; a hint of ON or DEFAULT skips the correction,
		// as does antialiasing being off.
		if (isTextAntialiasingOn() && RenderingHints.VALUE_FRACTIONALMETRICS_OFF.equals(g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS))) {
			new Corrector(text, x, y).maybeCorrect();
		}
	}

	private boolean isTextAntialiasingOn() {
		// Either text antialiasing or general shape antialiasing being ON is enough.
		return RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)) || 
		RenderingHints.VALUE_ANTIALIAS_ON.equals(g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
	}

	/**
	 * Holds one drawString call's text and baseline origin, and caches the graphics font and its
	 * metrics so each is fetched at most once per call.
	 */
	private class Corrector {
		private String text;
		private double x;
		private double y;
		private FontMetrics fontMetrics;
		private Font font;
		public Corrector(String text, double x, double y) {
			this.text = text; this.x = x; this.y = y;
		}

		private Font getFont() {
			if (font == null) {
				font = g.getFont();
			}
			return font;
		}

		private java.awt.FontMetrics getFontMetric() {
			if (fontMetrics == null) {
				fontMetrics = g.getFontMetrics(getFont());
			}
			return fontMetrics;
		}	

		public void maybeCorrect() {
			float size = getFont().getSize2D();
			if (!RANGE_ALL.contains(size)) {
				return;
			}
			// The lines below read the font field directly; they rely on getFont() at the top of
			// this method having already filled it.
			if (RANGE_Z.contains(size) && isTimesItalic()) {
				maybeCorrect('z', new Size(0.05, 0.76), new Size(0.95, 0.42));
				// The same two points are stroked on 'ž' as on 'z'.
				maybeCorrect('ž', new Size(0.05, 0.76), new Size(0.95, 0.42));
			}
			// The style must be exactly PLAIN, so bold or bold-italic Times New Roman gets no '2'
			// stroke.
			if (RANGE_2.contains(size) && font.getStyle() == Font.PLAIN
					&& font.getName().compareToIgnoreCase(TIMES_NEW_ROMAN) == 0) {
				maybeCorrect('2', new Size(0.2, 0.76), new Size(0.65, 0.53));
			}
		}

		/**
		 * Italic Times is recognized either as the base family with ITALIC style or as a
		 * separately named italic face with PLAIN style.
		 */
		private boolean isTimesItalic() {
			if (font.getStyle() == Font.ITALIC && font.getName().compareToIgnoreCase(TIMES_NEW_ROMAN) == 0) {
				return true;
			}
			if (font.getStyle() == Font.PLAIN && font.getName().compareToIgnoreCase(TIMES_NEW_ROMAN_ITALIC) == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Scans every occurrence of cc, so repeated characters each get a stroke. start and end
		 * are handed to Rectangle.getPoint to place the line inside the glyph box. Stroke width is
		 * size/32, e.g. 0.5 at 16pt. The previous stroke is restored after each draw so the
		 * caller's graphics state is unchanged.
		 */
		private void maybeCorrect(char cc, Size start, Size end) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == cc) {
					Rectangle rect = getCharRect(i).offset(new Point(x, y));
					Stroke oldStroke = g.getStroke();
					g.setStroke(new BasicStroke(getFont().getSize2D()/32));
					g.draw(new Line(rect.getPoint(start), rect.getPoint(end)).toAwt());
					g.setStroke(oldStroke);
				}
			}
		}

		/**
		 * Bounds are relative to the baseline origin, hence the offset by (x, y) in the caller.
		 * The left edge is the right end of the prefix bounds, so for i = 0 the empty prefix makes
		 * left equal to its own x. Top, width and height come from the character's own bounds.
		 */
		private Rectangle getCharRect(int i) {
			Rectangle2D b1 = getFontMetric().getStringBounds(text, 0, i, g);
			Rectangle2D b2 = getFontMetric().getStringBounds(text, i, i + 1, g);
			double left = b1.getX() + b1.getWidth();
			Rectangle rectangle = new Rectangle(left, b2.getY(), b2.getWidth(), b2.getHeight());
			return rectangle;
		}
	}

}
