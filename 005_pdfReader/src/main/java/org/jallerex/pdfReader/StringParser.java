/*
 * Reads a string one character at a time through a single cursor, index, which next, nextString,
 * nextNumber and nextIdentifier move forward, while peek, get and follows only look ahead. Any
 * read past the end returns '\0' rather than throwing, and that character is neither whitespace, a
 * letter nor a digit, so loops such as skip, nextIdentifier and nextNumber stop at the end.
 */
package org.jallerex.pdfReader;

import org.jallerex.utils.lang.StringUtils;

public class StringParser {
	protected String line;
	private int index; // current read position in line

	public StringParser(String line) {
		this.line = line;
	}

	public void skip() {
		while (!end() && whitespace())
			next();
	}

	public boolean whitespace() {
		return Character.isWhitespace(peek());
	}

	public boolean letter() {
		return Character.isLetter(peek());
	}

	public char peek() {
		return get(0);
	}

	public char get(int offset) {
		// Looks ahead without moving the cursor: with line "ab" and index 1, get(0) is 'b' and
		// get(1) is '\0'.
		return (index + offset < line.length()) ? line.charAt(index + offset)
				: '\0';
	}

	/**
	 * The cursor does not move; a caller that matches must consume s.length() characters itself.
	 */
	public boolean follows(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (get(i) != s.charAt(i))
				return false;
		}
		return true;
	}

	public boolean followsNumber() {
		return isNumberChar(peek());
	}

	protected boolean isNumberChar(char c) {
		return "0123456789.-+".indexOf(c) != -1;
	}

	public char next() {
		return !end() ? line.charAt(index++) : '\0';
	}

	public String nextString(int length) {
		StringBuilder buff = new StringBuilder(length);
		for (int i = 0; i < length && !end(); i++)
			buff.append(next());
		return buff.toString();
	}

	public boolean end() {
		return index >= line.length();
	}

	@Override
	public String toString() {
		return StringUtils.shorten(line.substring(index), 80);
	}

	protected String nextIdentifier() {
		StringBuilder buff = new StringBuilder(0);
		// An identifier must start with a letter and may go on with letters or digits, so "x1 "
		// gives "x1" and "1x" gives "".
		if (!followsIdentifier())
			return "";
		while (Character.isLetterOrDigit(peek()))
			buff.append(next());
		return buff.toString();
	}

	public boolean followsIdentifier() {
		return Character.isLetter(peek());
	}

	protected String nextNumber() {
		StringBuilder buff = new StringBuilder(0);
		// Accepts digits, '.' and '-' only, so "-1.5)" yields "-1.5" and leaves ')' unread.
		while (peek() == '-' || peek() == '.' || Character.isDigit(peek()))
			buff.append(next());
		return buff.toString();
	}

}
