/*
 * Tokenizes a page content stream into operator calls. Each step collects operands (literal and
 * hex strings, nested arrays, numbers, names and single characters) until an operator keyword,
 * then hands the operator and its operands to processOperator, which here prints them to standard
 * output. The inline image operator BI is handled specially: its key-value pairs and the raw bytes
 * up to EI become a PdfImage, which replaces the operand list. An InterruptException raised during
 * parsing ends the run quietly.
 */
package org.jallerex.pdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.InflaterInputStream;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;

public class ContentStreamParser extends DictionaryParser {

	/**
	 * Passed on to each PdfImage built from an inline image.
	 */
	private PdfReader reader;

	public ContentStreamParser(PdfReader reader, byte[] line) {
		super(line);
		this.reader = reader;
	}

	/**
	 * Reads operators until the input runs out; an InterruptException stops the loop without an
	 * error.
	 */
	public void parse() throws IOException {
		try {
			while (parseOperator())
				;
		} catch (InterruptException e) {
		}
	}

	private boolean parseOperator() throws IOException {
		skip();
		if (end())
			return false;
		// Operands end at the first letter, single quote or double quote, since those begin the
		// operator; with nothing before it, the array is empty.
		Object[] array = parseOperands(false);
		String operator = nextOperator();
		// Any operands read before BI are discarded and replaced by the image.
		if (operator.equals("BI"))
			array = new Object[] { parseInlineImage() };
		processOperator(operator, array);
		return true;
	}

	private PdfImage parseInlineImage() {
		Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
		byte[] data = null;
		while (true) {
			// Keys and values are read as PDF values; the key ID marks where the raw image bytes
			// begin.
			String key = (String) parseValue();
			if (key == null)
				break;
			if (key.equals("ID")) {
				data = parseImageData();
				break;
			}
			Object value = parseValue();
			if (value == null)
				break;

			dictionary.put(key, value);
		}
		// Only the short filter name /Fl is inflated here; if inflating fails, the stack trace is
		// printed and the raw bytes are kept.
		if ("/Fl".equals(dictionary.get("/F")))
			try {
				data = IOUtils.loadBinaryFile(new InflaterInputStream(new ByteArrayInputStream(data)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		return new PdfImage(reader, dictionary, data);
	}

	private byte[] parseImageData() {
		ByteBuilder b = new ByteBuilder();
		// Drops the single space that separates ID from the data.
		if (peek() == ' ')
			nextByte();

		// The data runs up to a newline followed by EI, so the newline is not part of the image.
		while (!end() && !follows("\nEI"))
			b.append(nextByte());

		// Consumes "\nEI"; at the end of input nextByte just returns 0.
		for (int i = 0; i < "\nEI".length(); i++)
			nextByte();

		return b.getData();
	}

	/**
	 * With nested set, reads array contents up to ']'; otherwise it stops where an operator
	 * starts.
	 */
	private Object[] parseOperands(boolean nested) {
		ArrayList<Object> operands = new ArrayList<Object>();
		skip();
		while (!end() && (nested && peek() != ']' || !nested && !followsIdentifier() && peek() != '\'' && peek() != '"')) {
			if (peek() == '(')
				operands.add(parseString());
			else if (peek() == '<' && !follows("<<"))
				operands.add(parseHexString());
			else if (peek() == '[') {
				next();
				operands.add(parseOperands(true));
				// The closing bracket is consumed only if present, so an array left open at the
				// end of input still returns.
				if (peek() == ']')
					next();
			} else if (followsNumber())
				operands.add(Double.parseDouble(nextNumber()));
			else if (peek() == '/')
				operands.add(next() + nextIdentifier());
			else
				operands.add(String.valueOf(next()));
			// Whitespace between operands is skipped, and so is any whitespace before the
			// operator.
			skip();
		}
		return operands.toArray(new Object[operands.size()]);
	}

	/**
	 * Keeps balanced inner parentheses, so (a(b)c) gives a(b)c. A backslash is dropped, and the
	 * character after it is kept as written, except for an octal escape.
	 */
	private PdfStringConstant parseString() {
		next();
		StringBuilder b = new StringBuilder();
		int level = 0;
		boolean escape = false;
		// level counts inner parentheses, so only a ')' at level zero, not escaped, ends the
		// string.
		while (!end() && (level > 0 || escape || peek() != ')')) {
			if (!escape && peek() == '\\') {
				escape = true;
				next();
				continue;
			} else if (escape) {
				escape = false;
				// One to three octal digits give one character: \050 gives '('.
				if (peek() >= '0' && peek() <= '7') {
					int c = 0;
					for (int i = 0; i < 3 && peek() >= '0' && peek() <= '7'; i++)
						c = c * 8 + next() - '0';
					b.append((char) (c & 0xff));
					continue;
				}
			} else if (peek() == '(')
				level++;
			else if (peek() == ')')
				level--;

			b.append(peek());
			next();
		}
		if (peek() == ')')
			next();

		return new PdfStringConstant(b.toString());
	}

	private PdfStringConstant parseHexString() {
		next();
		StringBuilder digits = new StringBuilder();
		while (!end() && peek() != '>') {
			// Whitespace and any other non-hex characters are skipped.
			if (Character.digit(peek(), 16) >= 0)
				digits.append(peek());
			next();
		}
		if (peek() == '>')
			next();
		// An odd digit count is padded with 0, so <ABC> gives the bytes AB and C0.
		if (digits.length() % 2 != 0)
			digits.append('0');
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < digits.length(); i += 2)
			b.append((char) Integer.parseInt(digits.substring(i, i + 2), 16));
		return new PdfStringConstant(b.toString());
	}

	protected void processOperator(String operator, Object[] operands) throws IOException {
		System.out.println(operator + " with " + StringUtils.join(operands, " "));
	}

	/**
	 * ' and " are one-character operators; other operators are letters and digits plus '*', as in
	 * T*, and the result is empty if no letter follows.
	 */
	protected String nextOperator() {
		StringBuilder b = new StringBuilder(0);
		if (peek() == '\'' || peek() == '"')
			return String.valueOf(next());

		if (!followsIdentifier())
			return "";
		while (Character.isLetterOrDigit(peek()) || peek() == '*')
			b.append(next());
		return b.toString();
	}
}
