/*
 * Converts an SVG file into a Drawing by streaming its XML through a recursive-descent SAX
 * handler, where each element's handler returns the handler for that element's children. The svg
 * root sets a base scale transform. Each group composes its own transform and clip path onto the
 * ones it inherits and passes them down to nested groups and shapes. Fill and clip-path
 * definitions are stored in shared id-keyed tables while defs are read and are later looked up
 * through url(#...) references, so a definition must appear before the element that uses it. Small
 * regex-token parsers read viewBox, transform, path data and dash-array values.
 */
package org.jallerex.richDoc.io.imPort.svg;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingBoxShape;
import org.jallerex.richDoc.drawing.model.DrawingPattern;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.Fill;
import org.jallerex.richDoc.drawing.model.WindingRule;
import org.jallerex.richDoc.drawing.model.enm.ShapePointType;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.InlineBitmapView;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Ellipse;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.Percentage;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.FileCacheBase;
import org.jallerex.utils.regex.NumberRegex;
import org.jallerex.utils.regex.RegexParser;
import org.jallerex.utils.regex.RegexTokenizer;
import org.jallerex.utils.regex.Token;
import org.jallerex.utils.regex.TokenType;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class SvgImporter {

	/**
	 * Source file; its parent directory also resolves relative image references in addImage.
	 */
	private File file;
	/**
	 * Created fresh by each doImport call; receives every top-level group's shapes, including
	 * hidden clip-path shapes.
	 */
	private Drawing drawing;
	/**
	 * Used only to measure font ascent in addText; its transform is overwritten for each text
	 * element.
	 */
	private Graphics2D g;

	public SvgImporter(File file) {
		this.file = file;
		g = MySwingUtils.createCompatibleGraphics();
	}

	/**
	 * A new Drawing is made per call, but the fills and clipPaths tables are instance fields that
	 * are not cleared, so entries from an earlier call on the same importer remain visible.
	 */
	public Drawing doImport() throws IOException {
		drawing = Drawing.createNew();
		RecursiveDescentSaxHandler.parse(file, new SvgHandler(), cache);
		return drawing;
	}

	/**
	 * Base for the small string parsers: it tokenizes the value with the shared number and
	 * separator tokens plus an optional extra token enum supplied by the subclass.
	 */
	private static abstract class ParserBase extends RegexParser {

		public ParserBase(String value) throws IOException {
			super(new StringReader(value));
		}

		/**
		 * Null means a subclass uses only the TokenBase tokens, as parseRectangle does.
		 */
		protected Class<? extends TokenType> getTokenType() {
			return null;
		}

		@Override
		protected RegexTokenizer<?> createTokenizer(Reader reader) throws IOException {
			RegexTokenizer<TokenType> tokenizer = new RegexTokenizer<TokenType>(reader);
			// Extra token types are appended to the base ones, so keywords, parentheses or path
			// commands are matched alongside numbers and the ignorable separators.
			tokenizer.addTokens(getTokenType() != null ? ArrayUtils.<TokenType> concatenate(TokenType.class, TokenBase.values(), getTokenType()
					.getEnumConstants()) : TokenBase.values());
			return tokenizer;
		}

		/**
		 * Consumes the lookahead token and requires it to be a number, otherwise throws.
		 */
		protected double nextDouble() {
			Token token = nextToken();
			if (token.getType() != TokenBase.NUMBER) {
				throw new IllegalArgumentException("number expected");
			}
			return Double.parseDouble(token.getValue());
		}

		/**
		 * Optional-argument variant: if input is exhausted or the lookahead is not a number,
		 * nothing is consumed and the default is returned, so "translate(5)" yields ty = 0.
		 */
		protected double nextDouble(double def) {
			if (token == null || token.getType() != TokenBase.NUMBER) {
				return def;
			}
			return Double.parseDouble(nextToken().getValue());
		}

	}

	/**
	 * An absent attribute gives the default; a present but malformed value throws
	 * NumberFormatException.
	 */
	private double parseDouble(Attributes attributes, String attr, double def) {
		String value = attributes.getValue(attr);
		return value != null ? Double.parseDouble(value) : def;
	}

	/**
	 * Patterns and radial gradients keyed by their id attribute; setStyle resolves url(#id) fills
	 * against it.
	 */
	private Hashtable<String, Fill> fills = new Hashtable<String, Fill>();

	/**
	 * Each clipPath id maps to the shape of the last path read inside it, since each put on the
	 * same id replaces the earlier one.
	 */
	private Hashtable<String, DrawingShape> clipPaths = new Hashtable<String, DrawingShape>();

	/**
	 * Root handler: the only accepted top-level element is svg, and anything else throws.
	 */
	private class SvgHandler extends ElementHandlerAdapter {

		/**
		 * Base transform derived from the svg size and viewBox; shared by the defs handlers and
		 * the top-level groups.
		 */
		private AffineTransform transform;

		public SvgHandler() {
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			if ("svg".equals(tagName)) {
				String viewBox = attributes.getValue("viewBox");
				Size size = new Size(parsePt(attributes.getValue("width")), parsePt(attributes.getValue("height")));
				// Without a viewBox a user unit is a px, which parsePt counts as a point.
				double scale = (viewBox != null ? size.getWidth() / parseRectangle(viewBox).getWidth() : 1) / 12;
				transform = AffineTransform.getScaleInstance(scale, scale);
				// Direct children of svg may only be g or defs; a shape placed directly under svg
				// throws through unexpectedTag.
				return new ElementHandlerAdapter() {

					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes) {
						if ("g".equals(tagName)) {
							return new GroupHandler(attributes, drawing, transform, null);
						} else if ("defs".equals(tagName)) {
							return parseDefs();
						} else {
							throw unexpectedTag(tagName);
						}
					}

				};
			}
			throw unexpectedTag(tagName);
		}

		protected IElementHandler parseDefs() {
			return new ElementHandlerAdapter() {
				@Override
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					if ("pattern".equals(tagName)) {
						return parsePattern(attributes);
					} else if ("clipPath".equals(tagName)) {
						return parseClipPath(attributes);
					} else if ("radialGradient".equals(tagName)) {
						return parseRadialGradient(attributes);
					}
					throw unexpectedTag(tagName);
				}
			};
		}

		/**
		 * Reads centre and radius; fx and fy default to cx and cy. The gradient is registered
		 * under its id before its stop children arrive, and each stop is added as it is parsed.
		 */
		protected IElementHandler parseRadialGradient(Attributes attributes) {
			System.err.println("warning: radial gradient not yet implemented, using solid color");
			double cx = parseDouble(attributes, "cx", 0);
			double cy = parseDouble(attributes, "cy", 0);
			double r = parseDouble(attributes, "r", 0);
			double fy = parseDouble(attributes, "fy", cy);
			double fx = parseDouble(attributes, "fx", cx);
			final RadialGradient gradient = new RadialGradient(new Point(fx, fy), new Circle(cx, cy, r), true);
			fills.put(attributes.getValue("id"), gradient);
			return new ElementHandlerAdapter() {

				@Override
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					if ("stop".equals(tagName)) {
						// Offset is read as a Percentage and stop-color is cast to Color, so both
						// attributes must be present on each stop.
						gradient.addStop(Percentage.valueOf(attributes.getValue("offset")).getValue(), (Color) ColorManager.colorFromString(attributes
								.getValue("stop-color")));
						return NOP;
					}
					throw unexpectedTag(tagName);
				}

			};

		}

		/**
		 * Reuses GroupHandler so a transform on the clipPath element is composed with the base
		 * one. Only path children are accepted. The parsed shape is still added to the drawing by
		 * PathParser, but it is marked invisible.
		 */
		private IElementHandler parseClipPath(Attributes attributes) {
			final String id = attributes.getValue("id");
			return new GroupHandler(attributes, drawing, transform, null) {

				@Override
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					if ("path".equals(tagName)) {
						try {
							PathParser parser = new PathParser(attributes.getValue("d"), attributes);
							parser.parse();
							DrawingShape shape = parser.getShape();
							shape.setCustomStyleValue(new StyleValue("visible", false));
							clipPaths.put(id, shape);
						} catch (IOException e) {
							throw Exceptions.wrap(e);
						}
						return NOP;
					} else {
						throw unexpectedTag(tagName);
					}
				}

			};
		}

		protected IElementHandler parsePattern(Attributes attributes) {
			// x, y, width and height are all required; a missing one makes Double.parseDouble
			// throw.
			DrawingPattern pattern = new DrawingPattern(new Rectangle(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes
					.getValue("y")), Double.parseDouble(attributes.getValue("width")), Double.parseDouble(attributes.getValue("height"))));
			drawing.addPattern(pattern);
			String id = attributes.getValue("id");
			fills.put(id, pattern);
			// The pattern itself is the container, so the pattern's child shapes go into the
			// pattern rather than the drawing.
			return new GroupHandler(attributes, pattern, transform, null);
		}

		private Rectangle parseRectangle(String value) {
			// One-element array lets the anonymous parser hand its result back out; the value must
			// hold four numbers separated by commas or whitespace.
			final Rectangle[] rect = new Rectangle[1];
			try {
				new ParserBase(value) {

					@Override
					protected void parseTopLevel() {
						rect[0] = new Rectangle(nextDouble(), nextDouble(), nextDouble(), nextDouble());
					}

				}.parse();
				return rect[0];
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
		}

	}

	/**
	 * Null input returns null so callers keep the inherited transform unchanged.
	 */
	private AffineTransform parseTransform(String value) {
		if (value == null) {
			return null;
		}
		final AffineTransform[] t = new AffineTransform[1];
		try {
			new ParserBase(value) {

				@Override
				protected Class<KeywordToken> getTokenType() {
					return KeywordToken.class;
				}

				@Override
				protected void parseTopLevel() {
					String keyword = compare(KeywordToken.KEYWORD).getValue();
					compare(KeywordToken.LP);
					AffineTransform tf;
					if (keyword.equals("translate")) {
						// The second translate argument is optional and defaults to 0.
						tf = AffineTransform.getTranslateInstance(nextDouble(), nextDouble(0));
					} else if (keyword.equals("scale")) {
						double s;
						// A single scale argument is used for both axes: scale(2) gives sx = sy =
						// 2.
						tf = AffineTransform.getScaleInstance(s = nextDouble(), nextDouble(s));
					} else if (keyword.equals("rotate")) {
						// The angle is in degrees; the optional rotation centre defaults to the
						// origin.
						tf = AffineTransform.getRotateInstance(Math.toRadians(nextDouble()), nextDouble(0), nextDouble(0));
					} else if (keyword.equals("skewX")) {
						// Skew angles become shear factors through their tangent; skewX(45) gives
						// a shear of about 1.
						tf = AffineTransform.getShearInstance(Math.tan(Math.toRadians(nextDouble())), 0);
					} else if (keyword.equals("skewY")) {
						tf = AffineTransform.getShearInstance(0, Math.tan(Math.toRadians(nextDouble())));
					} else if (keyword.equals("matrix")) {
						// SVG's matrix(a,b,c,d,e,f) order matches AffineTransform's (m00, m10,
						// m01, m11, m02, m12) constructor.
						tf = new AffineTransform(nextDouble(), nextDouble(), nextDouble(), nextDouble(), nextDouble(), nextDouble());
					} else {
						throw new IllegalArgumentException("unknown transform " + keyword);
					}
					// Each later function is concatenated on the right, so it acts on points
					// first: for translate(10) scale(2) the point (1,0) scales to (2,0) and then
					// moves to (12,0).
					if (t[0] == null) {
						t[0] = tf;
					} else {
						t[0].concatenate(tf);
					}
					compare(KeywordToken.RP);
				}
			}.parse();
			return t[0];
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	private double parsePt(String value) {
		return MathUtils.parseDimension(value);
	}

	/**
	 * Handles the children of g, clipPath and pattern elements. It carries the composed transform,
	 * the active clip shape, the target container and the group-level styles down to the elements
	 * it creates.
	 */
	private class GroupHandler extends ElementHandlerAdapter {

		private AffineTransform transform;
		private DrawingBox textBox;
		private DrawingShape clipShape;
		private ICompoundContentElement drawing;
		private MutableStyle groupStyle = new MutableStyle();

		public GroupHandler(Attributes attributes, ICompoundContentElement drawing, AffineTransform transform, DrawingShape clipShape) {
			// The inherited transform is cloned before concatenation so the parent's instance,
			// which its siblings share, stays unchanged.
			AffineTransform groupTransform = parseTransform(attributes.getValue("transform"));
			if (groupTransform != null) {
				transform = (AffineTransform) transform.clone();
				transform.concatenate(groupTransform);
			}
			String clipSpec = attributes.getValue("clip-path");
			// A group's own clip-path replaces the inherited one; the url(#...) wrapper is removed
			// to get the id, and an unknown id gives no clip.
			if (clipSpec != null) {
				this.clipShape = clipPaths.get(StringUtils.removeQuotes(clipSpec, "url(#", ")"));
			} else {
				this.clipShape = clipShape;
			}
			this.transform = transform;
			this.drawing = drawing;
			parseGroupStyles(attributes);
		}

		/**
		 * Only fill-rule is gathered at group level. A nested group starts with a fresh
		 * groupStyle, so it does not inherit its parent group's fill-rule, although it does
		 * inherit the clip.
		 */
		private void parseGroupStyles(Attributes attributes) {
			WindingRule rule = getFillRule(attributes);
			if (rule != null) {
				groupStyle.putValue(new StyleValue("windingRule", rule));
			}

		}

		/**
		 * Any value other than nonzero or evenodd, including an absent attribute, yields null and
		 * leaves the style untouched.
		 */
		private WindingRule getFillRule(Attributes attributes) {
			String fillRule = attributes.getValue("fill-rule");
			if ("nonzero".equals(fillRule)) {
				return WindingRule.nonzero;
			} else if ("evenodd".equals(fillRule)) {
				return WindingRule.evenOdd;
			} else {
				return null;
			}
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			if ("metadata".equals(tagName)) {
				return NOP;
			} else if ("g".equals(tagName)) {
				return new GroupHandler(attributes, drawing, transform, clipShape);
			} else if ("polyline".equals(tagName) || "polygon".equals(tagName)) {
				return addPolyline(attributes, "polygon".equals(tagName));
			} else if ("line".equals(tagName)) {
				return addLine(attributes);
			} else if ("rect".equals(tagName)) {
				return addRectangle(attributes);
			} else if ("circle".equals(tagName) || "ellipse".equals(tagName)) {
				return addEllipse(attributes);
			} else if ("path".equals(tagName)) {
				return addPath(attributes);
			} else if ("text".equals(tagName)) {
				return addText(attributes);
			} else if ("image".equals(tagName)) {
				return addImage(attributes);
			} else {
				System.out.println("ignoring " + tagName);
				return NOP;
			}
		}

		/**
		 * Builds a zero-size text box. The x,y anchor uses only the group transform, not a
		 * transform attribute on the text element, and is then shifted up by the font ascent.
		 */
		private IElementHandler addText(Attributes attributes) {
			Point p = parsePoint(attributes, "").transform(transform);
			textBox = DrawingBox.createNew("");
			textBox.setSize(Size.ZERO);
			textBox.setClazz("svg");
			drawing.addChild(textBox);
			if ("italic".equals(attributes.getValue("font-style"))) {
				textBox.setCustomStyleValue(new StyleValue("italic", true));
			}
			if ("bold".equals(attributes.getValue("font-weight"))) {
				textBox.setCustomStyleValue(new StyleValue("bold", true));
			}
			String fontSize = attributes.getValue("font-size");
			// without a font size the text keeps the drawing's own size, one drawing unit
			float fFontSize = fontSize != null ? (float) transform(Double.parseDouble(fontSize)) : 1;
			g.setTransform(transform);
			// FontMetrics reports integer values, so the font is measured at 100 times its size
			// and the ascent divided by 100: if getAscent returns 46, the ascent is 0.46.
			FontMetrics fm = g.getFontMetrics(new Font(attributes.getValue("font-family"), Font.PLAIN, Math.round(fFontSize * 100)).deriveFont(fFontSize * 100));
			float ascent = (float) fm.getAscent() / 100;
			// Subscript halves the size and ascent and moves down by 30% of the halved ascent.
			// After the shift at the next step, the net move is up by 0.7 of the halved ascent:
			// ascent 0.4 becomes 0.2, and the anchor rises by 0.14.
			if ("sub".equals(attributes.getValue("vertical-align"))) {
				float scriptScale = 0.5f;
				fFontSize *= scriptScale;
				ascent *= scriptScale;
				p = p.plus(0, ascent * 0.3);
			}
			p = p.plus(0, -ascent);
			textBox.setAnchorPoint(p);
			// The size is stored only when the attribute exists, so for subscript text without
			// font-size the halved value is not stored.
			if (fontSize != null) {
				textBox.setCustomStyleValue(new StyleValue("fontSize", fFontSize));
			}
			String fontFamily = attributes.getValue("font-family");
			// A Symbol font is replaced by a regular font name, and its letters are remapped
			// through SYMBOL_FROM and SYMBOL_TO when the characters arrive.
			final boolean symbol = "symbol".equalsIgnoreCase(fontFamily);
			if (symbol) {
				fontFamily = "Times New Roman";
			}
			if (fontFamily != null) {
				textBox.setCustomStyleValue(new StyleValue("fontName", new FontFamily(fontFamily)));
			}
			setStyle(attributes, textBox);
			return new ElementHandlerAdapter() {

				@Override
				public void characters(String characters) {
					// May run several times for one text element; each chunk goes to the first
					// paragraph of the box's page.
					if (symbol) {
						characters = transform(characters);
					}
					((Paragraph) textBox.getPage().getChild(0)).parsePreformated(characters, null, false);
				}

				// maps Symbol font letters to the corresponding Greek characters
				private String transform(String characters) {
					// Replaces each character found in SYMBOL_FROM with the character at the same
					// index in SYMBOL_TO; other characters pass unchanged, so the two strings must
					// have equal length.
					StringBuilder b = new StringBuilder(characters.length());
					for (int i = 0; i < characters.length(); i++) {
						char c = characters.charAt(i);
						int index = SYMBOL_FROM.indexOf(c);
						b.append(index != -1 ? SYMBOL_TO.charAt(index) : c);
					}
					return b.toString();
				}

			};
		}

		/**
		 * PathParser adds the shapes it builds to the container itself, so the parser's result is
		 * not used here.
		 */
		protected IElementHandler addPath(Attributes attributes) {
			try {
				new PathParser(attributes.getValue("d"), attributes).parse();
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
			return NOP;
		}

		/**
		 * Reads SVG path data with the M, L, C and Z commands in either case; any other letter
		 * throws. It can emit several DrawingShapes from one path element.
		 */
		class PathParser extends ParserBase {
			private DrawingShape shape;
			private Attributes attributes;
			/**
			 * True once Z has closed the current subpath; each moveto resets it.
			 */
			private boolean closed;
			/**
			 * Index of the MoveShape that opened the current subpath inside shape; 0 means the
			 * subpath began the shape.
			 */
			private int lastStart;
			private AffineTransform transform;

			public PathParser(String value, Attributes attributes) throws IOException {
				super(value);
				this.attributes = attributes;
				// Includes the path element's own transform attribute on top of the group
				// transform.
				transform = combinedTransform(attributes);
			}

			@Override
			protected Class<PathToken> getTokenType() {
				return PathToken.class;
			}

			public DrawingShape getShape() {
				return shape;
			}

			private void parseCommand(String value) {
				// Lowercase letters mean relative coordinates. The command token is consumed
				// first, then the command's parser reads number groups until the next non-number,
				// which gives SVG's implicit repetition.
				boolean isRelative = Character.isLowerCase(value.charAt(0));
				char lower = value.toLowerCase().charAt(0);
				nextToken();
				switch (lower) {
					case 'm':
						parseMoveto(isRelative);
						break;
					case 'l':
						parseLineto(isRelative);
						break;
					case 'c':
						parseCurveto(isRelative);
						break;
					case 'z':
						parseClosepath(isRelative);
						break;
					default:
						throw new IllegalArgumentException("unknown command " + lower);
				}
			}

			private void parseClosepath(boolean isRelative) {
				shape.setClosed(true);
				closed = true;
			}

			/**
			 * A new shape starts when there is none yet or when the current one is open and
			 * unfilled. A closed or filled shape instead receives the subpath as a MoveShape.
			 * Extra coordinate pairs after the moveto become lines.
			 */
			private void parseMoveto(boolean isRelative) {
				maybeSplit();
				closed = false;
				if (shape == null || !shape.isClosed() && !forceClose()) {
					shape = DrawingShape.createNew(parsePoint(isRelative));
					shape.setPointType(0, ShapePointType.corner);
					setStyle(attributes, shape);
					drawing.addChild(shape);
					lastStart = 0;
					// Filled paths are closed immediately, even without a Z.
					if (forceClose()) {
						shape.setClosed(true);
					}
				} else {
					lastStart = shape.getElements().size();
					shape.addElement(DrawingShape.MoveShape.createNew(shape, parsePoint(isRelative)), ShapePointType.corner);
				}
				parseLineto(isRelative);
			}

			/**
			 * Any fill other than none, including url(#...) references, counts as filled.
			 */
			private boolean forceClose() {
				String fill = attributes.getValue("fill");
				return fill != null && !fill.equals("none");
			}

			/**
			 * Moves an open, unfilled subpath that was appended to a closed shape out into its own
			 * shape. For "M0 0 L10 0 Z M20 0 L30 0" without a fill, the second subpath ends up as
			 * a separate open shape and the first stays closed.
			 */
			private void maybeSplit() {
				if (lastStart > 0 && !closed && !forceClose()) {
					DrawingShape prev = shape;
					// The new shape starts at the MoveShape's point, and the elements after it are
					// cloned with prev registered as mapped to the new shape.
					shape = DrawingShape.createNew(((DrawingShape.MoveShape) prev.getElements().get(lastStart)).getNext());
					setStyle(attributes, shape);
					drawing.addChild(shape);
					CloneContext context = new CloneContext();
					context.register(prev, shape);
					for (int i = lastStart + 1; i < prev.getElements().size(); i++) {
						shape.addElement(prev.getElements().get(i).clone(context), ShapePointType.corner);
					}
					// Removes the MoveShape and every moved element from prev; shape now points to
					// the new shape, so relative coordinates continue from its last point.
					prev.getElements().subList(lastStart, prev.getElements().size()).clear();
				}
			}

			private void parseLineto(boolean isRelative) {
				// Each coordinate pair becomes one line segment.
				while (token != null && token.getType() == TokenBase.NUMBER) {
					shape.addElement(DrawingShape.LineShape.createNew(shape, parsePoint(isRelative)), ShapePointType.corner);
				}
			}

			private void parseCurveto(boolean isRelative) {
				// Each group of three pairs gives the two control points and the end point of one
				// cubic segment.
				while (token != null && token.getType() == TokenBase.NUMBER) {
					Point c1 = parsePoint(isRelative);
					Point c2 = parsePoint(isRelative);
					Point end = parsePoint(isRelative);
					shape.addElement(DrawingShape.BezierShape.createNew(shape, c1, c2, end), ShapePointType.corner);
				}
			}

			private Point parsePoint(boolean isRelative) {
				// The offset is transformed like an absolute point, then the last point is added
				// and the translation is subtracted once. Example with translate(100,0): last
				// point (100,0) and offset (5,0) give (105,0), then (205,0), then (105,0).
				Point p = new Point(Double.parseDouble(nextToken().getValue()), Double.parseDouble(nextToken().getValue())).transform(transform);
				// A relative move before any shape exists is treated as absolute.
				if (isRelative && shape != null) {
					p = p.plus(shape.getLastPoint()).plus(-transform.getTranslateX(), -transform.getTranslateY());
				}
				return p;
			}

			protected void parseTopLevel() {
				while (token != null) {
					// At top level only command letters are allowed; numbers are consumed by the
					// command parsers.
					if (token.getType() != PathToken.COMMAND) {
						throw new IllegalArgumentException(token.toString());
					}
					parseCommand(token.getValue());
				}
			}

			@Override
			public PathParser parse() {
				// The final maybeSplit handles the last subpath, which no later moveto triggers.
				super.parse();
				maybeSplit();
				return this;
			}
		}

		private IElementHandler addRectangle(Attributes attributes) {
			// x and y default to 0; width and height are required.
			Rectangle r = new Rectangle(parseDouble(attributes, "x", 0), parseDouble(attributes, "y", 0), Double.parseDouble(attributes
					.getValue("width")), Double.parseDouble(attributes.getValue("height")));
			try {
				// When transformRectangle throws IllegalArgumentException, the rectangle is
				// rebuilt from its canonical connector form as a free shape.
				Rectangle rectangle = r.transformRectangle(combinedTransform(attributes));
				DrawingBox box = DrawingBox.createNew(rectangle);
				box.setShape(DrawingBoxShape.box);
				setStyle(attributes, box);
				drawing.addChild(box);
				return NOP;
			} catch (IllegalArgumentException e) {
				CanonicalConnector ell = r.toCannonicalView().transform(combinedTransform(attributes));
				DrawingShape shape = DrawingShape.createNew(ell);
				setStyle(attributes, shape);
				drawing.addChild(shape);
				return NOP;
			}
		}

		/**
		 * Loads the bitmap named by xlink:href, resolving a relative name against the SVG file's
		 * directory. Any failure, including a missing href or an unreadable file, prints a message
		 * and skips the element.
		 */
		private IElementHandler addImage(Attributes attributes) {
			Rectangle r = new Rectangle(parseDouble(attributes, "x", 0), parseDouble(attributes, "y", 0), Double.parseDouble(attributes
					.getValue("width")), Double.parseDouble(attributes.getValue("height")));
			try {
				Rectangle rectangle = r.transformRectangle(combinedTransform(attributes));
				File bitmapFile = new File(attributes.getValue("xlink:href"));
				if (!bitmapFile.isAbsolute()) {
					bitmapFile = new File(SvgImporter.this.file.getParent() + File.separator + bitmapFile);
				}
				BitmapBox box = BitmapBox.createNew(IOUtils.loadBinaryFile(bitmapFile));
				double bitmapWidth = box.getImage().getWidth() * InlineBitmapView.SCALE;
				// Only a horizontal scale is set, from the width ratio: a 50-unit-wide rectangle
				// over a 100-pixel image gives 50 / (100 × SCALE).
				box.setScaleX(rectangle.getWidth() / bitmapWidth);
				box.setTopLeft(rectangle.getTopLeft());
				drawing.addChild(box);
				setStyle(attributes, box);
				return NOP;
			} catch (Throwable e) {
				System.err.println("error loading image");
				return NOP;
			}
		}

		private IElementHandler addEllipse(Attributes attributes) {
			Size size = parseEllipseSize(attributes);
			// The centre comes from cx and cy, defaulting to the origin when either is absent, and
			// is inflated by the radii.
			Rectangle rect = new Rectangle(new Point[] { parsePointPrefix(attributes, "c", Point.ZERO) }).inflate(size);
			try {
				// Same fallback as rectangles: if the transformed box is rejected, the ellipse
				// becomes a free shape built from its canonical connector form.
				DrawingBox box = DrawingBox.createNew(rect.transformRectangle(combinedTransform(attributes)));
				box.setShape(DrawingBoxShape.ellipse);
				setStyle(attributes, box);
				drawing.addChild(box);
				return NOP;
			} catch (IllegalArgumentException e) {
				CanonicalConnector ell = new Ellipse(rect).toCannonicalView().transform(combinedTransform(attributes));
				DrawingShape shape = DrawingShape.createNew(ell);
				setStyle(attributes, shape);
				drawing.addChild(shape);
				return NOP;
			}
		}

		private Size parseEllipseSize(Attributes attributes) {
			// r takes precedence; without it, both rx and ry are required.
			String r = attributes.getValue("r");
			if (r != null) {
				double size = Double.parseDouble(r);
				return new Size(size, size);
			}
			return new Size(Double.parseDouble(attributes.getValue("rx")), Double.parseDouble(attributes.getValue("ry")));
		}

		/**
		 * preConcatenate places the element's own transform before the group's, so it acts on
		 * points first. Without one, the shared group instance itself is returned, and callers
		 * must not modify it.
		 */
		private AffineTransform combinedTransform(Attributes attributes) {
			AffineTransform localTransform = parseTransform(attributes.getValue("transform"));
			if (localTransform == null) {
				return transform;
			}
			localTransform.preConcatenate(transform);
			return localTransform;
		}

		/**
		 * Scales a length by the transform's m00 entry: with a base scale of 0.05, a stroke-width
		 * of 2 becomes 0.1.
		 */
		private double transform(double d) {
			return transform.getScaleX() * d;
		}

		private IElementHandler addPolyline(Attributes attributes, boolean closed) {
			// polygon closes the line and polyline leaves it open.
			PolyLine line = new PolyLine(closed, parsePoints(attributes.getValue("points"))).transform(combinedTransform(attributes));
			DrawingShape shape = DrawingShape.createNew(line);
			setStyle(attributes, shape);
			drawing.addChild(shape);
			setStyle(attributes, shape);
			return NOP;
		}

		/**
		 * Maps the SVG presentation attributes to custom style values. Order matters: group styles
		 * are applied after the element's own values, and the element's fill-rule is applied last
		 * so it overrides the group's.
		 */
		private void setStyle(Attributes attributes, IStyleElement shape) {
			String strokeWidth = attributes.getValue("stroke-width");
			boolean isShape = shape instanceof DrawingShape;
			boolean hasText = (shape instanceof DrawingBox && ((DrawingBox) shape).hasText());
			// A missing stroke-width becomes a width of 0; text boxes get no stroke width at all.
			if (strokeWidth == null) {
				strokeWidth = "0";
			}
			if (!hasText) {
				StyleElement.setCustomStyleValue(shape, new StyleValue(shape instanceof DrawingBox ? "borderWidth" : "lineWidth", (float) transform(Double
						.parseDouble(strokeWidth))));
			}
			String fill = attributes.getValue("fill");
			if (fill != null) {
				// fill="none" makes boxes transparent and leaves shapes unfilled.
				if (fill.equals("none")) {
					if (!isShape) {
						StyleElement.setCustomStyleValue(shape, new StyleValue("backColor", new Color(0, 0, 0, 0)));
					}
				} else {
					if (isShape) {
						StyleElement.setCustomStyleValue(shape, new StyleValue("filled", true));
					}
					// A url(#id) fill uses a stored pattern directly; a radial gradient is reduced
					// to its colour at position 1.
					if (fill.startsWith("url(#")) {
						String id = StringUtils.removeQuotes(fill, "url(#", ")");
						Fill pattern = fills.get(id);
						if (fill != null) {
							if (pattern instanceof DrawingPattern) {
								StyleElement.setCustomStyleValue(shape, new StyleValue("pattern", pattern));
							} else if (pattern instanceof RadialGradient) {
								StyleElement.setCustomStyleValue(shape, new StyleValue("backColor", ((RadialGradient) pattern).getColor(1.)));
							}
						}
					} else {
						// Solid colours set the text colour on boxes with text and the background
						// otherwise; an unparseable value falls back to black.
						StyleElement.setCustomStyleValue(shape, new StyleValue(hasText ? "foreColor" : "backColor", ColorManager.colorFromString(fill,
								Color.BLACK)));
					}
				}
			}
			if (clipShape != null) {
				StyleElement.setCustomStyleValue(shape, new StyleValue("clip", clipShape));
			}
			String dashArray = attributes.getValue("stroke-dasharray");
			if (dashArray != null) {
				StyleElement.setCustomStyleValue(shape, new StyleValue("dashArray", parseDashArray(dashArray)));
			}
			for (String key : groupStyle.keys()) {
				StyleElement.setCustomStyleValue(shape, groupStyle.getValue(key));
			}
			WindingRule rule = getFillRule(attributes);
			if (rule != null) {
				StyleElement.setCustomStyleValue(shape, new StyleValue("windingRule", rule));
			}
		}

		/**
		 * Reads numbers with an optional unit keyword, for example "5mm", which is converted by
		 * parseDimension and then scaled by transform(double). An odd count is repeated, as SVG
		 * requires: "5 3 2" becomes "5 3 2 5 3 2" after scaling. Empty input gives null.
		 */
		private String parseDashArray(String dashArray) {
			final ArrayList<Double> numbers = new ArrayList<Double>();
			try {
				new ParserBase(dashArray) {

					@Override
					protected Class<KeywordToken> getTokenType() {
						return KeywordToken.class;
					}

					@Override
					protected void parseTopLevel() {
						while (token != null) {
							if (token.getType() != TokenBase.NUMBER) {
								throw new IllegalArgumentException(token.toString());
							}
							double num = nextDouble();
							if (token != null && token.getType() == KeywordToken.KEYWORD) {
								num = MathUtils.parseDimension(num + token.getValue());
								nextToken();
							} else if (token != null && token.getType() == TokenBase.PERCENT) {
								throw new NotImplementedException("dash array: " + TokenBase.PERCENT);
							}
							num = transform(num);
							numbers.add(num);
						}
					}
				}.parse();
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
			if (numbers.isEmpty()) {
				return null;
			}
			if (numbers.size() % 2 == 1) {
				numbers.addAll(numbers);
			}
			return StringUtils.join(numbers, " ");
		}

		private IElementHandler addLine(Attributes attributes) {
			// x1, y1, x2 and y2 are all required; both ends use the element's combined transform.
			DrawingShape shape = DrawingShape.createNew(parsePoint(attributes, "1").transform(combinedTransform(attributes)));
			shape.addElement(DrawingShape.LineShape.createNew(shape, parsePoint(attributes, "2").transform(combinedTransform(attributes))));
			setStyle(attributes, shape);
			drawing.addChild(shape);
			return NOP;
		}

	}

	/**
	 * Commas, percent signs and whitespace are ignorable, so values may be separated by either
	 * commas or spaces.
	 */
	private static enum TokenBase implements TokenType {
		NUMBER {
			public String getPattern() {
				return NumberRegex.getNumberRegexText();
			}
		},
		COMMA {
			public String getPattern() {
				return ",";
			}

			@Override
			public boolean isIgnorable() {
				return true;
			}
		},
		PERCENT {
			public String getPattern() {
				return "\\%";
			}

			@Override
			public boolean isIgnorable() {
				return true;
			}
		},
		WHITESPACE {
			public String getPattern() {
				return "\\s++";
			}

			@Override
			public boolean isIgnorable() {
				return true;
			}
		};

		@Override
		public boolean isIgnorable() {
			return false;
		}

	}

	/**
	 * Each command is a single letter, so path data can contain adjacent commands such as "Z M".
	 */
	private static enum PathToken implements TokenType {
		COMMAND {
			public String getPattern() {
				return "[a-zA-Z]";
			}
		};

		@Override
		public boolean isIgnorable() {
			return false;
		}

	}

	/**
	 * Keywords and parentheses for transform lists; keywords also carry units in dash arrays.
	 */
	private static enum KeywordToken implements TokenType {
		KEYWORD {
			public String getPattern() {
				return "[a-zA-Z]+";
			}
		},
		LP {
			public String getPattern() {
				return "\\(";
			}
		},
		RP {
			public String getPattern() {
				return "\\)";
			}
		},;

		@Override
		public boolean isIgnorable() {
			return false;
		}

	}

	/**
	 * index "" reads x and y, while "1" and "2" read x1/y1 and x2/y2; a missing attribute makes
	 * parseDouble throw.
	 */
	private Point parsePoint(Attributes attributes, String index) {
		return new Point(Double.parseDouble(attributes.getValue("x" + index)), Double.parseDouble(attributes.getValue("y" + index)));
	}

	private Point parsePointPrefix(Attributes attributes, String prefix) {
		return parsePointPrefix(attributes, prefix, null);
	}

	/**
	 * Both coordinates must be present, otherwise def is returned.
	 */
	private Point parsePointPrefix(Attributes attributes, String prefix, Point def) {
		String x = attributes.getValue(prefix + "x");
		String y = attributes.getValue(prefix + "y");
		return x != null && y != null ? new Point(Double.parseDouble(x), Double.parseDouble(y)) : def;
	}

	private Point[] parsePoints(String value) {
		// Values may be separated by commas or whitespace; an unpaired trailing value is dropped,
		// so "1,2 3" gives one point.
		String[] tokens = value.split(",|\\s+");
		Point[] points = new Point[tokens.length / 2];
		for (int i = 0; i < tokens.length / 2; i++) {
			points[i] = new Point(Double.parseDouble(tokens[2 * i]), Double.parseDouble(tokens[2 * i + 1]));
		}
		return points;
	}

	/**
	 * Imports a fixed file and discards the resulting drawing.
	 */
	public static void main(String[] args) throws IOException {
		new SvgImporter(new File("c:\\user\\someuser\\misc\\tmp\\release\\examples\\mechanical\\translational\\TRA8.svg")).doImport();
	}

	/**
	 * Cache handed to every SAX parse, kept in a directory under the user's home.
	 */
	private static FileCacheBase cache = new FileCacheBase() {

		@Override
		protected String iGetCacheDir() {
			return IOUtils.safeGetUserHome() + "/jallerex/var/.dtdCache";
		}
	};

	/**
	 * Index-paired lookup strings used by the Symbol-font character mapping in addText.
	 */
	public static final String SYMBOL_FROM = "abtjmk";
	public static final String SYMBOL_TO = "\u03B1\u03B2\u03C4\u03C6\u03BC\u03BA";
}
