/*
 * Parses a plain-text symbol library into Symbol objects keyed by lower-cased name. Each non-blank
 * line is split into quoted tokens, and the first token selects either a Symbol property setter or
 * a parser that builds a Primitive from coordinates. A blank line ends the current symbol:
 * flushSymbol stores it when non-empty and starts a fresh one. Malformed lines raise exceptions
 * inside loadImpl, which prints library#symbol and rethrows them wrapped, while load turns I/O
 * failures into a null result.
 */
package net.ralvazo.jdc.port.symbol;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;

import net.ralvazo.jdc.port.diagram.Selectable;

import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;

public class Library {
	/**
	 * Text primitive built from the tokens text x y rotation keep label, with rotation in quarter
	 * turns; a keep value of '1' makes the text ignore the symbol's rotation.
	 */
	private static class Text extends Primitive {
		private Point point;
		private String text;
		private int rotation;
		private boolean keep;

		public Text(String[] tokens) {
			text = tokens[5];
			point = new Point(Double.parseDouble(tokens[1]),
					Double.parseDouble(tokens[2]));
			rotation = Integer.parseInt(tokens[3]);
			keep = "1".equals(tokens[4]);
		}

		@Override
		public void draw(Graphics2D g, Point position, int rotation,
				boolean mirrored) {
			FontMetrics fm = g.getFontMetrics();
			Rectangle b = new Rectangle(fm.getStringBounds(text, g));
			Point p = point;
			// Same order as Primitive.draw: mirror x, rotate by quarter turns about the origin,
			// then offset by position.
			if (mirrored) {
				p = p.scale(new Size(-1, 1));
			}
			if (rotation != 0) {
				p = p.rotate(Point.ZERO, Math.PI / 2 * rotation);
			}
			p = p.plus(position);
			// Centres the string on p: x moves left by half the width, and the baseline sits half
			// the height above the centre plus the ascent.
			Point ul = p.plus(-b.getWidth() / 2, - b.getHeight() / 2 + fm.getAscent());
			int r = this.rotation;
			if (!keep) {
				r += rotation;
			}
			// Adding 16 keeps the remainder non-negative for sums down to -16, e.g. -1 becomes 3.
			r = (r + 16) % 4;
			AffineTransform t = null;
			// The transform is saved and restored only when a rotation is applied, so later
			// drawing is unaffected.
			if (r != 0) {
				t = g.getTransform();
				g.rotate(Math.PI / 2 * r, p.getX(), p.getY());
			}
			g.drawString(text, (float) ul.getX(), (float) ul.getY());
			if (t != null) {
				g.setTransform(t);
			}
		}

		@Override
		public void move(Point point) {
			// Moves by an offset, not to an absolute point.
			this.point = this.point.plus(point);
		}
	}

	/**
	 * Keyed by lower-cased name in load order; a later symbol with the same name replaces the
	 * earlier one.
	 */
	private LinkedHashMap<String, Symbol> symbols = new LinkedHashMap<String, Symbol>();
	private String name;

	public Library(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static Library load(File path) {
		// The library name is the file name without its extension.
		Library library = new Library(PathUtils.removeExtension(path).getName());
		BufferedReader reader = null;
		try {
			try {
				reader = new BufferedReader(new FileReader(path));
				library.loadImpl(reader);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
			return library;
		} catch (IOException e) {
			return null;
		}
	}

	private void loadImpl(BufferedReader reader) throws IOException {
		Symbol symbol = new Symbol(this);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines separate symbols; a run of blank lines only produces empty symbols,
				// and flushSymbol discards those.
				if (line.length() == 0) {
					symbol = flushSymbol(symbol);
					continue;
				}

				String[] tokens = StringUtils.splitQuotedTokens(line);
				if (tokens[0].equals("symbol")) {
					symbol.setName(tokens[1]);
				} else if (tokens[0].equals("shortcut")) {
					// shortcut and type lines without exactly one value are ignored.
					if (tokens.length == 2) {
						symbol.setShortcut(tokens[1]);
					}
				} else if (tokens[0].equals("type")) {
					if (tokens.length == 2) {
						symbol.setRalvazoType(tokens[1]);
					}
				} else if (tokens[0].equals("desc")) {
					symbol.setDescription(tokens[1]);
				} else if (tokens[0].equals("dimension")) {
					symbol.setDimension(tokens[1]);
				} else if (tokens[0].equals("border")) {
					symbol.setBorder(Selectable.parseRect(tokens, 1));
				} else if (tokens[0].equals("pin")) {
					symbol.pins.add(SymbolPin.load(tokens));
				} else if (ArrayUtils.contains(tokens[0], new String[] {
						"line", "polyline", "polygon", "fillpolygon" })) {
					symbol.primitives.add(parsePolyline(tokens));
				} else if (ArrayUtils.contains(tokens[0], new String[] {
						"arc", "quadrant" })) {
					symbol.primitives.add(parseArc(tokens));
				} else if (ArrayUtils.contains(tokens[0], new String[] {
						"circle", "fillcircle" })) {
					symbol.primitives.add(parseCircle(tokens));
				} else if (ArrayUtils.contains(tokens[0], new String[] {
						"rect", "fillrect" })) {
					symbol.primitives.add(parseRect(tokens));
				} else if ("text".equals(tokens[0])) {
					symbol.primitives.add(parseText(tokens));
				} else if ("hotspot".equals(tokens[0])) {
					symbol.hotspot = Selectable.parsePoint(tokens, 1);
				} else {
					throw new RuntimeException("unrecognized symbol element "
							+ tokens[0]);
				}
			}
		} catch (Throwable e) {
			System.out.println("error loading " + getName() + "#" + symbol.getName());
			throw Exceptions.wrap(e);
		}
		// Flushes the last symbol when the file does not end with a blank line.
		flushSymbol(symbol);
	}

