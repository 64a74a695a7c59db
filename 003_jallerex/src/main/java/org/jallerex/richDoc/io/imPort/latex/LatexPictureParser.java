/*
 * Builds a Drawing from the body of a LaTeX picture environment, reading tokens from a
 * MacroProcessor and keeping the current lookahead in the owning document parser's token field.
 * parse reads the picture's size pair, then handles each \put until the matching \end token; each
 * \put reads an anchor point and dispatches line, vector, box and oval macros, each adding one
 * child shape. Coordinates are multiplied by unitLength / 11 and y is negated, so (10,20) with
 * unitLength 22 becomes (20,-40). Errors other than IOException stop parsing, and the shapes built
 * so far are returned.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingBoxShape;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.StringUtils;

public class LatexPictureParser {
	private MacroToken start;
	private MacroToken end;
	private MacroProcessor processor;
	private Drawing drawing;
	private LatexDocumentParser latexParser;
	private double unitLength;

	public LatexPictureParser(LatexDocumentParser srcParser, MacroToken start, MacroProcessor processor, double unitLength, boolean mode) {
		this.latexParser = srcParser;
		this.start = start;
		this.processor = processor;
		// The end marker keeps only the first mandatory argument of start, so it equals the \end
		// token that closes this environment.
		this.end = start.createEnvEnd();
		this.unitLength = unitLength;
		this.drawing = Drawing.createNew();
		// mode only picks the class name, adding the Thick suffix when true.
		drawing.setClazz("latexPicture" + (mode ? "Thick" : ""));
	}

	public Drawing parse() throws IOException {
		try {
			getToken();
			// The picture's own size pair is read to step past it; its value is dropped.
			parseSize();
			while (latexParser.token != null && !latexParser.token.equals(end)) {
				if (MacroToken.isMacro(latexParser.token, "put")) {
					parsePut();
				} else {
					System.err.println("unexpected: " + latexParser.token);
					getToken();
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			System.err.println("picture error: " + e.getMessage());
		}
		return drawing;
	}

	private void parsePut() throws IOException {
		getToken();
		Point anchor = parsePoint();
		// The assert runs only with assertions enabled; the next getToken steps past the opening
		// token either way.
		assert latexParser.token instanceof BeginGroupToken;
		getToken();
		while (latexParser.token != null && !(latexParser.token instanceof EndGroupToken)) {
			if (MacroToken.isMacro(latexParser.token, "vector")) {
				parseLine(anchor, true);
			} else if (MacroToken.isMacro(latexParser.token, "line")) {
				parseLine(anchor, false);
			} else if (MacroToken.isMacro(latexParser.token, "framebox")) {
				parseBox(anchor, true, DrawingBoxShape.box);
			} else if (MacroToken.isMacro(latexParser.token, "makebox")) {
				parseBox(anchor, false, DrawingBoxShape.box);
			} else if (MacroToken.isMacro(latexParser.token, "oval")) {
				parseOval(anchor, true);
			} else {
				System.err.println("unexpected picture token " + latexParser.token);
				getToken();
			}
		}
		// Consumes the closing brace of the \put body.
		getToken();
	}

	private void parseLine(Point anchor, boolean mode) throws IOException {
		getToken();
		// parseSize already scaled by getScale; undoing that and negating y leaves the raw slope,
		// e.g. \line(1,0){5} at scale 2 gives direction (1,0) and length 10, ending 10 units right
		// of the anchor.
		Size direction = parseSize().scale(1.0/getScale(), -1.0/getScale());
		skip(new BeginGroupToken());
		double length = latexParser.parseNumber(processor) * getScale();
		skip(new EndGroupToken());
		DrawingShape shape = DrawingShape.createNew(anchor);
		shape.addElement(new DrawingShape.LineShape(shape, anchor.plus(direction.scale(length))));
		shape.setClazz("latex" + (mode ? "Vector" : "Line"));
		drawing.addChild(shape);
	}

	private void parseBox(Point anchor, boolean mode, DrawingBoxShape shape) throws IOException {
		getToken();
		Size size = parseSize();
		Token[] opt = parseOptionalArgument();
		Paragraph para;
		if (latexParser.token instanceof BeginGroupToken) {
			para = latexParser.parseParagraph(processor);
		} else {
			para = null;
		}
		if(para != null) {
			for(IInlineElement element : para) {
				// Non-breakable spaces keep the box label on one line.
				if(element instanceof Space) {
					((Space)element).setBreakable(false);
				}
			}
		}
		// The origin is shifted by the height because y was negated, so the box extends up from
		// the anchor.
		DrawingBox box = DrawingBox.createNew(new Rectangle(anchor.minus(0, size.getHeight()), size));
		if (opt != null) {
			setAlignment(box, StringUtils.join(opt, ""));
		}
		if(para != null) {
			Page page = Page.createNewPage("page", false);
			page.addChild(para);
			box.addChild(page);
		}
		box.setShape(shape);
		box.setClazz("latex" + (mode ? "Framebox" : "Makebox"));
		drawing.addChild(box);
	}

	private void parseOval(Point anchor, boolean mode) throws IOException {
		getToken();
		Size size = parseSize();
		Token[] opt = parseOptionalArgument();
		// Centres the oval on the anchor: size (4,2) puts the origin at the anchor minus (2,1).
		DrawingBox box = DrawingBox.createNew(new Rectangle(anchor.minus(size.getWidth() / 2, size.getHeight() / 2), size));
		if (opt != null) {
			setAlignment(box, StringUtils.join(opt, ""));
		}
		box.setShape(DrawingBoxShape.rounded);
		box.setClazz("latex" + (mode ? "Framebox" : "Makebox"));
		drawing.addChild(box);
	}

	/**
	 * Only the codes cc, rc, lb, cb and rb change the box; any other code, including an empty one,
	 * leaves it as is, and only cc also sets text alignment.
	 */
	private void setAlignment(DrawingBox box, String alignment) {
		if (alignment.equals("cc")) {
			box.setHorizontalAlignment(HorizontalAlignment.center);
			box.setVerticalAlignment(VerticalAlignment.middle);
			box.setPad(Anchor.center);
		} else if (alignment.equals("rc")) {
			box.setPad(Anchor.right);
		} else if (alignment.equals("lb")) {
			box.setPad(Anchor.bottomLeft);
		} else if (alignment.equals("cb")) {
			box.setPad(Anchor.bottom);
		} else if (alignment.equals("rb")) {
			box.setPad(Anchor.bottomRight);
		}
	}

	/**
	 * Returns null when the lookahead is not [, otherwise the tokens up to ] with the ] consumed;
	 * [] gives an empty array.
	 */
	private Token[] parseOptionalArgument() throws IOException {
		if (new WordToken("[").equals(latexParser.token)) {
			ArrayList<Token> list = new ArrayList<Token>();
			getToken();
			WordToken end = new WordToken("]");
			while (latexParser.token != null && !latexParser.token.equals(end)) {
				list.add(latexParser.token);
				getToken();
			}
			getToken();
			return list.toArray(new Token[list.size()]);
		}
		return null;
	}

	private Size parseSize() throws IOException {
		double[] pair = parsePair();
		return pair != null ? new Size(pair[0], pair[1]).scale(getScale()) : null;
	}

	private double getScale() {
		return unitLength / 11;
	}

	private Point parsePoint() throws IOException {
		double[] pair = parsePair();
		return pair != null ? new Point(pair[0], pair[1]).scale(getScale(), -getScale()) : null;
	}

	/**
	 * Returns null, consuming nothing, when the lookahead is not an opening parenthesis.
	 */
	private double[] parsePair() throws IOException {
		if (!WordToken.isWord(latexParser.token, "(")) {
			return null;
		}
		getToken();
		double first = latexParser.parseNumber(processor);
		skip(new WordToken(","));
		double second = latexParser.parseNumber(processor);
		skip(new WordToken(")"));
		return new double[] { first, second };
	}

	private void skip(Token token) throws IOException {
		// Throws on mismatch; parse catches it and stops.
		if (!latexParser.token.equals(token)) {
			throw new RuntimeException("expected " + token);
		}
		getToken();
	}

	/**
	 * Skips space tokens and stores the next token in the shared latexParser.token, which every
	 * parse method reads as the lookahead.
	 */
	private Token getToken() throws IOException {
		for (;;) {
			latexParser.token = processor.getToken();
			if (!(latexParser.token instanceof SpaceToken)) {
				break;
			}
		}
		return latexParser.token;
	}

}
