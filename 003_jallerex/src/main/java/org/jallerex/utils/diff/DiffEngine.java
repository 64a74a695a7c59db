/*
 * Compares two files, or two zip archives entry by entry, and reports the differences to a
 * DiffEngineOutput. Files with a known text extension are split into lines and matched with a
 * longest common subsequence. Each gap between matches is printed as removed and added lines with
 * a little matched context, or, for a rich output and similar lines, as word-level span markup.
 * Other files are compared byte by byte, and equal ones may go on to a timestamp check. The line
 * cursors, the context marker and the match arrays are fields, so one engine runs one text diff at
 * a time.
 */
package org.jallerex.utils.diff;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jallerex.utils.algorithms.LongestCommonSubsequence;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;

public class DiffEngine {

	/**
	 * Archives the entries are read from; when null, the names in args are plain paths. Only the
	 * second constructor sets them, and diffZipFiles uses it for each entry pair.
	 */
	private ZipFile zip2;
	private ZipFile zip1;
	private String title;
	/**
	 * Cleared by the first writeDiffLine, so the title line is printed once, before the first
	 * written line.
	 */
	private boolean firstLine = true;
	private DiffEngineOutput output;
	/**
	 * Index in the match arrays just after the last printed change, or -1 before any; it decides
	 * where trailing context ends and whether a new position header is needed.
	 */
	private int p;
	/**
	 * Next unprinted line indices into list2 (j) and list1 (i); after each match they move past
	 * the matched line.
	 */
	private int j;
	private int i;
	/**
	 * Positions of the matched lines in list1 and list2, paired by index: aIndices[c] and
	 * bIndices[c] hold the same line.
	 */
	private int[] aIndices;
	private int[] bIndices;
	private ArrayList<String> list1;
	private ArrayList<String> list2;
	private DiffArguments args;

	public DiffEngine(DiffArguments args, DiffEngineOutput output) {
		this.args = args;
		this.output = output;
	}

	public DiffEngine(DiffArguments args, ZipFile zip1, ZipFile zip2,
			String title, DiffEngineOutput output) {
		this.args = args;
		this.zip1 = zip1;
		this.zip2 = zip2;
		this.title = title;
		this.output = output;
	}

	/**
	 * Lists both archives, then walks the two sorted name lists together. Names the merger hands
	 * to appendFirst are printed as removed and those handed to appendSecond as added. Those
	 * handed to merge are diffed by a new engine that reads both entries from the open archives
	 * and takes the entry name as its title. The archives stay open until the walk ends and are
	 * closed even when a callback throws.
	 */
	public void diffZipFiles() throws IOException {
		String[] files1 = listZipFile(args.getFile1());
		String[] files2 = listZipFile(args.getFile2());

		ZipFile zip1 = null;
		ZipFile zip2 = null;
		try {
			zip1 = new ZipFile(args.getFile1());
			zip2 = new ZipFile(args.getFile2());

			final ZipFile z1 = zip1;
			final ZipFile z2 = zip2;

			CollectionUtils.merge(Arrays.asList(files1), Arrays.asList(files2),
					new CollectionUtils.Merger<String, IOException>() {

						public void appendFirst(int index, String value)
								throws IOException {
							println(value, OutputType.REMOVED);
						}

						public void appendSecond(int index, String value)
								throws IOException {
							println(value, OutputType.ADDED);
						}

						public void merge(int index1, String value1, int index2,
								String value2) throws IOException {
							new DiffEngine(new DiffArguments(value1, value2,
									DiffEngine.this.args), z1, z2, value1,
									output).diffSingleFiles();
						}

					});
		} finally {
			if (zip1 != null)
				zip1.close();
			if (zip2 != null)
				zip2.close();
		}
	}

