/*
 * Reads a PDF file on demand through one random-access handle. The constructor finds the startxref
 * pointer near the end of the file and walks the chain of cross-reference sections through /Prev,
 * which builds a table of byte offsets by object number and keeps the first trailer seen. Objects
 * are parsed only when asked for: the reader seeks to the object's offset, hands the file to
 * ObjectParser and caches the result. Page lookups walk the page tree from the catalog named by
 * the trailer's /Root. Reference maps are built once over all objects and are used to find the
 * shortest chain from the root to a given object.
 */
package org.jallerex.pdfReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.ValueHolder;
import org.jallerex.utils.metadata.Legacy;

public class PdfReader {
	private File file;
	private RandomAccessFile rf;
	/**
	 * Byte offset of each object, indexed by object number; 0 marks a free or unlisted entry,
	 * which getObject and parseObject treat as no object.
	 */
	private ArrayList<Integer> offsets = new ArrayList<>();
	/**
	 * Parsed objects, keyed by the number the parsed object reports about itself.
	 */
	private Hashtable<Integer, IndirectObject> objects = new Hashtable<>();
	/**
	 * Trailer of the section that startxref points to, which is the first section read.
	 */
	private PdfDictionary trailer;
	/**
	 * Counts every entry not marked free in every section read, so an object listed in several
	 * sections is counted once per section.
	 */
	private int validObjects;
	private Hashtable<Integer, int[]> referenceMap;
	private Hashtable<Integer, int[]> inverseReferenceMap;
	/**
	 * Positions of the xref sections already parsed, so a /Prev chain that loops back stops
	 * instead of recursing forever.
	 */
	private LinkedHashSet<Long> xrefPositions = new LinkedHashSet<>();

	public PdfReader(File file) throws IOException {
		this.file = file;
		this.rf = new RandomAccessFile(file, "r");

		// The xref chain is parsed here, before the object is returned; on failure the handle is
		// closed before rethrowing, so no open file is left behind.
		try {
			parseXrefTable();
		} catch (IOException | RuntimeException e) {
			rf.close();
			throw e;
		}
	}

	public void printStructure() throws IOException {
		PdfDictionary pages = getPages();
		int[] indexes = getPageIndexes();
		System.out.println("There are " + indexes.length + " page(s)");

		// Pages come in page-tree order; a page without content is printed without being parsed.
		for (int index : indexes) {
			PdfDictionary page = (PdfDictionary) getObject(index).getInner();
			byte[] content = getPageContent(page);
			if (content != null)
				(new ContentStreamParser(this, content)).parse();
			System.out.println(page);
		}
	}

	public byte[] getPageContent(final int pageIndex) throws IOException {
		return getPageContent(getPage(pageIndex));
	}

	/**
	 * /Contents may be one reference or an array of references. Array parts are decoded and joined
	 * with a newline after each one, so operators at the end of one stream and the start of the
	 * next do not run together. A single reference that resolves to nothing, or a missing
	 * /Contents, yields null.
	 */
	public byte[] getPageContent(final PdfDictionary page) throws IOException {
		Object contents = page.get("/Contents");
		if (contents instanceof PdfArray) {
			ByteBuilder content = new ByteBuilder();
			for (Object element : ((PdfArray) contents).getElements()) {
				IndirectObject streamObject = getObject((PdfReference) element);
				if (streamObject != null) {
					content.append(IOUtils.loadBinaryFile(streamObject.getStreamDecoded()));
					content.appendByte((byte) '\n');
				}
			}
			return content.getData();
		}
		IndirectObject contentStreamObject = getObject((PdfReference) contents);
		return contentStreamObject != null ? IOUtils.loadBinaryFile(contentStreamObject.getStreamDecoded()) : null;
	}

	/**
	 * pageIndex is a zero-based position in page-tree order, not an object number; a position past
	 * the last page throws ArrayIndexOutOfBoundsException.
	 */
	public PdfDictionary getPage(final int pageIndex) throws IOException {
		int[] indexes = getPageIndexes();
		PdfDictionary page = (PdfDictionary) getObject(indexes[pageIndex]).getInner();
		return page;
	}

