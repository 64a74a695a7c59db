/*
 * Parses CSS declaration text such as "background:red; color:white" into a CssStyle of name and
 * value pairs. ch always holds the next unread character, or -1 at end of input, and each helper
 * consumes input only through nextChar.
 */
package org.jallerex.utils.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.jallerex.utils.lang.ArrayUtils;

public class CssParser {
	private int ch;
	private Reader reader;

	public CssParser(Reader reader) throws IOException {
		this.reader = reader;
		ch = reader.read();
	}

	public CssParser(String body) throws IOException {
		this(new StringReader(body));
	}

	public CssStyle parseFile() throws IOException {
		throw new UnsupportedOperationException();
	}

	public CssStyle parseStyle(String name) throws IOException {
		CssStyle style = new CssStyle(name);
		skipWhite();
		while (ch != -1 && ch != '}') {
			// Names are letters, digits and hyphens. For "@x: 1" the name is empty, the colon is
			// not matched, and readUpTo takes "@x: 1" as the value, which is then dropped.
			String token = parseToken().trim();
			skipWhite();
			skip(":");
			String value = readUpTo('}', ';').trim();
			if (token.length() != 0 && value.length() != 0) {
				style.add(new CssValue(token, value));
			}
			skip(";");
			skipWhite();
		}
		return style;
	}

	/**
	 * Stops before a terminator without consuming it, so the caller's skip(";") or the loop's '}'
	 * check still sees it.
	 */
	private String readUpTo(char... terminators) throws IOException {
		StringBuilder b = new StringBuilder();
		while (ch != -1 && ArrayUtils.indexOf((char) ch, terminators) == -1) {
			b.append((char) nextChar());
		}
		return b.toString();
	}

	private void skip(String token) throws IOException {
		for (int i = 0; i < token.length(); i++) {
			if (ch == token.charAt(i))
				nextChar();
		}
	}

	private String parseToken() throws IOException {
		StringBuilder b = new StringBuilder();
		while (isTokenChar(ch)) {
			b.append((char) nextChar());
		}
		return b.toString();
	}

	private boolean isTokenChar(int ch) {
		return Character.isLetterOrDigit((char) ch) || ch == '-';
	}

	private void skipWhite() throws IOException {
		while (Character.isWhitespace(ch)) {
			nextChar();
		}
	}

	private int nextChar() throws IOException {
		int ch = this.ch;
		this.ch = reader.read();
		return ch;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new CssParser("background:red; color:white")
				.parseStyle(null).toString());
	}
}
