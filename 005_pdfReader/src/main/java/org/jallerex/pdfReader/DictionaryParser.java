/*
 * Reads PDF object syntax in two stages. The instance parseValue() cuts the next token out of the
 * input as text: an array, dictionary, hex string or literal string kept whole with its
 * delimiters, a name, a number, an "n g R" reference or a keyword. The static parseValue(String)
 * then turns that text into a value. Dictionaries and arrays are parsed by running a new
 * DictionaryParser over their bracketed text, so nesting is handled by recursion. Results are
 * Integer, Double, PdfReference, PdfDictionary, PdfArray, PdfStringConstant, the raw text for
 * names and keywords, or null when no token was found.
 */
package org.jallerex.pdfReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.StringUtils;

public class DictionaryParser extends AsciiStringParser {

	public DictionaryParser(byte[] line) {
		super(line);
	}

	/**
	 * Copies the text from the start delimiter through the matching end delimiter, tracking
	 * nesting with level. For "[1 [2] 3]", the inner '[' raises level to 1, its ']' lowers it to
	 * 0, and the last ']' ends the loop and is appended below. escapeChar makes the following
	 * character literal.
	 */
	private void appendBracketedStructure(StringBuilder b, String start, String end, char escapeChar) {
		int level = 0;
		for (int i = 0; i < start.length(); i++)
			b.append(next());
		boolean escape = false;
		while (!end() && (escape || level > 0 || !follows(end))) {
			if (!escape && peek() == escapeChar)
				escape = true;
			else {
				if (escape)
					escape = false;
				else if (follows(start)) {
					// For two-character delimiters such as "<<", the first character is appended
					// here and the second by the append below.
					for (int i = 0; i < start.length() - 1; i++)
						b.append(next());
					level++;
				} else if (follows(end)) {
					for (int i = 0; i < end.length() - 1; i++)
						b.append(next());
					level--;
				}
			}
			b.append(next());
		}
		// If the input ends first, the copy stops there without a closing delimiter.
		if (follows(end))
			for (int i = 0; i < end.length(); i++)
				b.append(next());
	}

	public Object parseValue() {
		skip();
		StringBuilder b = new StringBuilder();
		if (peek() == '[')
			appendBracketedStructure(b, "[", "]", (char) 0xFFFF);
		else if (follows("<<"))
			appendBracketedStructure(b, "<<", ">>", (char) 0xFFFF);
		else if (peek() == '<')
			appendBracketedStructure(b, "<", ">", (char) 0xFFFF);
		else if (peek() == '(')
			appendBracketedStructure(b, "(", ")", '\\');
		else if (peek() == '/') {
			b.append(next());
			// A name stops at whitespace or at a delimiter, so "/Type/Page" yields "/Type" first.
			while (!end() && !whitespace() && "/<([])>".indexOf(peek()) == -1)
				b.append(next());
		} else if (followsNumber()) {
			// A reference such as "12 0 R" is taken as one token, and its whitespace goes through
			// consolidateWhitespaces before parseValue(String) splits it on single spaces and
			// expects three tokens.
			int pdfRef = followsPdfRef();
			if (pdfRef != -1)
				b.append(StringUtils.consolidateWhitespaces(nextString(pdfRef), true));
			else
				while (isNumberChar(peek()))
					b.append(next());
		} else
			while (Character.isLetterOrDigit(peek()))
				b.append(next());

		// A character that no branch accepts, such as ')', leaves b empty; the result is then null
		// and nothing is consumed.
		return parseValue(b.toString());
	}

	/**
	 * Returns how many characters "digits, whitespace, digits, whitespace, R" spans, or -1. For "5
	 * 0 R/" the R sits at offset 4 and is followed by '/', so it returns 5; for "5 0 RG" it
	 * returns -1, and the 5 is read as a plain number.
	 */
	private int followsPdfRef() {
		int i = 0;
		if (!Character.isDigit(get(i)))
			return -1;
		while (Character.isDigit(get(i)))
			i++;
		if (!Character.isWhitespace(get(i)))
			return -1;
		while (Character.isWhitespace(get(i)))
			i++;
		if (!Character.isDigit(get(i)))
			return -1;
		while (Character.isDigit(get(i)))
			i++;
		if (!Character.isWhitespace(get(i)))
			return -1;
		while (Character.isWhitespace(get(i)))
			i++;
		return get(i) == 'R' && !Character.isLetterOrDigit(get(i + 1)) ? i + 1 : -1;
	}