	public PdfDictionary getPages() throws IOException {
		PdfDictionary root = getRoot();

		if (root == null) { // no catalog: scan the objects for the page tree dictionary
			for(int i = 0; i < offsets.size(); i++) {
				IndirectObject object = getObject(i);
				Object o = object != null ? object.getInner() : null;
				if(o instanceof PdfDictionary) {
					Object type = ((PdfDictionary) o).get("/Type"); 
					if("/Pages".equals(type))
						return (PdfDictionary) o;
				}
			}
			return null;
		}

		// With a catalog present, its /Pages entry is expected to be a reference to the tree root.
		return (PdfDictionary) getObject((PdfReference) root.get("/Pages")).getInner();
	}

	public int[] getPageIndexes() throws IOException {
		PdfDictionary pages = getPages();
		ArrayList<Integer> list = new ArrayList<Integer>();
		getPages(list, pages);
		return ArrayUtils.toIntArray(list);
	}

	/**
	 * Depth-first over /Kids: a kid whose /Type is /Pages is descended into, any other kid is
	 * added as a leaf, and kids that resolve to nothing are skipped. Example: kids [3, 4], where 3
	 * is /Pages with kids [5, 6] and 4 is a page, gives [5, 6, 4].
	 */
	private void getPages(ArrayList<Integer> list, PdfDictionary pages) throws IOException {
		PdfArray kids = (PdfArray) pages.get("/Kids");
		for(PdfReference ref : kids.getArray(PdfReference.class)) {
			IndirectObject kid = getObject(ref);
			if(kid != null) {
				Object type = kid.get("/Type");
				if("/Pages".equals(type))
					getPages(list, (PdfDictionary) kid.getInner());
				else
					list.add(kid.getIndex());
			}
		}
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	public PdfDictionary getRoot() throws IOException {
		IndirectObject root = getRootObject();
		return root != null ? (PdfDictionary) root.getInner() : null;
	}

	public IndirectObject getRootObject() throws IOException {
		return getObject((PdfReference) trailer.get("/Root"));
	}

	public IndirectObject getObject(PdfReference ref) throws IOException {
		return ref != null ? getObject(ref.getIndex()) : null;
	}

	public IndirectObject getObject(int index) throws IOException {
		// The cache is checked first; object numbers outside the range of the xref table give null
		// without any file access.
		IndirectObject object = objects.get(index);
		if (object == null) {
			if (index < 0 || index >= offsets.size())
				return null;
			object = parseObject(getObjectOffset(index));
			if (object != null)
				objects.put(object.getIndex(), object);
		}
		return object;
	}
	
	public int getObjectOffset(int index) {
		return offsets.get(index);
	}
	
	public int getObjectCount() {
		return offsets.size();
	}

	/**
	 * Offset 0 means a free or unlisted entry. The file pointer is saved and restored, so a caller
	 * that is partway through reading keeps its position.
	 */
	private IndirectObject parseObject(int offset) throws IOException {
		if(offset == 0) return null;
		long oldOffset = rf.getFilePointer();
		try {
			rf.seek(offset);
			return new ObjectParser(rf, this).parse();
		} finally {
			rf.seek(oldOffset);
		}
	}

	@Deprecated
	@Legacy
	private IndirectObject parseObjectLegacy(int offset) throws IOException {
		long oldOffset = rf.getFilePointer();
		try {
			if (offset == 0)
				return null;
			rf.seek(offset);
			LinkedHashMap<String, Object> dictionary = new LinkedHashMap<>();
			Object[][] array = new Object[1][];
			byte[] stream = null;
			int objNum = -1;
			int value = -1;

			new StringBuilder();
			while (true) {
				String line = readLine().trim();
				if (objNum == -1 && (line.endsWith(" obj") || line.contains(" obj"))) {
					objNum = Integer.parseInt(StringUtils.getBefore(line, " "));
					line = line.substring(line.indexOf("obj") + 3).trim();
					if (line.length() == 0)
						continue;
				}
				if (line.startsWith("["))
					line = parseArray(array, line);
				if (line.startsWith("<<"))
					line = parseDictionary(dictionary, line);
				else if (StringUtils.isInteger(line))
					value = Integer.parseInt(line);
				if (line.equals("endobj"))
					if (!dictionary.isEmpty())
						return new IndirectObject(objNum, new PdfDictionary(dictionary), stream);
					else if(array[0] != null)
						return new IndirectObject(objNum, new PdfArray(array[0]), stream);
					else if (value != -1)
						return new IndirectObject(objNum, new LengthObject(value));
					else
						return null;
				if (line.equals("stream")) {
					int length; 
					// /Length is either a direct integer or a reference to an object that holds
					// the length; any other value reads zero bytes.
					Object lengthStr = dictionary.get("/Length");
					if(lengthStr instanceof PdfReference) {
						IndirectObject o = getObject((PdfReference) lengthStr);
						length = ((LengthObject) o.getInner()).getLength();
					} else if(lengthStr instanceof Integer) {
						length = ((Integer)lengthStr).intValue();
					} else {
						length = 0;
					}
					
					stream = new byte[length];
					IOUtils.readFully(rf, stream);
					// Consumes the line end that follows the raw stream bytes.
					skipLine();
				}
			}
		} finally {
			rf.seek(oldOffset);
		}
	}

	/**
	 * Finds the ] that matches the opening [ by counting nested brackets, reading further lines
	 * from the file as needed, and stops early on an empty line. The enclosed text is tokenised
	 * into array[0], a one-element holder, and the untrimmed text after the ] is returned.
	 * Example: "[1 [2 3] 4] rest" yields the text "1 [2 3] 4" and returns " rest".
	 */
	private String parseArray(Object[][] array, String line) throws IOException {
		ByteBuilder arrayText = new ByteBuilder();

		line = StringUtils.removeHead(line, "[");
		int level = 0;

		do {
			arrayText.appendByte((byte)'\n');
			int closeIndex = -1;
			for(int i = 0; i < line.length(); i++)
				if(StringUtils.follows(line, i, "[")) {
					level++;
				} else if(!StringUtils.follows(line, i, "]")) {
					continue;
				} else if(level > 0) {
					level--;
				} else {
					closeIndex = i;
					break;
				}

			if(closeIndex != -1) {
				arrayText.append(StringUtils.getBytes(line.substring(0, closeIndex), StringUtils.ASCII));
				line = line.substring(closeIndex + 1);
				break;
			} else {
				arrayText.append(StringUtils.getBytes(line, StringUtils.ASCII));
				if((line = readLine().trim()).length() == 0)
					break;
			}
		} while(true);

		if(arrayText.getLength() > 0)
			array[0] = parseArray(arrayText.getData());

		return line;
	}

	private Object[] parseArray(byte[] line) {
		DictionaryParser source = new DictionaryParser(line);

		ArrayList<Object> list = new ArrayList<>();
		while (true) {
			Object value = source.parseValue();
			if (value == null)
				break;
			list.add(value);
		}

		return list.toArray(new Object[list.size()]);
	}

	/**
	 * Works like the array version but with two-character delimiters. The extra i++ steps over the
	 * second character of << or >>, so they are not counted twice. Example: "<< /A << /B 1 >> >>
	 * stream" gathers "/A << /B 1 >>" and returns the trimmed "stream".
	 */
	private String parseDictionary(Map<String, Object> dictionary, String line) throws IOException {
		ByteBuilder dictText = new ByteBuilder();

		line = StringUtils.removeHead(line, "<<");
		int level = 0;

		do {
			dictText.appendByte((byte)'\n');
			int closeIndex = -1;
			for(int i = 0; i < line.length(); i++)
				if(StringUtils.follows(line, i, "<<")) {
					i++;
					level++;
				} else if(!StringUtils.follows(line, i, ">>")) {
					continue;
				} else if(level > 0) {
					i++;
					level--;
				} else {
					closeIndex = i;
					break;
				}

			if(closeIndex != -1) {
				dictText.append(StringUtils.getBytes(line.substring(0, closeIndex), StringUtils.ASCII));
				line = line.substring(closeIndex + 2).trim();
				break;
			} else {
				dictText.append(StringUtils.getBytes(line, StringUtils.ASCII));
				if((line = readLine().trim()).length() == 0)
					break;
			}
		} while(true);
		
		if(dictText.getLength() > 0)
			parseDict(dictionary, dictText.getData());

		return line;
	}

	/**
	 * Reads alternating keys and values and stops at the first missing key or value, so a trailing
	 * key with no value is dropped.
	 */
	private void parseDict(Map<String, Object> dictionary, byte[] line) {
		DictionaryParser source = new DictionaryParser(line);

		while (true) {
			String key = (String) source.parseValue();
			if (key == null)
				break;
			Object value = source.parseValue();
			if (value == null)
				break;
			dictionary.put(key, value);
		}
	}

	private void parseXrefTable() throws IOException {
		// startxref must lie within the last 100 bytes. If it is not found, the result is -1, and
		// RandomAccessFile.seek rejects a negative position with an IOException.
		long pos = findBackwards(file, "startxref", 100);
		rf.seek(pos);
		skip("startxref");

		skipLine();
		// The digits after the keyword give the byte position of the newest xref section.
		int xrefPos = readNum();

		IndirectObject lin = linearized();
		if (lin != null) {
			parseXrefTable(xrefPos);
		} else {
			parseXrefTable(xrefPos);
		}
	}

	private void locateXrefFromLinearization(IndirectObject lin) throws IOException {
		// /T holds the offset that is searched backwards from. The 100 bytes just before it are
		// scanned from the end for the nearest "xref". Example: /T 5000 with "xref" at buffer
		// index 90 gives 4990.
		int xrefPos = (Integer) lin.get("/T");
		byte[] buffer = new byte[100];
		int p = xrefPos - buffer.length;
		rf.seek(p);
		IOUtils.readFully(rf, buffer);
		for (int i = buffer.length - 5; i > 0; i--)
			if (matches(buffer, i, "xref")) {
				xrefPos = xrefPos - buffer.length + i;
				break;
			}
	}

	/**
	 * Reads up to the first 1024 bytes and parses the first object found there. It returns that
	 * object only if it has a /Linearized entry.
	 */
	private IndirectObject linearized() throws IOException {
		rf.seek(0);
		byte[] buffer = new byte[(int) Math.min(1024, rf.length())];
		IOUtils.readFully(rf, buffer);
		int i = findFirstObject(buffer);
		if (i == -1)
			return null;

		// i is at the space before "obj"; going back 3 reaches the last digit of the object
		// number, assuming a one-digit generation. Example: in "%PDF-1.4\n12 0 obj " the match is
		// at 13, so i becomes 10, then walks back to the newline at 8, and parsing starts there.
		i -= 3;
		while (i > 0 && Character.isDigit(buffer[i]))
			i--;

		IndirectObject object = parseObject(i);
		Object linearizedEntry = object.get("/Linearized");
		return linearizedEntry != null ? object : null;
	}

	private int findFirstObject(byte[] buffer) {
		for (int i = 0; i < buffer.length - 5; i++) {
			if (matches(buffer, i, " obj ")) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Compares each byte with the character's code, so only ASCII text matches as expected; a
	 * match that would run past the end of the buffer is false.
	 */
	private boolean matches(byte[] buffer, int index, String text) {
		if (index + text.length() > buffer.length)
			return false;
		for (int j = 0; j < text.length(); j++)
			if (buffer[index + j] != text.charAt(j))
				return false;

		return true;
	}

	/**
	 * Each subsection has a header "first count" followed by count entries. Subsections are read
	 * until the next token is "trailer"; then the trailer dictionary is parsed and /Prev is
	 * followed into the older section.
	 */
	private void parseXrefTable(long pos) throws IOException {
		if (!xrefPositions.add(pos))
			return;
		rf.seek(pos);
		skip("xref");
		skipLine();

		do {
			int offset = readNum();
			int tableLen = readNum();

			// The sum is taken as a long so that huge values cannot overflow int; the file length
			// serves as a rough upper bound on how many objects there can be.
			if (offset < 0 || tableLen < 0 || (long) offset + tableLen > rf.length())
				throw new IOException("Invalid xref subsection: " + offset + " " + tableLen);

			skipLine();

			offsets.ensureCapacity(offset + tableLen);
			Integer zero = Integer.valueOf(0);
			// Pads the table with zeros up to the end of this subsection, so that set() below has
			// a slot for each entry.
			while (offsets.size() < offset + tableLen) {
				offsets.add(zero);
			}

			for (int i = 0; i < tableLen; i++) {
				int objOffset = readNum();
				// The rest of the entry, such as "00000 n" after the offset in "0000000017 00000
				// n", is read up to the newline; only its final letter matters, and a trailing f
				// marks the entry free.
				String rest = skipUpTo((byte) '\n').trim(); // might cut some of
															// the spaces
				if (!rest.endsWith("f")) {
					validObjects++;
					// tables are read newest first, so the first offset seen is kept
					if (offsets.get(i + offset).intValue() == 0)
						offsets.set(i + offset, objOffset);
				}
			}
		} while (!skip("trailer"));

		// ObjectParser reads the trailer dictionary from the current file position, just after the
		// keyword.
		PdfDictionary trailer = new ObjectParser(rf, this).parseDictionary();

		if (this.trailer == null)
			this.trailer = trailer;
		Object prev = trailer.get("/Prev");
		if (prev instanceof Integer)
			parseXrefTable(((Integer) prev).intValue());
	}

	/**
	 * Consumes the digits plus the first non-digit after them, which is not pushed back. A missing
	 * number throws NumberFormatException; at end of file read() returns -1, whose char value is
	 * not a digit.
	 */
	private int readNum() throws IOException {
		StringBuilder num = new StringBuilder();

		char c;
		while (Character.isDigit(c = (char) rf.read())) {
			num.append(c);
		}

		return Integer.parseInt(num.toString());
	}

	/**
	 * Consumes the delimiter and returns the text before it; at end of file it returns whatever
	 * was read.
	 */
	private String skipUpTo(byte b) throws IOException {
		int ch;
		StringBuilder buffer = new StringBuilder();
		while ((ch = rf.read()) != -1) {
			if (ch == b)
				return buffer.toString();
			buffer.append((char) ch);
		}
		return buffer.toString();
	}

	/**
	 * Each part is optional, so CRLF, a lone LF or a lone CR all count as one line end.
	 */
	private void skipLine() throws IOException {
		skip("\r");
		skip("\n");
	}

	private boolean skip(String text) throws IOException {
		return skip(StringUtils.getBytes(text));
	}

	/**
	 * On a mismatch only the mismatching byte is stepped back over; bytes that matched before it
	 * stay consumed.
	 */
	private boolean skip(byte[] bytes) throws IOException {
		int ch;
		for (byte b : bytes) {
			ch = rf.read();
			if ((b & 0xFF) != ch) {
				rf.seek(rf.getFilePointer() - 1);
				return false;
			}
		}
		return true;
	}

	public void close() throws IOException {
		rf.close();
	}

	/**
	 * Scans forward through the last limit bytes, so it returns the first match in that window as
	 * an absolute file position, or -1 if there is none.
	 */
	private long findBackwards(File file, String text, int limit) throws IOException {
		limit = (int)Math.min(limit, rf.length());
		byte[] bytes = StringUtils.getBytes(text);
		byte[] buffer = new byte[limit];
		rf.seek(rf.length() - limit);
		IOUtils.readFully(rf, buffer);

		scan:
			for (int i = 0; i < buffer.length - bytes.length; i++) {
				for(int j = 0; j < bytes.length; j++)
					if(buffer[i + j] != bytes[j])
						continue scan;
				return rf.length() - limit + i;
			}

		return -1;
	}

	/**
	 * Accepts CR, LF, CRLF or LFCR as line ends and maps each byte to the char of the same value.
	 * At end of file it returns "", just as it does for a blank line.
	 */
	private String readLine() throws IOException {
		int ch;
		StringBuilder text = new StringBuilder();

		while ((ch = rf.read()) != -1) {
			if (ch == '\r') {
				ch = rf.read();
				if (ch != '\n')
					rf.seek(rf.getFilePointer() - 1);
				break;
			} else if (ch == '\n') {
				ch = rf.read();
				if (ch != '\r')
					rf.seek(rf.getFilePointer() - 1);
				break;
			} else
				text.append((char) ch);
		}

		return text.toString();
	}

	public PdfDictionary resolveDict(Map<String, Object> res, String key) throws IOException {
		return (PdfDictionary)resolveValue(res, key);
	}
	
	public PdfArray resolveArray(Map<String, Object> res, String key) throws IOException {
		return (PdfArray) resolveValue(res, key);
	}

	/**
	 * A reference resolves to its IndirectObject wrapper; resolveValue unwraps it further to the
	 * inner value.
	 */
	public Object resolve(Map<String, Object> res, String key) throws IOException {
		Object obj = res.get(key);
		if (obj instanceof PdfReference)
			obj = getObject((PdfReference) obj);
		return obj;
	}

	public Object resolveValue(Map<String, Object> res, String key) throws IOException {
		Object object = resolve(res, key);
		if (object instanceof IndirectObject)
			object = ((IndirectObject) object).getInner();
		return object;
	}

	/**
	 * Prints each operator indented by nesting depth. q and BT are printed before the depth goes
	 * up; Q and ET lower the depth and are not printed.
	 */
	public void dumpPageContent(int index) throws IOException {
		byte[] content = getPageContent(index);

		new ContentStreamParser(this, content) {
			int level = 0;

			@Override
			protected void processOperator(String operator, Object[] operands) throws IOException {
				if("q".equals(operator) || "BT".equals(operator)) {
					System.out.println(StringUtils.createString("  ", level) + " " + operator);
					level ++;
				} else if("Q".equals(operator) || "ET".equals(operator)) {
					level --;
				} else {
					System.out.println(StringUtils.createString("  ", level) + printOperator(operator, operands));
				}
			}
		}.parse();

		System.out.println(StringUtils.createString('-', 60));
	}

	public static String printOperator(String operator, Object[] operands) {
		if (operands.length == 0)
			return getOperatorTitle(operator);

		// The transformer is reached through a holder, so the anonymous class can call itself on
		// nested operand arrays.
		ValueHolder<CollectionUtils.Transformer<Object, String>> transformer = new ValueHolder<>();
		transformer.setValue(new CollectionUtils.Transformer<Object, String>() {
			@Override
			public String transform(Object value) {
				if(value instanceof Object[])
					return "[ " + StringUtils.join((Object[])value, " ", transformer.getValue()) + " ]";
				else if(value instanceof PdfStringConstant) {
					String s = ((PdfStringConstant)value).getValue();
					StringBuilder b = new StringBuilder();
					for(int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						// Control and non-ASCII characters print as # followed by their two-digit
						// hex code, so a newline shows as # and the hex for 10.
						if(c < 32 || c >= 128)
							b.append('#').append(HexEncoder.toHex(c, 2));
						else
							b.append(c);
					}
					return "'" + b + "'";
				} else
					return value.toString();
			}
		});

		return getOperatorTitle(operator) +  " [ " + StringUtils.join(operands, " ", transformer.getValue()) + " ]";
	}

	private static String getOperatorTitle(String operator) {
		String title = OperatorNames.getInstance().get(operator);
		return title != null ? title : operator;
	}

	public Object resolve(Object object) throws IOException {
		if(object instanceof PdfReference)
			return getObject((PdfReference)object);
		return object;
	}

	public int getValidObjects() {
		return validObjects;
	}

	/**
	 * For each object number, lists the distinct numbers referenced anywhere inside that object,
	 * in first-seen order. Objects that do not parse get the shared empty array.
	 */
	public Hashtable<Integer, int[]> getReferenceMap() throws IOException {
		if(referenceMap == null) {
			int[] empty = new int[0];
			referenceMap = new Hashtable<>();
			for(int i = 0; i < getObjectCount(); i++) {
				int[] refs;
				LinkedHashSet<Integer> set = new LinkedHashSet<>();
				if(i == 258) {
					System.out.println();
				}
				collectReferences(set, getObject(i));
				if(set.isEmpty())
					refs = empty;
				else
					refs = ArrayUtils.toIntArray(set);
				referenceMap.put(i, refs);
			}
		}

		return referenceMap;
	}

	/**
	 * For each target, lists the objects that reference it. Objects that nothing references have
	 * no key, so get returns null for them.
	 */
	public Hashtable<Integer, int[]> getInverseReferenceMap() throws IOException {
		if(inverseReferenceMap == null) {
			Hashtable<Integer, int[]> referenceMap = getReferenceMap();
			inverseReferenceMap = new Hashtable<>();
			Hashtable<Integer, LinkedHashSet<Integer>> map = new Hashtable<>();
			for(int from : referenceMap.keySet())
				for(int to : referenceMap.get(from))
					CollectionUtils.addToLinkedSetMap(map, to, from);
			for(int to : map.keySet()) {
				LinkedHashSet<Integer> froms = map.get(to);
				inverseReferenceMap.put(to, ArrayUtils.toIntArray(froms));
			}
		}

		return inverseReferenceMap;
	}

	/**
	 * Looks only at an object's direct contents and never follows references into other objects,
	 * so cycles between objects cannot make it recurse forever.
	 */
	private void collectReferences(LinkedHashSet<Integer> set, Object o) {
		if(o instanceof IndirectObject)
			o = ((IndirectObject)o).getInner();
		if(o instanceof PdfReference)
			set.add(((PdfReference)o).getIndex());
		else if(o instanceof PdfArray) {
			for(Object e : ((PdfArray)o).getElements())
				collectReferences(set, e);
		} else if(o instanceof IDictionary) {
			Map<String, Object> d = ((IDictionary)o).getDictionary();
			if(d != null)
				for(Object v : d.values())
					collectReferences(set, v);
		}
	}

	/**
	 * Searches backwards along inverse references from index toward the root and keeps the
	 * shortest chain found, then reverses it to run from the root to index. It returns null if the
	 * root is not reachable. Example: 5 is referenced by 2 and by root 1, and 2 by 1; the search
	 * first finds [5, 2, 1], then the shorter [5, 1], and returns [1, 5].
	 */
	public int[] getInversePath(int index) throws IOException {
		ArrayList<Integer> path = new ArrayList<>();
		LinkedHashSet<Integer> list = new LinkedHashSet<>();
		collectInversePath(path, list, index);
		if(path.isEmpty())
			return null;
		else
			return ArrayUtils.reverseInPlace(ArrayUtils.toIntArray(path));
	}

	private void collectInversePath(ArrayList<Integer> path, LinkedHashSet<Integer> list, int index) throws IOException {
		// list is the current chain; skipping numbers already on it stops cycles within one
		// branch.
		if(list.contains(index))
			return;
		list.add(index);
		if(index == getRootObject().getIndex() && (path.isEmpty() || list.size() < path.size())) {
			path.clear();
			path.addAll(list);
			return;
		}

		int[] inv = getInverseReferenceMap().get(index);
		if(inv != null)
			for(int p : inv)
				collectInversePath(path, list, p);

		// Removing the number on the way back lets other branches pass through it again.
		list.remove(index);
	}
}
