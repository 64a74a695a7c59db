/*
 * Colors XML markup in one forward scan. parseInner dispatches on the next characters to comments
 * "<!--...-->", declarations starting "<!", processing heads "<?...?>", tags, or character text;
 * each of these consumes what it colors and returns. Tags color '<', an optional '/', the name,
 * attributes with '=' and double-quoted values, and the closing '>'. Character data gets TEXT,
 * with ENTITY ranges for references. Names and entity bodies are runs of letters, digits and '-'.
 */
package org.jallerex.utils.misc.textEditor.highlight;

import java.awt.Color;

import org.jallerex.utils.misc.textEditor.AttributeFlag;
import org.jallerex.utils.misc.textEditor.BasicAttribute;
import org.jallerex.utils.misc.textEditor.TextEditorModel;

public class XmlFileHighlighter extends Highlighter {

	private static BasicAttribute ELEMENT = new BasicAttribute(new Color(0, 0, 128));
	private static BasicAttribute ATTRIBUTE = new BasicAttribute(new Color(128, 0, 0));
	private static BasicAttribute VALUE = new BasicAttribute(new Color(0, 96, 0));
	private static BasicAttribute COMMENT = new BasicAttribute(new Color(128, 128, 128), AttributeFlag.Italic);
	private static BasicAttribute HEAD = new BasicAttribute(new Color(0, 96, 128), AttributeFlag.Italic);
	private static BasicAttribute PUNCT = new BasicAttribute(new Color(0, 0, 255));
	private static BasicAttribute TEXT = new BasicAttribute(new Color(64, 32, 0));
	private static BasicAttribute ENTITY = new BasicAttribute(new Color(64, 32, 0), AttributeFlag.Underlined);

	@Override
	public void parseInner(TextEditorModel model) {
		skipWhite();

		while (!end()) {
			if (follows("<!--")) {
				parseXmlComment();
			} else if (follows("<!")) {
				parseXmlDecl();
			} else if (follows("<?")) {
				parseXmlHead();
			} else if (follows("<")) {
				parseXmlElement();
			} else {
				parseText();
			}
		}
	}

	private void parseText() {
		int x = offset;

		while (!end() && !follows("<")) {
			// Text is split around entities: "a&amp;b" gives TEXT "a", ENTITY "&amp;" and TEXT
			// "b"; a bare "&" becomes a one-character entity.
			if (follows("&")) {
				addAttribute(x, offset, TEXT);
				x = offset;
				skip();
				skipToken();
				if (follows(";")) {
					skip();
				}
				addAttribute(x, offset, ENTITY);
				x = offset;
				continue;
			}
			skip();
		}

		addAttribute(x, offset, TEXT);
	}

	private boolean isToken() {
		if (end()) {
			return false;
		}

		char c = peek();

		// Only letters, digits and '-' count, so in "a:b" the colon ends the token.
		return c == '-' || Character.isLetterOrDigit(peek());
	}

	private void parseXmlElement() {
		addNext(PUNCT);
		if (follows("/")) {
			addNext(PUNCT);
		}

		skipWhite();
		int x = skipToken();
		addAttribute(x, offset, ELEMENT);

		skipWhite();

		// Characters that are neither '/' nor token characters, such as single quotes, are skipped
		// uncolored. Without a '>' the loop runs to the end of the text.
		while (!end() && !follows(">")) {
			if (follows("/")) {
				addNext(PUNCT);
			} else if (isToken()) {
				parseAttribute();
			} else {
				skip();
			}
			skipWhite();
		}

		if (!end()) {
			addNext(PUNCT);
		}
	}

	private void parseAttribute() {
		int x = skipToken();
		addAttribute(x, offset, ATTRIBUTE);

		skipWhite();
		if (follows("=")) {
			addNext(PUNCT);
		}

		skipWhite();
		x = offset;
		// Only double-quoted values get VALUE. The range includes both quotes, or runs to the end
		// of the text if the value is unclosed.
		if (follows("\"")) {
			skip();
			while (!end() && !follows("\"")) {
				skip();
			}

			if (!end()) {
				skip();
			}

			addAttribute(x, offset, VALUE);
		}
	}

	/**
	 * Returns the start offset so the caller can color from there to the new offset. With no token
	 * characters the range is empty and addAttribute drops it.
	 */
	private int skipToken() {
		int old = offset;

		while (isToken()) {
			skip();
		}

		return old;
	}

	private void parseXmlComment() {
		int x = offset;

		while (!end() && !follows("-->")) {
			skip();
		}

		skip("-->");
		addAttribute(x, offset, COMMENT);
	}

	private void parseXmlHead() {
		int x = offset;

		while (!end() && !follows("?>")) {
			skip();
		}

		skip("?>");
		addAttribute(x, offset, HEAD);
	}

	private void parseXmlDecl() {
		// Stops before '>' without coloring anything. parseInner then sends the '>' to parseText,
		// which colors it and what follows, up to the next '<', as TEXT.
		while (!end() && !follows(">")) {
			skip();
		}
	}
}