	/**
	 * The order matters: integers are tried before other numbers, and both before the reference
	 * check.
	 */
	private static Object parseValue(String text) {
		if (text.length() == 0)
			return null;
		else if (StringUtils.isInteger(text))
			return Integer.parseInt(text);
		else if (StringUtils.isNumber(text))
			return Double.parseDouble(text);
		else {
			String[] tokens = text.split(" ");
			// Only the first two tokens are checked as integers; the third is not tested for R.
			if (tokens.length == 3 && StringUtils.isInteger(tokens[0]) && StringUtils.isInteger(tokens[1]))
				return new PdfReference(text);
			else if (text.startsWith("<<")) {
				// removeQuotes is given the "<<" and ">>" delimiters, and the text it returns is
				// parsed as alternating keys and values.
				DictionaryParser source = new DictionaryParser(StringUtils.getBytes(StringUtils.removeQuotes(text, "<<", ">>"),
						StringUtils.ASCII));
				LinkedHashMap<String, Object> dictionary = new LinkedHashMap<String, Object>();
				while (true) {
					String key = (String) source.parseValue();
					// Parsing stops at the first missing key or value, so a trailing key without a
					// value is dropped; keys are cast to String, which assumes they are names.
					if (key == null)
						return new PdfDictionary(dictionary);
					Object value = source.parseValue();
					if (value == null)
						return new PdfDictionary(dictionary);
					dictionary.put(key, value);
				}
			} else if (text.startsWith("[")) {
				DictionaryParser p = new DictionaryParser(StringUtils.getBytes(StringUtils.removeQuotes(text, "[", "]"), StringUtils.ASCII));
				ArrayList<Object> list = new ArrayList<Object>();
				// A null value means an unreadable character, which is skipped so that the loop
				// always advances.
				while (!p.end()) {
					Object val = p.parseValue();
					if (val != null)
						list.add(val);
					else if (!p.end())
						p.next();
				}
				return new PdfArray(list.toArray(new Object[list.size()]));
			} else if (text.startsWith("<")) {
				StringBuilder b = new StringBuilder();
				ByteBuilder bb = new ByteBuilder();
				// Collects hex digits and skips everything else, including the angle brackets and
				// whitespace.
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if ("0123456789abcdefABCDEF".indexOf(c) != -1) {
						// A buffer is flushed only when a third digit arrives, so digits become
						// bytes two at a time, and a trailing odd digit is flushed alone after the
						// loop.
						if (b.length() >= 2)
							flush(bb, b);
						b.append(c);
					}
				}
				if (b.length() > 0)
					flush(bb, b);
				return new PdfStringConstant(bb.getData());
			} else if (text.startsWith("(")) {
				ByteBuilder b = new ByteBuilder();
				text = StringUtils.removeQuotes(text, "(", ")");
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					// Line ends are normalized: "\n\r", "\r\n" and a lone "\r" each become one
					// '\n'.
					if (c == '\n') {
						b.appendByte(c);
						if (StringUtils.follows(text, i + 1, "\r"))
							i++;
					} else if (c == '\r') {
						b.appendByte('\n');
						if (StringUtils.follows(text, i + 1, "\n"))
							i++;
					} else if (c == '\\') {
						// A backslash before a line end is a line continuation and produces no
						// byte; an unknown escape prints a message and adds nothing.
						i++;
						if (StringUtils.follows(text, i, "\r")) {
							if (StringUtils.follows(text, i + 1, "\n"))
								i++;
						} else if (StringUtils.follows(text, i, "\n")) {
							if (StringUtils.follows(text, i + 1, "\r"))
								i++;
						} else if (StringUtils.follows(text, i, "n"))
							b.appendByte('\n');
						else if (StringUtils.follows(text, i, "r"))
							b.appendByte('\r');
						else if (StringUtils.follows(text, i, "t"))
							b.appendByte('\t');
						else if (StringUtils.follows(text, i, "b"))
							b.appendByte('\b');
						else if (StringUtils.follows(text, i, "f"))
							b.appendByte('\f');
						else if (StringUtils.follows(text, i, "\\"))
							b.appendByte('\\');
						else if (StringUtils.follows(text, i, "("))
							b.appendByte('(');
						else if (StringUtils.follows(text, i, ")"))
							b.appendByte(')');
						else if (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '7') {
							// Takes one to three octal digits, so \101 gives 65, which is 'A'.
							int n = 1;
							while (n < 3 && i + n < text.length() && text.charAt(i + n) >= '0' && text.charAt(i + n) <= '7')
								n++;
							b.appendByte(Integer.parseInt(text.substring(i, i + n), 8));
							// Moves past the extra digits; the loop's own i++ moves past the
							// first.
							i += n - 1;
						} else
							System.err.println("bad escape sequence " + (i < text.length() ? text.substring(i, i + 1) : ""));
					} else
						b.appendByte(c);
				}
				return new PdfStringConstant(b.getData());
			} else
				return text;
		}
	}

	/**
	 * Converts the collected digits with HexEncoder.iFromHex into one byte and clears the buffer
	 * for the next pair.
	 */
	private static void flush(ByteBuilder bb, StringBuilder b) {
		bb.append((byte) HexEncoder.iFromHex(b.toString()));
		b.setLength(0);
	}

}
