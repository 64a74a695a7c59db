/*
 * Walks a byte array as ASCII text with a cursor that only moves forward. The peek, get, follows,
 * whitespace and letter checks look ahead without moving the cursor, while next, nextByte,
 * nextString, nextIdentifier and nextNumber consume bytes; the subclasses build their tokenizers
 * on these two kinds of call. Reading at or past the end yields char 0 instead of throwing, so
 * lookahead loops simply stop there.
 */
package org.jallerex.pdfReader;

import java.io.UnsupportedEncodingException;

import org.jallerex.utils.lang.StringUtils;

public class AsciiStringParser {

	protected byte[] line;
	private int index;

	public AsciiStringParser(byte[] line) {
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
		return index + offset < line.length ? (char) line[index + offset] : (char) 0;
	}

	public boolean follows(String text) {
		// Near the end, get returns 0 for missing positions, so a partial match gives false.
		for (int i = 0; i < text.length(); i++)
			if (get(i) != text.charAt(i))
				return false;
		return true;
	}

	public boolean followsNumber() {
		return isNumberChar(peek());
	}

	protected boolean isNumberChar(char c) {
		// The sign and dot count on their own, so a lone '-' or '.' also starts a number.
		return "0123456789.-+".indexOf(c) != -1;
	}

	public char next() {
		return !end() ? (char) line[index++] : (char) 0;
	}

	public byte nextByte() {
		return !end() ? line[index++] : 0;
	}

	public String nextString(int length) {
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length && !end(); i++)
			b.append(next());
		return b.toString();
	}

	public boolean end() {
		return index >= line.length;
	}

	@Override
	public String toString() {
		try {
			// Shows only the unread part, from the cursor on, cut to 80 characters.
			return StringUtils.shorten(new String(line, "ASCII").substring(index), 80);
		} catch (UnsupportedEncodingException e) {
			return "!unsupported charset!";
		}
	}

	protected String nextIdentifier() {
		StringBuilder b = new StringBuilder(0);
		if (!followsIdentifier())
			return "";
		// Identifiers start with a letter and continue with letters or digits; without a leading
		// letter the result is empty and nothing is consumed.
		while (Character.isLetterOrDigit(peek()))
			b.append(next());
		return b.toString();
	}

	public boolean followsIdentifier() {
		return Character.isLetter(peek());
	}

	protected String nextNumber() {
		StringBuilder b = new StringBuilder(0);
		// Takes any run of digits, signs and dots without checking its form, so "1-2" comes back
		// as one token.
		while (peek() == '-' || peek() == '+' || peek() == '.' || Character.isDigit(peek()))
			b.append(next());
		return b.toString();
	}

}
