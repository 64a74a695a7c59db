/*
 * Colors C and C++ source for the text editor in one forward scan over the text. parseInner skips
 * whitespace and then looks at the next characters to choose a line comment, a block comment, a
 * preprocessor line from '#' through its newline, or a token from parseToken. Tokens found in
 * CppKeywords get the keyword color, other letter runs the identifier color, and quoted runs the
 * string color. Digits and punctuation are consumed one character at a time and get no color.
 */
package org.jallerex.utils.misc.textEditor.highlight;

import java.awt.Color;

import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.misc.textEditor.BasicAttribute;
import org.jallerex.utils.misc.textEditor.TextEditorModel;

public class CppFileHighlighter extends Highlighter {

	@Test
	private static BasicAttribute COMMENT = new BasicAttribute(new Color(0, 128, 0));
	private static BasicAttribute KEYWORD = new BasicAttribute(new Color(128, 0, 0));
	private static BasicAttribute STRING = new BasicAttribute(new Color(0, 0, 255));
	private static BasicAttribute IDENTIFIER = new BasicAttribute(new Color(0, 0, 64));
	private static BasicAttribute PREPROCESS = new BasicAttribute(new Color(96, 96, 96));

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
				parseMultilineComment();
			} else if (follows("#")) {
				int x = offset;
				skipLine();
				addAttribute(x, offset, PREPROCESS);
			} else {
				int x = offset;
				String token = parseToken();

				if (token.length() > 0) {
					// Keywords are tested before the letter test, so a keyword never gets the
					// identifier color.
					if (CppKeywords.getInstance().contains(token)) {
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

		// Words are letters only, so "x1" gives "x" and then an uncolored "1".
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
		} else {
			b.append(next());
		}

		return b.toString();
	}

	private void parseMultilineComment() {
		int x = offset;

		while (!end() && !follows("*/")) {
			skip();
		}

		skip("*/");
		addAttribute(x, offset, COMMENT);
	}

	private void parseLineComment() {
		int x = offset;

		skipLine();
		addAttribute(x, offset, COMMENT);
	}
}