	private Primitive parseText(String[] tokens) {
		return new Text(tokens);
	}

	private Primitive parsePolyline(String[] tokens) {
		if (tokens[0].equals("line")) {
			// Format: line x1 y1 x2 y2.
			if (tokens.length != 5) {
				error();
			}
			return new Primitive(new Line(Selectable.parsePoint(tokens, 1),
					Selectable.parsePoint(tokens, 3)));
		}
		if (tokens[0] == "polyline") {
			if (tokens.length < 5 || (tokens.length & 1) != 1) {
				error();
			}
			Point[] points = new Point[tokens.length / 2];
			for (int i = 1; i < tokens.length; i += 2) {
				points[i / 2] = Selectable.parsePoint(tokens, i);
			}
			PolyLine line = new PolyLine(points);
			return new Primitive(line);
		}
		if (tokens.length < 5 || (tokens.length & 1) != 1) {
			error();
		}
		// The tokens after the keyword are x/y pairs, so 7 tokens give 3 points: indices 1, 3 and
		// 5 fill slots 0, 1 and 2.
		Point[] points = new Point[tokens.length / 2];
		for (int i = 1; i < tokens.length; i += 2) {
			points[i / 2] = Selectable.parsePoint(tokens, i);
		}
		// polygon and fillpolygon are closed; only fillpolygon is filled.
		PolyLine line = new PolyLine(!tokens[0].equals("polyline"), points);
		return new Primitive(line, tokens[0].equals("fillpolygon"));
	}

	/**
	 * Wraps value into [0, upper) by repeated addition or subtraction, e.g. -30 with an upper of
	 * 360 gives 330.
	 */
	private static double fixMod(double value, double upper) {
		assert upper > 0;
		while (value < 0) {
			value += upper;
		}
		while (value >= upper) {
			value -= upper;
		}
		return value;
	}

	private Primitive parseArc(String[] tokens) {
		if (tokens[0].equals("arc")) {
			if (tokens.length != 6) {
				error();
			}
			Point center = Selectable.parsePoint(tokens, 1);
			int radius = Integer.parseInt(tokens[3]);
			double a1 = Integer.parseInt(tokens[4]);
			double a2 = Integer.parseInt(tokens[5]);
			// A negative sweep becomes a positive one starting from the other end: a1=90 and
			// a2=-120 become start 330 and sweep 120.
			if (a2 < 0) {
				a1 = fixMod(a1 + a2, 360);
				a2 = fixMod(-a2, 360);
			}
			return new Primitive(new Arc(center, radius, Math.toRadians(a1),
					Math.toRadians(a2)));
		}
		// Quadrant format: quadrant cx cy r start, which gives a quarter circle beginning at the
		// start angle in degrees.
		if (tokens.length != 5) {
			error();
		}
		return new Primitive(new Arc(Selectable.parsePoint(tokens, 1),
				Integer.parseInt(tokens[3]), Math.toRadians(Integer.parseInt(tokens[4])),
				Math.PI / 2));
	}

	private Primitive parseRect(String[] tokens) {
		// Format: rect x y width height; fillrect gives a filled rectangle.
		if (tokens.length != 5) {
			error();
		}
		return new Primitive(new Rectangle(Selectable.parsePoint(tokens, 1),
				Selectable.parseSize(tokens, 3)), tokens[0].equals("fillrect"));
	}

	private Primitive parseCircle(String[] tokens) {
		// Format: circle cx cy radius, with the radius parsed as an integer.
		if (tokens.length != 4) {
			error();
		}
		return new Primitive(new Circle(Selectable.parsePoint(tokens, 1),
				Integer.parseInt(tokens[3])), tokens[0].equals("fillcircle"));
	}

	/**
	 * Throws a bare RuntimeException; loadImpl catches it, prints library#symbol and rethrows it
	 * wrapped.
	 */
	private void error() {
		throw new RuntimeException();
	}

	private Symbol flushSymbol(Symbol symbol) {
		if (!symbol.isEmpty()) {
			symbols.put(symbol.getName().toLowerCase(), symbol);
		}
		// finish runs on every symbol, including empty ones that are not stored.
		symbol.finish();
		return new Symbol(this);
	}

	public String getRalvazoType() {
		return null;
	}

	public Symbol getSymbol(String name) {
		// Lookup ignores case because the keys are lower-cased.
		return symbols.get(name.toLowerCase());
	}

	public LinkedHashMap<String, Symbol> getSymbols() {
		return symbols;
	}

}
