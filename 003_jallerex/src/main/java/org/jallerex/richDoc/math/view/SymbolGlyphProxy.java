package org.jallerex.richDoc.math.view;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.CollectionUtils;

/**
 * A named math glyph, taken from the outline of the character that the name stands for in the serif
 * font. Outlines are in units of the size passed in, with y = 0 on the math axis. Fences ("lpar",
 * "lcbrac") are one unit high and centred on y = 0, big operators are centred on it and accents
 * hang from it. Suffixes pick variants: "_d" a displayed operator, "_m" a medium fence and "_p" the
 * upper half of a large fence as an open outline ending on y = 0, which the fence views mirror and
 * lengthen; the brace's upper half comes in two pieces split at y = -1/4.
 */
public class SymbolGlyphProxy {

	private static final Font FONT = new Font(Font.SERIF, Font.PLAIN, 100);
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private static final double DISPLAYED_SCALE = 1.4;

	private static final Hashtable<String, String> CHARS = CollectionUtils.constructHashtable(
			"+", "+", "-", "\u2212", "/", "/", "=", "=", ">", ">", "'", "\u2032", "ge", "\u2265", "gg", "\u226b",
			"geqslant", "\u2a7e", "ne", "\u2260", "times", "\u00d7", "pm", "\u00b1", "mp", "\u2213", "in", "\u2208",
			"vee", "\u2228", "wedge", "\u2227", "lnot", "\u00ac", "subset", "\u2282", "subseteq", "\u2286",
			"cup", "\u222a", "cap", "\u2229", "sqcup", "\u2294", "sqcap", "\u2293", "forall", "\u2200",
			"exists", "\u2203", "approx", "\u2248", "sim", "\u223c", "simeq", "\u2243", "pipe", "|", ";", ";",
			",", ",", ".", ".", "cdot", "\u22c5", ":", ":", "*", "\u2217", "!", "!", "equiv", "\u2261",
			"propto", "\u221d", "perp", "\u22a5", "odot", "\u2299", "oplus", "\u2295", "otimes", "\u2297",
			"bigodot", "\u2a00", "bigoplus", "\u2a01", "Rightarrow", "\u21d2", "div", "\u00f7",
			"Leftrightarrow", "\u21d4", "rightarrow", "\u2192", "mapsto", "\u21a6", "leftrightarrow", "\u2194",
			"dots", "\u2026", "cdots", "\u22ef", "vdots", "\u22ee", "ddots", "\u22f1", "circ", "\u2218",
			"bullet", "\u2219", "star", "\u22c6", "vdash", "\u22a2", "models", "\u22a8", "leadsto", "\u219d",
			"sum", "\u2211", "prod", "\u220f", "bigcup", "\u22c3", "bigcap", "\u22c2", "int", "\u222b",
			"oint", "\u222e", "lpar", "(", "lcbrac", "{", "hat", "\u02c6", "tilde", "\u02dc", "bar", "\u00af",
			"vec", "\u2192", "overrightarrow", "\u2192", "acute", "\u00b4", "infty", "\u221e",
			"partial", "\u2202", "nabla", "\u2207", "surd", "\u221a", "emptyset", "\u2205", "aleph", "\u2135",
			"hbar", "\u210f", "ell", "\u2113", "Re", "\u211c", "Im", "\u2111", "wp", "\u2118", "angle", "\u2220",
			"triangle", "\u25b3", "top", "\u22a4", "bot", "\u22a5", "crlf", "\u21b5");

	static {
		// Calligraphic capitals; the letterlike block holds the ones missing from the math block.
		String letterlike = "B\u212cE\u2130F\u2131H\u210bI\u2110L\u2112M\u2133R\u211b";
		for (char c = 'A'; c <= 'Z'; c++) {
			int x = letterlike.indexOf(c);
			CHARS.put("mathcal" + c, x >= 0 ? letterlike.substring(x + 1, x + 2) : new String(Character.toChars(0x1d49c + c - 'A')));
		}
	}

	private static final Set<String> BIG = CollectionUtils.constructHashSet("sum", "prod", "bigcup", "bigcap", "int", "oint");
	private static final Set<String> FENCES = CollectionUtils.constructHashSet("lpar", "lcbrac");
	private static final Set<String> ACCENTS = CollectionUtils.constructHashSet("hat", "tilde", "bar", "vec", "overrightarrow", "acute");

	private static final Hashtable<String, GeneralPath> OUTLINES = new Hashtable<String, GeneralPath>();

	private String name;
	private boolean mirror;

	public SymbolGlyphProxy(String name) {
		this(name, false);
	}

	public SymbolGlyphProxy(String name, boolean mirror) {
		this.name = name;
		this.mirror = mirror;
	}

	/**
	 * The outline as a new path, not mirrored.
	 */
	public GeneralPath getPath() {
		return (GeneralPath) getOutline().clone();
	}

