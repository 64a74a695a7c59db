/*
 * Parses one indirect object starting at the current "N G obj" header of a RandomAccessFile,
 * building names, references, numbers, booleans, null, dictionaries, hex and literal strings and
 * arrays by recursive descent, then reading any stream data. Lookahead goes through the byte
 * buffer b: followsChar and follows fill it from the file without consuming it, and readChar and
 * skip take from b before the file. The file pointer therefore runs ahead of the logical position
 * by b's length. Stream data is read straight from rf, which is why parse needs b to be empty at
 * that point. A /Length given as a reference is resolved through the PdfReader.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.StringUtils;

public class ObjectParser {

	private RandomAccessFile rf;
	private PdfReader reader;

	public ObjectParser(RandomAccessFile rf, PdfReader reader) {
		this.rf = rf;
		this.reader = reader;
	}

	public IndirectObject parse() throws IOException {
		// Keeps the object number; the generation number and the "obj" keyword are read and
		// dropped.
		String n1 = readToken();
		// generation number and "obj" keyword
		readToken();
		readToken();

		Object value = parseValue();

		byte[] data = null;
		if (follows("stream")) {
			skip("stream");
			// read the following byte, reject if it is a CR, accepts if LF.
			byte b1 = readByte();
			int offset = 0;
			
			// A missing or non-numeric /Length yields 0, which gives empty stream data.
			int length = getLength((PdfDictionary) value);
			// the byte after "stream" has already been consumed and may
			// belong to the data
			long available = rf.length() - rf.getFilePointer() + 1;
			if (length < 0 || length > available)
				throw new IOException("Invalid stream length " + length
						+ " for object #" + n1);

			data = new byte[length];
			
			// For CR LF the data starts after the LF. For a lone CR the extra byte is pushed back
			// by seeking, and the CR is kept as the first data byte. For any other byte, that byte
			// becomes data[0].
			if (b1 == 13) {
				byte b2 = readByte();
				if (b2 != 10) {
					rf.seek(rf.getFilePointer() - 1);
					data[0] = b1;
					offset = 1;
				}
			} else if (b1 == 10)
				offset = 0;
			else {
				data[0] = b1;
				offset = 1;
			}
			// readFully reads from rf directly, so any lookahead bytes left in b would be skipped
			// silently.
			if (b.getLength()>0)
				throw new IllegalStateException("buffer filled!");
			IOUtils.readFully(rf, data, offset,data.length-offset);
		}
		return new IndirectObject(Integer.parseInt(n1), value, data);
	}

	private int getLength(PdfDictionary value) throws IOException {
		Object length = value.get("/Length");

		// A reference is resolved by loading the target object, whose inner value must be an
		// Integer.
		if (length instanceof Integer) {
			return (Integer) length;
		} else if (length instanceof PdfReference) {
			IndirectObject o = reader.getObject((PdfReference) length);
			return (Integer) o.getInner();
		}
		return 0;
	}

	private Object parseValue() throws IOException {
		skipWhite();

		// References are tested before numbers because "12 0 R" also starts with a digit.
		if (follows("/")) {
			return this.readName();
		} else if (followsPdfReference()) {
			return readPdfReference();
		} else if (isNumChar(followsChar())) {
			return readNumber();
		} else if (follows("/")) {
			return this.readName();
		} else if (follows("true")) {
			skip("true");
			return true;
		} else if (follows("false")) {
			skip("false");
			return false;
		} else if (follows("null")) {
			skip("null");
			return null;
		} else if (follows("<<")) {
			return parseDictionary();
		} else if (follows("<")) {
			// "<<" was tested first, so a single "<" here can only start a hex string.
			return parseBinaryString();
		} else if (follows("(")) {
			return parseStringConstant();
		} else if (follows("[")) {
			return parseArray();
		}
		throw new IllegalArgumentException("unknown PDF value " + follows(20));
	}

	private Object parseBinaryString() throws IOException {
		StringBuilder b = new StringBuilder();
		ByteBuilder bb = new ByteBuilder();
		skip("<");
		// Non-hex characters such as whitespace are ignored, and digits are grouped in pairs, so
		// "<48 65>" gives bytes 0x48 and 0x65; an odd last digit is flushed on its own.
		while (!follows(">")) {
			char c = readChar();
			if ("0123456789abcdefABCDEF".indexOf(c) != -1) {
				if (b.length() >= 2)
					flush(bb, b);
				b.append(c);
			}
		}
		skip(">");
		if (b.length() > 0)
			flush(bb, b);
		return new PdfStringConstant(bb.getData());
	}

	private static void flush(ByteBuilder bb, StringBuilder b) {
		bb.append((byte) HexEncoder.iFromHex(b.toString()));
		b.setLength(0);
	}

	private PdfStringConstant parseStringConstant() throws IOException {
		ByteBuilder b = new ByteBuilder();
		skip("(");
		// level counts unescaped '(' so that balanced pairs stay in the text; for example
		// "(a(b)c)" yields "a(b)c".
		int level = 0; // handles parentheses within the string below
		while (followsChar() != ')' || level > 0) {
			char c = readChar();
			// A CR LF or LF CR pair is stored as its first character only.
			if (c == '\r' || c == '\n') {
				b.appendByte(c);
				if ((c == '\r' && follows('\n') || (c == '\n') && follows('\r')))
					readChar();
			} else if (c == '\\') {
				// A backslash before an end-of-line is a line continuation and adds nothing.
				c = readChar();
				if (c == '\r') {
					if (follows('\n'))
						readChar();
				} else if (c == '\n') {
					if (follows('\r'))
						readChar();
				} else if (c == 'n') {
					b.appendByte('\n');
				} else if (c == 'r') {
					b.appendByte('\r');
				} else if (c == 't') {
					b.appendByte('\t');
				} else if (c == 'b') {
					b.appendByte('\b');
				} else if (c == 'f') {
					b.appendByte('\f');
				} else if (c == '\\') {
					b.appendByte('\\');
				} else if (c == '(') {
					b.appendByte('(');
				} else if (c == ')') {
					b.appendByte(')');
				} else if (c >= '0' && c <= '7') {
					// One to three octal digits, e.g. \101 gives 65 and \0 gives 0.
					String octal = String.valueOf(c);
					while (octal.length() < 3 && followsChar() >= '0' && followsChar() <= '7')
						octal += readChar();
					b.appendByte(Integer.parseInt(octal, 8));
				} else {
					// An unknown escape prints a message and appends nothing, so the escaped
					// character is dropped.
					System.err.println("bad escape sequence \\" + follows(3));
				}
			} else {
				// A ')' inside a nested pair lowers level and is kept as text.
				if (c == ')')
					if (level == 0)
						break;
					else
						level--;
				else if (c == '(')
					level++;
				b.appendByte(c);
			}
		}
		skip(")");
		return new PdfStringConstant(b.getData());
	}

	private Object readPdfReference() throws IOException {
		// Only the object number is kept; the generation number and "R" are consumed and dropped.
		Number n = readNumber();
		// generation number and "R"
		readToken();
		readToken();
		return new PdfReference(n.intValue());
	}

	private boolean followsPdfReference() throws IOException {
		skipWhite();
		// Peeks without consuming: returns true only for digits and spaces followed by 'R' after
		// exactly two spaces, as in "12 0 R". Any other character, a newline included, returns
		// false.
		int space = 0;
		for (int i = 0;; i++) {
			char c = followsChar(i);
			if (c == ' ')
				space++;
			else if (c == 'R' && space == 2)
				return true;
			else if (!Character.isDigit(c))
				return false;
		}
	}

	private boolean isNumChar(char c) {
		// Allows signs, decimal points and exponents; readNumber then chooses Integer or Double.
		return Character.isDigit(c) || c == '.' || c == '-' || c == '+' || c == 'E' || c == 'e';
	}

	public PdfDictionary parseDictionary() throws IOException {
		skip("<<");
		PdfDictionary o = new PdfDictionary();
		while (!follows(">>")) {
			String name = readName();
			Object value = parseValue();
			// Entries whose value is null are left out, so the key is absent.
			if (value != null)
				o.put(name, value);
		}
		skip(">>");
		return o;
	}

	private PdfArray parseArray() throws IOException {
		skip("[");
		ArrayList<Object> elements = new ArrayList<Object>();
		while (!follows("]"))
			elements.add(parseValue());
		skip("]");
		return new PdfArray(elements.toArray());
	}

	private void skip(String text) throws IOException {
		// Consumes nothing when the text does not follow.
		if (follows(text))
			skip(text.length());
	}

	private void skip(int length) throws IOException {
		// Consumes buffered bytes first; for example, with 3 bytes buffered, skip(5) clears b and
		// skips 2 bytes in the file.
		if (b.getLength() > 0)
			if (b.getLength() > length)
				b.delete(0, length);
			else {
				IOUtils.skip(rf, length - b.getLength());
				b.clear();
			}
		else
			IOUtils.skip(rf, length);
	}

	private String readToken() throws IOException {
		skipWhite();
		StringBuilder b = new StringBuilder();
		// Only letters and digits make up a token, so punctuation stops it.
		while (Character.isLetterOrDigit(followsChar())) {
			b.append(this.readChar());
		}
		return b.toString();
	}

	
	
	private Number readNumber() throws IOException {
		skipWhite();
		StringBuilder b = new StringBuilder();
		while (isNumChar(followsChar())) {
			b.append(readChar());
		}
		String bs = b.toString();
		// "12" gives Integer 12, while "-3.5" or "1e2" gives a Double.
		if (StringUtils.isInteger(bs)) {
			return Integer.parseInt(bs);
		}
		return Double.parseDouble(bs);
	}

	private String readName() throws IOException {
		skipWhite();
		if (!follows("/"))
			throw new IllegalStateException("Name (/XXX) expected, got " + follows(20));
		StringBuilder b = new StringBuilder();
		// The leading slash stays in the name, as in "/Length".
		b.append(readChar());
		while (isNameChar(followsChar())) {
			b.append(readChar());
		}
		return b.toString();
	}

	private boolean isNameChar(char c) {
		// A name stops at whitespace, at PDF delimiters, or at a character of 0xff or above.
		return (!Character.isWhitespace(c) && c < 0xff && "<>()[]%/{}".indexOf(c) == -1);
	}

	public void skipWhite() throws IOException {
		while (Character.isWhitespace(followsChar()))
			readChar();
	}

	private char readChar() throws IOException {
		if (b.getLength() > 0)
			return (char) b.removeFirst();
		else
			return (char) readByte();
	}

	private byte readByte() throws IOException {
		byte b = rf.readByte();
		return b;
	}


	public char followsChar() throws IOException {
		return followsChar(0);
	}

	public char followsChar(int distance) throws IOException {
		// Fills b until index distance exists; at end of file RandomAccessFile.readByte throws
		// EOFException.
		fill(distance + 1);
		return (char) b.get(distance);
	}

	public boolean follows(String text) throws IOException {
		// Whitespace is skipped first unless the text itself starts with whitespace.
		if (!Character.isWhitespace(text.charAt(0)))
			skipWhite();
		return text.equals(follows(text.length()));
	}

	public boolean follows(char c) throws IOException {
		if (!Character.isWhitespace(c))
			skipWhite();
		return c == followsChar();

	}

	public String follows(int length) throws IOException {
		// Returns the next length characters without consuming them.
		fill(length);
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append((char) b.get(i));
		return sb.toString();
	}

	private ByteBuilder b = new ByteBuilder();

	private void fill(int length) throws IOException {
		// Bytes are moved one at a time from rf into b.
		while (b.getLength() < length)
			b.append(readByte());
	}

}