	/**
	 * Returns the file entry names sorted, so the two lists share one order for the merge; names
	 * ending in a slash are directory entries and are skipped.
	 */
	private String[] listZipFile(String path) throws IOException {
		ZipInputStream stream = null;

		LinkedList<String> entries = new LinkedList<String>();
		try {
			stream = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(path)));
			ZipEntry entry;
			while ((entry = stream.getNextEntry()) != null) {
				if (!entry.getName().endsWith("/"))
					entries.add(entry.getName());
			}
		} finally {
			if (stream != null)
				stream.close();
		}

		String[] sorted = entries.toArray(new String[entries.size()]);
		Arrays.sort(sorted);
		return sorted;
	}

	/**
	 * Extensions that make a file be diffed as text; both files need one of them, otherwise both
	 * are compared as binary.
	 */
	private static final HashSet<String> KNOWN_TEXT_EXTS = CollectionUtils
			.constructHashSet(new String[] { "xml", "txt", "properties", "java", "bat" });

	/**
	 * Number of context matches for the line-level printDifferences; the word-level pass takes its
	 * own window.
	 */
	static final int window = 2;

	public void diffSingleFiles() throws IOException {
		if (isTextFile(args.getFile1()) && isTextFile(args.getFile2()))
			diffTextFiles();
		else
			diffBinaryFiles();
	}

	private boolean isTextFile(String path) {
		return KNOWN_TEXT_EXTS.contains(PathUtils.getExtension(path));
	}

	/**
	 * Differing binaries are reported on one line, prefixed with the title when there is one.
	 * Identical ones go on to the timestamp check, which here runs whatever the timestamp argument
	 * says.
	 */
	private void diffBinaryFiles() throws IOException {
		boolean differs;
		if (zip1 != null)
			differs = diffBinaryFilesZip();
		else
			differs = diffBinaryFilesPlain();
		if (differs) {
			if (title != null)
				print(title + ": ", OutputType.NORMAL);
			println("binary files differ", OutputType.NORMAL);
		} else {
			compareTimestamps();
		}
	}

	/**
	 * A differing entry size ends the check early, but only when both sizes are known, since
	 * ZipEntry reports -1 for an unknown size. Otherwise the streams are compared, and any result
	 * other than -1 counts as a difference.
	 */
	private boolean diffBinaryFilesZip() throws IOException {
		ZipEntry zipEntry1 = new ZipEntry(args.getFile1());
		ZipEntry zipEntry2 = new ZipEntry(args.getFile2());
		if (zipEntry1.getSize() != -1 && zipEntry2.getSize() != -1
				&& zipEntry1.getSize() != zipEntry2.getSize())
			return true;
		BufferedInputStream stream1 = null;
		BufferedInputStream stream2 = null;
		try {
			stream1 = new BufferedInputStream(zip1
					.getInputStream(zipEntry1));
			stream2 = new BufferedInputStream(zip2
					.getInputStream(zipEntry2));
			return IOUtils.compareStreams(stream1, stream2) != -1;
		} finally {
			if (stream1 != null)
				stream1.close();
			if (stream2 != null)
				stream2.close();
		}

	}

	/**
	 * Throws FileNotFoundException when either path is not a regular file, and treats differing
	 * lengths as a difference without reading the content.
	 */
	private boolean diffBinaryFilesPlain() throws IOException {
		BufferedInputStream stream1 = null;
		BufferedInputStream stream2 = null;
		if (!new File(args.getFile1()).isFile())
			throw new FileNotFoundException(args.getFile1());
		if (!new File(args.getFile2()).isFile())
			throw new FileNotFoundException(args.getFile2());
		if (new File(args.getFile1()).length() != new File(args.getFile2())
				.length())
			return true;
		try {
			stream1 = new BufferedInputStream(new FileInputStream(args
					.getFile1()));
			stream2 = new BufferedInputStream(new FileInputStream(args
					.getFile2()));

			return IOUtils.compareStreams(stream1, stream2) != -1;
		} finally {
			if (stream1 != null)
				stream1.close();
			if (stream2 != null)
				stream2.close();
		}
	}

	public void diffTextFiles() throws IOException {
		list1 = loadTextFile(zip1, args.getFile1());
		list2 = loadTextFile(zip2, args.getFile2());

		diffTextFilesImpl(false, 4);
	}

	/**
	 * Diffs two strings as one line each, forcing the word-level rendering on a rich output
	 * whether or not the lines are similar.
	 */
	public void diffStrings(String s1, String s2, int window)
			throws IOException {

		list1 = new ArrayList<String>();
		list2 = new ArrayList<String>();

		list1.add(s1);
		list2.add(s2);

		diffTextFilesImpl(true, window);
	}

	/**
	 * Walks the matches in order; printDifferences prints the gap before each match and moves i
	 * and j past it. Lines after the last match form the tail, printed word by word or as removed
	 * then added lines. Example: list1 [a, b, c] against list2 [a, x, c] matches at 0 and 2. The
	 * second match prints header "1", context a, removed b, added x, then c, because b and x share
	 * no character.
	 */
	private void diffTextFilesImpl(boolean forceMerge, final int window) {
		LongestCommonSubsequence<String> lcs = new LongestCommonSubsequence<String>();
		lcs.run(list1, list2);

		aIndices = lcs.getFirstSequenceIndices();
		bIndices = lcs.getSecondSequenceIndices();

		i = 0;
		j = 0;
		// No match is printed yet, so the first change gets its header and its leading context.
		p = -1;

		for (int c = 0; c < aIndices.length; c++) {
			int ca = aIndices[c];
			int cb = bIndices[c];

			printDifferences(c, ca, cb);

			i = ca + 1;
			j = cb + 1;
		}

		if (output.isRich()
				&& (forceMerge || isSimpleModification(list1.size(), list2
						.size()))) {
			// Pairs each remaining list1 line with the list2 line at the same offset from j.
			writeSimpleModification(list1.size() - i, window);
		} else {
			while (i < list1.size()) {
				writeDiffLine(list1.get(i++), OutputType.REMOVED);
			}

			while (j < list2.size()) {
				writeDiffLine(list2.get(j++), OutputType.ADDED);
			}
		}
		// Timestamps are checked only when asked for and when the LCS covers every line of two
		// equally long texts, that is when the texts are equal line for line.
		if (args != null && args.isTimeStamp() && list1.size() == list2.size()
				&& lcs.getSequence().size() == list1.size()) {
			compareTimestamps();
		}

	}

	/**
	 * True when the gap before a match has the same nonzero number of lines on both sides and each
	 * line is similar to its counterpart. Example: i=2, j=5, ca=4, cb=7 gives two lines per side,
	 * pairing list1[2] with list2[5] and list1[3] with list2[6].
	 */
	private boolean isSimpleModification(int ca, int cb) {
		if (i < ca && ca - i == cb - j) {
			for (int x = 0; x < ca - i; x++) {
				if (!isSimilar(list1.get(i + x), list2.get(j + x)))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Similar means the characters in common exceed 30% of the longer line: "abcd" and "abxy"
	 * share 2 of 4, which is 0.5. Two empty lines divide 0 by 0, giving NaN, which fails the test.
	 */
	private boolean isSimilar(String line1, String line2) {
		LongestCommonSubsequence<Character> lcs = new LongestCommonSubsequence<Character>();
		lcs
				.run(ArrayUtils.asList(line1.toCharArray()), ArrayUtils
						.asList(line2.toCharArray()));
		return (double) lcs.getSequenceSize()
				/ Math.max(line1.length(), line2.length()) > 0.3;
	}

	private void writeSimpleModification(int length, int window) {
		for (int x = 0; x < length; x++) {
			writeSimpleModificationLine(window);
			i++;
			j++;
		}
	}

	/**
	 * line1 and line2 are read before the locals list1 and list2 are declared, so they come from
	 * the engine's line lists; after that the local token lists shadow them. The anonymous class
	 * has its own i, j, p and match arrays, so the word-level diff leaves the engine's line
	 * cursors untouched.
	 */
	private void writeSimpleModificationLine(final int window) {
		String line1 = list1.get(i);
		String line2 = list2.get(j);

		final LongestCommonSubsequence<String> lcs = new LongestCommonSubsequence<String>();

		final StringBuilder b = new StringBuilder();
		final List<String> list1 = tokenize(line1);
		final List<String> list2 = tokenize(line2);

		lcs.run(list1, list2);

		new Runnable() {

			int i = 0;
			int j = 0;
			int p = -1;
			int[] aIndices = lcs.getFirstSequenceIndices();
			int[] bIndices = lcs.getSecondSequenceIndices();

			public void run() {
				for (int c = 0; c < aIndices.length; c++) {
					int ca = aIndices[c];
					int cb = bIndices[c];

					printDifferences(c, ca, cb);

					i = ca + 1;
					j = cb + 1;
				}

				while (i < list1.size()) {
					writeDiffFrag(list1.get(i++), OutputType.REMOVED);
				}

				while (j < list2.size()) {
					writeDiffFrag(list2.get(j++), OutputType.ADDED);
				}
				maybeCloseTag();
			}

			// Type of the open span, or null before the first fragment; consecutive fragments of
			// one type share one span.
			OutputType currentType = null;

			void writeDiffFrag(String text, OutputType type) {
				if (type != currentType) {

					maybeCloseTag();

					currentType = type;

					maybeOpenTag();
				}

				// Escaped so that a character such as < in the text cannot break the markup that
				// DiffView parses.
				b.append(XmlWriter.xmlEscape(String.valueOf(text)));
			}

			private void maybeOpenTag() {
				b.append("<span class=\"" + currentType.toString() + "\">");
			}

			private void maybeCloseTag() {
				if (currentType != null)
					b.append("</span>");
			}

			// Same walk as the line-level printDifferences, but with no position header: skipped
			// matches become a " ... " fragment, and context uses the window passed in.
			private void printDifferences(int c, int ca, int cb) {
				if (i >= ca && j >= cb) {
					if (p > 0 && c < p + window - 1) {
						writeDiffFrag(list1.get(aIndices[c]),
								OutputType.UNCHANGED);
					}
				} else {
					// from is the first match not yet printed, past any trailing context. " ... "
					// marks matches skipped between it and the leading context.
					int from = p < 0 ? 0 : p + window - 1;
					if (c - window > from) {
						writeDiffFrag(" ... ", OutputType.TITLE);
					}

					for (int x = Math.max(from, c - window); x < c; x++) {
						writeDiffFrag(list1.get(aIndices[x]),
								OutputType.UNCHANGED);
					}

					while (i < ca) {
						writeDiffFrag(list1.get(i++),
								OutputType.REMOVED);
					}

					while (j < cb) {
						writeDiffFrag(list2.get(j++), OutputType.ADDED);
					}

					writeDiffFrag(list1.get(aIndices[c]),
							OutputType.UNCHANGED);
					p = c + 1;
				}
			}

		}.run();

		// Written as one MARKUP line, which DiffView parses as markup rather than as preformatted
		// text.
		writeDiffLine(b.toString(), OutputType.MARKUP);
	}

	/**
	 * Splits on single spaces and adds a space token after each piece once any token exists, so
	 * words match as whole tokens in the LCS. Example: "a b" yields the tokens of "a", then " ",
	 * then the tokens of "b", then " ".
	 */
	private List<String> tokenize(String line1) {
		LinkedList<String> tokens = new LinkedList<String>();
		for (String token : line1.split(" ")) {
			tokens.addAll(Arrays.asList(StringUtils.tokenize(token)));
			if (!tokens.isEmpty())
				tokens.addLast(" ");
		}
		return new ArrayList<String>(tokens);
	}

	/**
	 * Prints a line when the two modification times differ, including when only one side is a
	 * missing entry.
	 */
	private void compareTimestamps() {
		if (getTimestamp(zip1, args.getFile1()) != getTimestamp(zip2, args
				.getFile2())) {
			writeDiffLine("timestamp differs", OutputType.NORMAL);
		}
	}

	/**
	 * A missing archive entry gives -1; File.lastModified gives 0 for a missing plain file.
	 */
	private long getTimestamp(ZipFile zip, String fileName) {
		if (zip != null) {
			ZipEntry entry = zip.getEntry(fileName);
			return entry != null ? entry.getTime() : -1;
		} else {
			return new File(fileName).lastModified();
		}
	}

	/**
	 * Prints the gap before match c; with no gap, c is printed only as trailing context of the
	 * last change. Otherwise it prints a position header for the first change or when the last
	 * context is more than window matches back, up to window leading context matches, the gap,
	 * then match c, and sets p to c + 1. Header numbers are the zero-based i and j, shown once
	 * when equal.
	 */
	private void printDifferences(int c, int ca, int cb) {
		if (i >= ca && j >= cb) {
			if (p > 0 && c < p + window - 1) {
				writeDiffLine(list1.get(aIndices[c]), OutputType.UNCHANGED);
			}
		} else {
			if (p < 0 || c > p + window) {
				if (i == j)
					writeDiffLine("" + i, OutputType.NORMAL);
				else
					writeDiffLine(i + "/" + j, OutputType.NORMAL);
			}
			for (int x = Math.max(p + 1, c - window); x < c; x++) {
				writeDiffLine(list1.get(aIndices[x]), OutputType.UNCHANGED);
			}

			if (output.isRich() && isSimpleModification(ca, cb)) {
				// The word-level rendering of a gap always uses a context of 4 tokens, whatever
				// the line window.
				writeSimpleModification(ca - i, 4);
			} else {
				while (i < ca) {
					writeDiffLine(list1.get(i++), OutputType.REMOVED);
				}

				while (j < cb) {
					writeDiffLine(list2.get(j++), OutputType.ADDED);
				}
			}

			writeDiffLine(list1.get(aIndices[c]), OutputType.UNCHANGED);
			p = c + 1;
		}
	}

	private void println(String line, OutputType type) {
		output.println(line, type);
	}

	private void print(String line, OutputType type) {
		output.print(line, type);
	}

	/**
	 * Diff lines go through here so that the title, when set, comes first; the binary report in
	 * diffBinaryFiles bypasses it.
	 */
	private void writeDiffLine(String s, OutputType type) {

		if (firstLine) {
			firstLine = false;
			if (title != null)
				println(title, OutputType.TITLE);
		}

		println(s, type);
	}

	private static ArrayList<String> loadTextFile(ZipFile zipFile,
			String pathName) throws IOException {

		return zipFile != null ? loadTextFileZip(zipFile, pathName)
				: loadTextFilePlain(pathName);
	}

	private static ArrayList<String> loadTextFileZip(ZipFile zipFile,
			String pathName) throws IOException {
		InputStream stream = zipFile.getInputStream(new ZipEntry(pathName));
		try {
			return loadTextFile(stream);
		} finally {
			if (stream != null)
				stream.close();
		}
	}

	private static ArrayList<String> loadTextFilePlain(String pathName)
			throws FileNotFoundException, IOException {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(pathName);
			return loadTextFile(stream);

		} finally {
			if (stream != null)
				stream.close();
		}
	}

	/**
	 * Decodes as UTF-8, and readLine drops the line terminators; the caller closes the stream.
	 */
	private static ArrayList<String> loadTextFile(InputStream stream)
			throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream, StringUtils.UTF8));
		String line;

		while ((line = reader.readLine()) != null)
			list.add(line);
		return list;
	}

}