	public Size measure(double size) {
		Rectangle2D b = getOutline().getBounds2D();
		return new Size(b.getWidth() * size, b.getHeight() * size);
	}

	public double getTightAscent(double size) {
		return -getOutline().getBounds2D().getMinY() * size;
	}

	public double getTightDescent(double size) {
		return getOutline().getBounds2D().getMaxY() * size;
	}

	public void draw(Point location, DrawContext context, double size, IMathBoxView view) {
		draw(location, context, size, size, view);
	}

	/**
	 * Fills the glyph scaled by width and height with its ink's top left corner on location.
	 */
	public void draw(Point location, DrawContext context, double width, double height, IMathBoxView view) {
		Rectangle2D b = getOutline().getBounds2D();
		AffineTransform t = AffineTransform.getTranslateInstance(location.getX(), location.getY());
		t.scale(mirror ? -width : width, height);
		t.translate(mirror ? -b.getMaxX() : -b.getMinX(), -b.getMinY());
		context.getGraphics().fill(t.createTransformedShape(getOutline()));
	}

	private GeneralPath getOutline() {
		GeneralPath outline = OUTLINES.get(name);
		if (outline == null) {
			OUTLINES.put(name, outline = createOutline(name));
		}
		return outline;
	}

	private static GeneralPath createOutline(String name) {
		int x = name.lastIndexOf('_');
		String base = x > 0 ? name.substring(0, x) : name;
		String variant = x > 0 ? name.substring(x + 1) : "";
		String text = CHARS.get(base);
		GeneralPath path = new GeneralPath(text != null ? FONT.createGlyphVector(FRC, text).getOutline() : new GeneralPath());
		Rectangle2D b = path.getBounds2D();
		if (b.isEmpty())
			return path;
		AffineTransform t = new AffineTransform();
		if (FENCES.contains(base)) {
			t.scale(1 / b.getHeight(), 1 / b.getHeight());
			t.translate(-b.getMinX(), -b.getCenterY());
		} else {
			if ("d".equals(variant))
				t.scale(DISPLAYED_SCALE, DISPLAYED_SCALE);
			t.scale(0.01, 0.01);
			// The math axis lies 0.56 of the x-height above the baseline, as in MathWordView.
			double axis = -FONT.createGlyphVector(FRC, "x").getVisualBounds().getMinY() * 0.56;
			t.translate(-b.getMinX(), BIG.contains(base) ? -b.getCenterY() : ACCENTS.contains(base) ? -b.getMinY() : axis);
		}
		path.transform(t);
		if ("p".equals(variant)) {
			ArrayList<double[]> ring = flatten(path);
			path = new GeneralPath();
			if ("lcbrac".equals(base)) {
				append(path, clip(ring, -0.25, true), -0.25);
				append(path, clip(clip(ring, 0, true), -0.25, false), -0.25);
			} else {
				append(path, clip(ring, 0, true), 0);
			}
		}
		return path;
	}

	/**
	 * The points of the outline's first contour.
	 */
	private static ArrayList<double[]> flatten(Shape shape) {
		ArrayList<double[]> ring = new ArrayList<double[]>();
		for (PathIterator i = new FlatteningPathIterator(shape.getPathIterator(null), 0.002); !i.isDone(); i.next()) {
			double[] coords = new double[6];
			int type = i.currentSegment(coords);
			if (type == PathIterator.SEG_CLOSE || type == PathIterator.SEG_MOVETO && !ring.isEmpty())
				break;
			ring.add(coords);
		}
		return ring;
	}

	/**
	 * Clips the polygon to the side of the line at y that is above it (smaller y) or below it.
	 * Points on the line are computed with exactly that y.
	 */
	private static ArrayList<double[]> clip(ArrayList<double[]> ring, double y, boolean above) {
		ArrayList<double[]> result = new ArrayList<double[]>();
		for (int i = 0; i < ring.size(); i++) {
			double[] p = ring.get(i), q = ring.get((i + 1) % ring.size());
			boolean pIn = above ? p[1] <= y : p[1] >= y;
			boolean qIn = above ? q[1] <= y : q[1] >= y;
			if (pIn)
				result.add(p);
			if (pIn != qIn)
				result.add(new double[] { p[0] + (q[0] - p[0]) * (y - p[1]) / (q[1] - p[1]), y });
		}
		return result;
	}

	/**
	 * Appends the polygon as an open path: the edge that runs along y is left out, and the path starts
	 * right after it.
	 */
	private static void append(GeneralPath path, ArrayList<double[]> polygon, double y) {
		int n = polygon.size();
		int start = 0;
		for (int i = 0; i < n; i++) {
			if (polygon.get(i)[1] == y && polygon.get((i + 1) % n)[1] == y) {
				start = i + 1;
				break;
			}
		}
		for (int i = 0; i < n; i++) {
			double[] p = polygon.get((start + i) % n);
			if (i == 0)
				path.moveTo(p[0], p[1]);
			else
				path.lineTo(p[0], p[1]);
		}
	}
}
