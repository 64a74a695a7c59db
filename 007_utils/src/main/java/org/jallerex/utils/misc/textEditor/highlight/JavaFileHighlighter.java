package org.jallerex.utils.misc.textEditor.highlight;

import java.awt.Color;

import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.misc.textEditor.BasicAttribute;
import org.jallerex.utils.misc.textEditor.TextEditorModel;

public class JavaFileHighlighter extends Highlighter {

	@Test
	private static BasicAttribute COMMENT = new BasicAttribute(new Color(0, 128, 0));
	private static BasicAttribute JAVADOC = new BasicAttribute(new Color(64, 64, 192));
	private static BasicAttribute JAVADOC_TAG = new BasicAttribute(new Color(64, 128, 128));
	private static BasicAttribute KEYWORD = new BasicAttribute(new Color(128, 0, 0));
	private static BasicAttribute STRING = new BasicAttribute(new Color(0, 0, 255));
	private static BasicAttribute IDENTIFIER = new BasicAttribute(new Color(0, 0, 64));
	private static BasicAttribute ANNOT = new BasicAttribute(new Color(128, 128, 128));

	@Override
	public void parseInner(TextEditorModel model) {
		skipWhite();

		while (!end()) {
			skipWhite();
			if (end()) {
				break;
			}

			if (follows("//")) {
				parseLineComment();
			} else if (follows("/*")) {
				parseMultilineComment(follows("/**"));
			} else {
				int x = offset;
				String token = parseToken();

				if (token.length() > 0) {
					if (JavaKeywords.getInstance().contains(token)) {
						addAttribute(x, offset, KEYWORD);
					} else if (Character.isLetter(token.charAt(0))) {
						addAttribute(x, offset, IDENTIFIER);
					} else if ("'\"".indexOf(token.charAt(0)) != -1) {
						addAttribute(x, offset, STRING);
					}
				} else {
					skip();
				}
			}
		}
	}

	private String parseToken() {
		StringBuilder b = new StringBuilder();

		if (!end() && Character.isLetter(peek())) {
			while (!end() && Character.isLetter(peek())) {
				b.append(next());
			}
		} else if (!end() && (peek() == '"' || peek() == '\'')) {
			char start = peek();
			boolean esc = false;

			b.append(next());

			// After a backslash the next character is taken unchecked, so "a\"b" stays one string;
			// an unclosed string runs to the end of the text.
			while (!end() && (esc || peek() != start)) {
				if (esc) {
					esc = false;
				} else if (peek() == '\\') {
					esc = true;
				}

				b.append(next());
			}

			if (follows(start)) {
				b.append(next());
			}
		} else if (peek() == '@') {
			int x = offset;
			// Annotation

			skip();

			while (!end() && Character.isLetter(peek())) {
				skip();
			}

			addAttribute(x, offset, ANNOT);
		} else {
			b.append(next());
		}

		return b.toString();
	}

	private void parseMultilineComment(boolean javaDoc) {
		int x = offset;

		while (!end() && !follows("*/")) {
			if (javaDoc && follows('@')) {
				// java doc tag

				addAttribute(x, offset, JAVADOC);

				x = offset;
				next();
				while (!end() && Character.isLetter(peek())) {
					skip();
				}

				addAttribute(x, offset, JAVADOC_TAG);
				x = offset;
			} else {
				skip();
			}
		}

		skip("*/");
		addAttribute(x, offset, javaDoc ? JAVADOC : COMMENT);
	}

	private void parseLineComment() {
		int x = offset;

		skipLine();
		addAttribute(x, offset, COMMENT);
	}
}
