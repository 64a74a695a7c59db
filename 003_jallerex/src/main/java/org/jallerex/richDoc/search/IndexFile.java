/*
 * Builds, merges, reads and prints an on-disk word index. The file starts with a document count
 * and one absolute offset per document id, where 0 means no entry. A serialized radix trie
 * follows, each node holding an edge count, edge offsets, a document id list and its labelled
 * children, and the document info records come last. Single-document indexes come from the
 * in-memory TrieNode, and larger ones from repeatedly merging two files, where TrieMerger walks
 * both tries as streams in one pass. Reads go through one lazily opened random access file that
 * getFile rewinds on every call, so code sharing it must reposition it itself, as protectFile does
 * for DocumentIterator.
 */
package org.jallerex.richDoc.search;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.utils.db.BufferedRandomAccessFile;
import org.jallerex.utils.db.IRandomAccessFile;
import org.jallerex.utils.db.RandomAccessFile;
import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;

public class IndexFile {
	
	private static final boolean PRINT = false;
	private static final boolean DEBUG = false;

	/**
	 * Absolute file position of each document's info record, indexed by document id, with 0
	 * meaning the id has no record; filled lazily by loadIndex on first use.
	 */
	private long[] docInfoOffsets;
	private File file;

	/**
	 * Single reader shared by all read methods, opened on first use; because every getFile call
	 * rewinds it, a position kept across calls is lost.
	 */
	private IRandomAccessFile rfile;

	private IRandomAccessFile getFile() throws IOException { return getFile(false); }

	// with skipPreamble the file is positioned right after the document info offsets
	IRandomAccessFile getFile(boolean skipPreamble) throws IOException {
		if (rfile == null) {
			rfile = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"));
		} else {
			rfile.seek(0);
		}
		if (skipPreamble) {
			// The preamble is a 4-byte count plus 8 bytes per document offset, so with 3 documents
			// the trie begins at 4 + 3 * 8 = 28.
			int docCount = rfile.readInt();
			rfile.seek(4 + docCount * 8);
		}
		return rfile;
	}

	@Deprecated
	public IndexFile(String fileName) {
		this(new File(fileName));
	}

	public IndexFile(File file) {
		this.file = file;
	}

	private synchronized void loadIndex() throws IOException {
		IRandomAccessFile file = getFile();
		int docInfosCount = file.readInt();
		docInfoOffsets = new long[docInfosCount];
		for (int i = 0; i < docInfoOffsets.length; i++) {
			docInfoOffsets[i] = file.readLong();
		}
	}

	public DocumentInfo getDocumentInfo(long documentId) throws IOException {
		IRandomAccessFile file = getFile();
		// The id is cast to int and used directly as the array index; a zero slot means no info
		// record, as for the ids a partial index leaves to other documents.
		long pos = getDocInfos()[(int) documentId];
		if (pos == 0) {
			return null;
		}
		file.seek(pos);
		return DocumentInfo.load(file);
	}

	private long[] getDocInfos() throws IOException {
		if (docInfoOffsets == null) loadIndex();
		return docInfoOffsets;
	}

	private InputStream openInputStream() throws IOException {
		return new BufferedInputStream(new FileInputStream(this.file));
	}

	/**
	 * Writes the union of this index and peer to outputFile, reading each file front to back once
	 * as a stream. With reindexDocuments the peer's document ids are shifted up by this index's
	 * document count so the two ranges stay apart; without it both files must already share one id
	 * space, and the result spans the larger of the two.
	 */
	public void merge(IndexFile peer, File outputFile, boolean reindexDocuments) throws IOException {
		OutputStream out = null;
		InputStream in1 = null, in2 = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outputFile));

			in1 = openInputStream();
			in2 = peer.openInputStream();

			long[] offsets1 = readPreamble(in1);
			long[] offsets2 = readPreamble(in2);

			// For 3 and 2 documents, reindexing gives ids 0..4 with the peer's ids moved up by 3;
			// without it the output has max(3, 2) = 3 slots.
			int reindexOffset = (reindexDocuments ? offsets1.length : 0);
			long[] destOffsets = new long[reindexDocuments ? offsets1.length + offsets2.length :
				Math.max(offsets1.length, offsets2.length)];

			ByteBuilder trieBuffer = new ByteBuilder();
			// The tries must be consumed first: afterwards both streams sit at their first
			// document info record, which the loop below reads in id order.
			new TrieMerger(trieBuffer, in1, in2, reindexOffset).merge();

			ByteBuilder docInfos = new ByteBuilder();

			for (int i = 0; i < destOffsets.length; i++) {
				DocumentInfo info = null;
				int offset = 0;
				// When both inputs have a record for the same id, both are read so the streams
				// stay aligned, and the peer's record replaces this one's.
				if (i < offsets1.length && offsets1[i] != 0) {
					info = DocumentInfo.load(in1);
				}
				if (i >= reindexOffset && i - reindexOffset < offsets2.length && offsets2[i - reindexOffset] != 0) {
					info = DocumentInfo.load(in2);
					// The shift is passed to DocumentInfo.write only for the peer's records;
					// records from this index are written with 0.
					offset = reindexOffset;
				}
				// -1 marks an empty slot here because 0 is a valid relative position, that of the
				// first record written; it becomes the on-disk 0 below.
				destOffsets[i] = info == null ? -1 : docInfos.getLength();
				if (info != null) {
					info.write(docInfos.getOutputStream(), offset);
				}
			}

			// Relative record positions become absolute by adding the header and trie sizes; 2
			// slots and a 100-byte trie put the first record at 4 + 16 + 100 = 120.
			int docInfoOffset = 4 + destOffsets.length * 8 + trieBuffer.getLength();
			IOUtils.writeInt(out, destOffsets.length);
			for (long offset : destOffsets) {
				IOUtils.writeLong(out, offset != -1 ? docInfoOffset + offset : 0);  // hmm, unroll first iteration?
			}
			out.write(trieBuffer.getData(), 0, trieBuffer.getLength());
			out.write(docInfos.getData(), 0, docInfos.getLength());

		} finally {
			if (out != null) out.close();
			if (in1 != null) in1.close();
			if (in2 != null) in2.close();
		}
	}

	/**
	 * Edge label ordered by its first character only, so two edges starting with the same
	 * character compare as equal and are handled as one match when the edge lists are merged.
	 */
	static class EdgeText implements Comparable<EdgeText> {
		private String text;

		public EdgeText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public int compareTo(EdgeText o) {
			return text.charAt(0) - o.text.charAt(0);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EdgeText)) return false;
			return text.equals(((EdgeText) obj).text);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Merges two serialized tries read sequentially from two streams into one buffer, node by
	 * node. Edges found in only one trie are copied as they are, with the second stream's doc ids
	 * shifted by reindexOffset; matched edges are merged, re-rooted at the shorter label or split
	 * at their common prefix.
	 */
	private static class TrieMerger {

		private ByteBuilder buffer = new ByteBuilder();
		private InputStream in1;
		private InputStream in2;
		private int reindexOffset;

		public TrieMerger(ByteBuilder buffer, InputStream in1, InputStream in2, int reindexOffset) {
			this.in1 = in1;
			this.in2 = in2;
			this.buffer = buffer;
			this.reindexOffset = reindexOffset;
		}

		public void merge() throws IOException {
			mergeNodes();
		}

		/**
		 * Wraps the trie node that starts at the stream's current position. The constructor
		 * consumes the edge count, skips the stored edge offsets because the merger recomputes
		 * them, and reads the document list. Each next() reads one edge label, so the subtree
		 * under the previous label must already be consumed from the stream. I/O failures surface
		 * as RuntimeException.
		 */
		private static class ExistingEdgeDestination implements EdgeDestination {

			private InputStream stream;
			private int count;
			private int[] documentList;
			private int[] edgeOffsets;
			private long start;

			public ExistingEdgeDestination(InputStream stream) {
				this.stream = stream;
				try {
					count = IOUtils.readInt(stream);
					IOUtils.skip(stream, count * 4);
					documentList = new int[IOUtils.readInt(stream)];
					for (int i = 0; i < documentList.length; i++) {
						documentList[i] = IOUtils.readInt(stream);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public boolean hasNext() {
				return count > 0;
			}

			@Override
			public EdgeText next() {
				try {
					count--;
					String text = IOUtils.readUTF(stream);
					return new EdgeText(text);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int[] getDocumentList() throws IOException {
				return documentList;
			}

			@Override
			public InputStream getTrieStream() {
				return stream;
			}
		}

		/**
		 * Stands for a virtual node with no documents and one edge, the tail of a longer label,
		 * whose child is the real node waiting at the stream's position; mergePrefix uses it to
		 * merge a longer edge against the node at the end of a shorter one.
		 */
		private static class NewEdgeDestination implements EdgeDestination {

			private String text;
			private InputStream stream;

			public NewEdgeDestination(String text, InputStream stream) {
				this.text = text;
				this.stream = stream;
			}

			@Override
			public boolean hasNext() {
				return text != null;
			}

			@Override
			public EdgeText next() {
				EdgeText text = new EdgeText(this.text);
				this.text = null;
				return text;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int[] getDocumentList() throws IOException {
				return new int[0];
			}

			@Override
			public InputStream getTrieStream() {
				return stream;
			}
		}

		private void mergeNodes() throws IOException {
			mergeNodes("", new ExistingEdgeDestination(in1), new ExistingEdgeDestination(in2));
		}

		/**
		 * Writes one merged node at the end of buffer. Edges and subtrees are appended first, each
		 * edge position recorded relative to startPointer, and the header with edge count, edge
		 * offsets and merged document list is built afterwards and inserted in front, since
		 * offsets are known only once the edges exist. Offsets are relative, so the insertion
		 * invalidates nothing written below it.
		 */
		private void mergeNodes(final String prefix, final EdgeDestination i1, final EdgeDestination i2) throws IOException {
			final ArrayList<Integer> edgeOffsets = new ArrayList<Integer>();

			// Both lists come from the destinations as they were constructed, before any edge is
			// read; the merged list goes into the header inserted at the end.
			int[] docs = mergeDocList(i1.getDocumentList(), i2.getDocumentList());

			final int startPointer = buffer.getLength();

			CollectionUtils.merge(i1, i2, new CollectionUtils.Merger<EdgeText, IOException>() {

				public void appendFirst(int index, EdgeText text) throws IOException {
					storeEdgeOffset();
					appendTrie(i1.getTrieStream(), text.toString(), 0);
				}

				public void appendSecond(int index, EdgeText text) throws IOException {
					storeEdgeOffset();
					appendTrie(i2.getTrieStream(), text.toString(), reindexOffset);
				}

				// Copies one labelled subtree from stream to buffer in the same layout. The stored
				// edge offsets stay valid because adding reindexOffset to each doc id changes no
				// sizes.
				private void appendTrie(InputStream stream, String edge, int reindexOffset) throws IOException {
					buffer.appendUTF(edge);
					int edgeCount = IOUtils.readInt(stream);
					buffer.append(edgeCount);
					for (int i = 0; i < edgeCount; i++) {
						buffer.append(IOUtils.readInt(stream));
					}
					int docCount = IOUtils.readInt(stream);
					buffer.append(docCount);
					for (int i = 0; i < docCount; i++) {
						buffer.append(IOUtils.readInt(stream) + reindexOffset);
					}
					for (int i = 0; i < edgeCount; i++) {
						appendTrie(stream, IOUtils.readUTF(stream), reindexOffset);
					}
				}

				public void merge(int index1, EdgeText e1, int index2, EdgeText e2) throws IOException {
					storeEdgeOffset();
					String edge1 = e1.toString();
					String edge2 = e2.toString();
					// The labels share their first character. Against 'card': 'card' merges the
					// two child nodes; 'car' is a prefix, so the output edge is 'car' and the
					// first side becomes a virtual node with edge 'd'; 'care' diverges and goes to
					// mergeGeneral.
					if (edge1.equals(edge2)) {
						mergeEqual(edge1);
					} else if (edge1.startsWith(edge2)) {
						mergePrefix(edge2, edge1, 
							new NewEdgeDestination(edge1.substring(edge2.length()), i1.getTrieStream()), 
							new ExistingEdgeDestination(i2.getTrieStream()));
					} else if (edge2.startsWith(edge1)) {
						mergePrefix(edge1, edge2, 
							new ExistingEdgeDestination(i1.getTrieStream()), 
							new NewEdgeDestination(edge2.substring(edge1.length()), i2.getTrieStream()));
					} else {
						mergeGeneral(edge1, edge2);
					}
				}

				private void mergeEqual(String edge) throws IOException {
					buffer.appendUTF(edge); // edge = |common|
					mergeNodes(prefix + edge, 
						new ExistingEdgeDestination(i1.getTrieStream()), 
						new ExistingEdgeDestination(i2.getTrieStream()));
				}

				private void mergePrefix(String shorter, String longer, EdgeDestination e1, EdgeDestination e2) throws IOException {
					buffer.appendUTF(shorter);  // edge = |short|
					mergeNodes(prefix + shorter, e1, e2);
				}

				// Splits two diverging labels into a new document-less node with two edges. For
				// 'card' and 'care' x is 3, so edge 'car' leads to a node whose low edge 'd'
				// copies the first subtree and whose high edge 'e' copies the second. x is at
				// least 1 because the labels share a first character, and neither tail is empty
				// because neither label is a prefix of the other.
				private void mergeGeneral(String edge1, String edge2) throws IOException {
					int x = StringUtils.getCommonPrefix(edge1, edge2);
					int c = edge1.compareTo(edge2);
					int lowOffset, highOffset;
					String edgeLow, edgeHigh;
					InputStream streamLow, streamHigh;
					// The smaller label goes first so the new node's edges stay in ascending
					// order, each side keeping its own doc id shift.
					if (c < 0) {
						lowOffset = 0;
						highOffset = reindexOffset;
						edgeLow = edge1.substring(x);
						edgeHigh = edge2.substring(x);
						streamLow = i1.getTrieStream();
						streamHigh = i2.getTrieStream();
					} else {
						lowOffset = reindexOffset;
						highOffset = 0;
						edgeLow = edge2.substring(x);
						edgeHigh = edge1.substring(x);
						streamLow = i2.getTrieStream();
						streamHigh = i1.getTrieStream();
					}
					buffer.appendUTF(edge1.substring(0, x));  // edge = |common|, edgeLow = |low, edgeHigh = |high

					buffer.append(2);           // new internal node with two edges
					// Edge offsets count from the node's document count field, so the low edge
					// starts right after those 4 bytes.
					buffer.append(4);           // offset of the low edge
					buffer.append(-1);          // offset of the high edge, patched below
					// p is the position of the document count field, and p - 4 that of the high
					// edge placeholder.
					int p = buffer.getLength();
					buffer.append(0);			// no documents

					appendTrie(streamLow, edgeLow, lowOffset);   
					// The high edge starts after the 4-byte document count and the whole low
					// subtree, both measured from p.
					buffer.overwrite(p - 4, buffer.getLength() - p);
					appendTrie(streamHigh, edgeHigh, highOffset);
				}

				private void storeEdgeOffset() throws IOException {
					// Recorded before the label is written, so each offset points at the edge's
					// UTF label, measured from the node body before its header is inserted.
					edgeOffsets.add(buffer.getLength() - startPointer);
				}
			});

			ByteBuilder b = new ByteBuilder();
			// Recorded offsets count from the first label, but the format counts from the document
			// count field, which comes 4 bytes plus 4 per document earlier.
			int firstEdgeOffset = 4 + docs.length * 4;
			b.append(edgeOffsets.size());
			for (int offset : edgeOffsets) {
				b.append(offset + firstEdgeOffset);
			}
			b.append(docs.length);
			for (int doc : docs) {
				b.append(doc);
			}

			buffer.insert(b, startPointer);
		}

		/**
		 * Combines two document id lists, the second shifted by reindexOffset first, keeping an id
		 * found in both only once; [0, 2] and [2, 3] without a shift give [0, 2, 3], trimmed from
		 * 4 slots to 3.
		 */
		private int[] mergeDocList(int[] list1, int[] list2) throws IOException {
			final int[] dest = new int[list1.length + list2.length];
			// One-element array so the anonymous merger can advance the shared write position.
			final int[] destIndex = new int[1];
			if (reindexOffset > 0) {
				list2 = ArrayUtils.offset(list2, reindexOffset);
			}
			CollectionUtils.merge(list1, list2, new CollectionUtils.MergerInt<IOException>() {
				public void appendFirst(int index, int value) throws IOException {
					dest[destIndex[0]++] = value;
				}
				public void appendSecond(int index, int value) throws IOException {
					dest[destIndex[0]++] = value;
				}
				public void merge(int index1, int index2, int value) throws IOException {
					dest[destIndex[0]++] = value;
				}
			});
			if (destIndex[0] == dest.length) return dest;
			int[] newDest = new int[destIndex[0]];
			System.arraycopy(dest, 0, newDest, 0, destIndex[0]);
			return newDest;
		}

		private interface EdgeDestination extends Iterator<EdgeText> {
			int[] getDocumentList() throws IOException;
			InputStream getTrieStream();
		}
	}

	/**
	 * Reads the document count and per-document offsets, leaving the stream at the root of the
	 * trie.
	 */
	private long[] readPreamble(InputStream stream) throws IOException {
		long[] list = new long[IOUtils.readInt(stream)];
		for (int i = 0; i < list.length; ++i) {
			list[i] = IOUtils.readLong(stream);
		}
		return list;
	}

	/**
	 * In-memory radix trie of one document's words. Edges are kept sorted in a TreeMap, sibling
	 * labels start with distinct characters, and terminal marks a node where a word ends.
	 */
	private static class TrieNode {

		private TreeMap<String, TrieNode> edges = new TreeMap<String, TrieNode>();
		private boolean terminal;

		private int binarySize = 0;

		public TrieNode(boolean terminal) {
			this.terminal = terminal;
		}

		public void add(String word) {
			// An empty remainder means the word ends here, so adding the same word twice only sets
			// the flag again.
			if (word.length() == 0) {
				terminal = true;
				return;
			}
			String edge = findEdge(word);
			if (edge == null) {
				edges.put(word, new TrieNode(true));
			} else if (word.startsWith(edge)) {
				edges.get(edge).add(word.substring(edge.length()));
			} else { // need to split node
				int x = StringUtils.getCommonPrefix(edge, word);
				String newFirstEdge = edge.substring(0, x);
				String newSecondEdge = edge.substring(x);
				TrieNode middleNode = new TrieNode(false);
				edges.put(newFirstEdge, middleNode);
				middleNode.edges.put(newSecondEdge, edges.remove(edge));
				middleNode.add(word.substring(newFirstEdge.length()));
			}
		}

		private String findEdge(String word) {
			// The first key not below the word's first character is the only candidate, since no
			// two siblings share a first character.
			Iterator<String> it = edges.tailMap(word.substring(0, 1)).keySet().iterator();
			if (!it.hasNext()) return null;
			String edge = it.next();
			return edge.charAt(0) == word.charAt(0) ? edge : null;
		}

		@SuppressWarnings("unused")
		public void print() {
			print("", 0);
		}

		public void print(String prefix, int level) {
			String pad = StringUtils.createString(' ', 2 * level);
			System.out.println(pad + prefix + (terminal ? " [*]" : ""));
			for (String edge : this.edges.keySet()) {
				System.out.println(pad + edge + "->");
				this.edges.get(edge).print(prefix + edge, level + 1);
			}
		}

		public long getBinarySize() {
			// Cached on first call, so the trie must not change after sizes are computed; 0 can
			// mean not computed because every node takes at least 8 bytes.
			if (binarySize == 0) {
				// Edge count, one offset per edge, document count and one doc id if terminal; each
				// edge adds a 2-byte UTF length, its label bytes and its child's size.
				binarySize = 4 + edges.size() * 4 + 4 + (terminal ? 4 : 0);
				for (String edge : edges.keySet()) {
					binarySize += 2 + IOUtils.utfLength(edge) + edges.get(edge).getBinarySize();
				}
			}
			return binarySize;
		}

		/**
		 * Serializes the node in the layout TrieMerger and printTrie read; every terminal node
		 * gets the single documentId as its document list.
		 */
		public void write(BufferedOutputStream stream, long documentId) throws IOException {
			IOUtils.writeInt(stream, edges.size());
			int docCount = terminal ? 1 : 0;
			// Offsets count from the document count field: past it and the doc ids, each edge then
			// advances by its label and child size.
			int p = 4 + docCount * 4;
			for (String edge : edges.keySet()) {
				IOUtils.writeInt(stream, p);
				p += 2 + IOUtils.utfLength(edge) + edges.get(edge).getBinarySize();
			}
			IOUtils.writeInt(stream, docCount);
			if (terminal) IOUtils.writeInt(stream, (int) documentId);
			for (String edge : edges.keySet()) {
				IOUtils.writeUTF(stream, edge);
				edges.get(edge).write(stream, documentId);
			}
		}
	}

	public void print(String fileName) throws IOException {
		PrintStream stream = null;
		try {
			stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName)),
				false, StringUtils.UTF8.toString());
			print(stream);
		} finally {
			if (stream != null) stream.close();
		}
	}

	public static void print(String indexName, String outName) throws IOException {
		IndexFile file = null;
		try {
			file = new IndexFile(indexName);
			file.print(outName);
		} finally {
			if (file != null) file.close();
		}
	}

	/**
	 * Dumps the document table and then the trie; an AssertionError from printTrie's consistency
	 * checks is written to the output before being rethrown.
	 */
	public void print(PrintStream writer) throws IOException {
		try {
			writer.println(StringUtils.createString('-', 80));
			writer.println("Documents: " + getDocInfos().length);

			DecimalFormat format = new DecimalFormat("  0");
			for (int i = 0; i < getDocInfos().length; i++) {
				DocumentInfo info = getDocumentInfo(i);
				if (info != null) {
					writer.println(format.format(i) + ". " + info.getTitle());
					writer.println("   " + info.getUrl());
					writer.println("   " + info.getParentDocument());
				} else {
					writer.println(format.format(i) + ".");
				}
			}
			printTrie(writer);
		} catch (AssertionError e) {
			writer.println("Assertion error: " + e.getMessage());
			writer.flush();
			throw e;
		}
	}

	/**
	 * Holds the IndexFile lock because it moves the shared reader; getFile(true) leaves it at the
	 * trie's root node.
	 */
	synchronized private void printTrie(PrintStream writer) throws IOException {
		getDocInfos();
		IRandomAccessFile file = getFile(true);
		printTrie(writer, file, "", 0);
	}

	/**
	 * Walks the serialized trie depth first from the current position, printing each node's
	 * document ids and accumulated prefix. With assertions enabled it checks that each label
	 * starts where its edge offset says and that labels ascend.
	 */
	private void printTrie(PrintStream writer, IRandomAccessFile file, String prefix, int level) throws IOException {
		String pad = StringUtils.createString(' ', level * 3);

		int edgeCount = file.readInt();
		int[] edgeOffsets = new int[edgeCount];

		for (int i = 0; i < edgeCount; i++) {
			edgeOffsets[i] = file.readInt();
		}

		// Edge offsets are relative to this position, the document count field.
		long p = file.getFilePointer();
		int docCount = file.readInt();

		writer.print(pad + "[");
		if (docCount > 0) {
			for (int i = 0; i < docCount; i++) {
				writer.print((i == 0 ? "" : " ") + file.readInt());
			}
		}

		writer.println("]  {" + prefix + "}");

		String prevEdge = null;
		for (int i = 0; i < edgeCount; i++) {
			assert file.getFilePointer() == p + edgeOffsets[i] :
					"pointer mismatch: " + file.getFilePointer() + " vs. " + (p + edgeOffsets[i]);
			String edge = file.readUTF();
			if (prevEdge != null) assert prevEdge.compareTo(edge) < 0 :
					"edges are not in ascending order: " + prefix + " " + prevEdge + " vs. " + edge;
			prevEdge = edge;
			writer.println(pad + " '" + edge + "' ->");
			printTrie(writer, file, prefix + edge, level + 1);
		}
	}

	public static void buildIndexFile(String outputName, String zipName) throws IOException {
		buildIndexFile(outputName, zipName, null, null, null);
	}

	public static void buildIndexFile(String outputName, String zipName, PrintWriter problems) throws IOException {
		buildIndexFile(outputName, zipName, problems, null, null);
	}

	/**
	 * Builds an index for a ZIP file using partial indices, and merging them together.
	 */
	public static void buildIndexFile(String outputName, String inputName, PrintWriter problems, String urlPrefix,
				String rootUrl) throws IOException {

		IInputStreamFactory inputFactory = null;

		if (urlPrefix == null) {
			urlPrefix = PathUtils.getShortName(inputName, true);
		}
		try {
			String dir = PathUtils.getDir(outputName);

			new File(outputName).delete();
			inputFactory = new ZipInputStreamFactory(inputName);
			DocumentExternals externals = new DocumentExternals();

			SectionProxy root;
			InputStream indexStream = null;
			try {
				root = SectionProxy.load(inputFactory.getInputStream("toc.xml"));
			} finally {
				if (indexStream != null) inputFactory.closeStream(indexStream);
			}
			// id numbers loaded documents and qcount names temporary files; both advance only
			// after a successful load, so a failed document takes no id.
			long id = 0;
			int qcount = 0;
			LinkedList<File> queue = new LinkedList<File>();
			for (SectionProxy node : root.getChildrenClosure(true)) {
				if (!node.hasFile()) continue;
				Document doc = null;
				try {
					DocumentBuildContext context = new DocumentBuildContext(node.getID() + ".xml", inputFactory);
					context.setExternals(externals);
					context.setLazyBinaryDataLoading(true);
					doc = Document.load(context);
				} catch (Throwable e) {
					Throwable cause = Exceptions.unwrap(e);
					if (problems != null) {
						problems.println(inputName + "/" + node.getID() + ".xml");
						cause.printStackTrace(problems);
						problems.flush();
					} else {
						System.err.println(inputName + "/" + node.getID() + ".xml");						
						System.err.println(node + ": " + cause);
					}
					continue;
				}
				// Each partial index is written in the output's directory and has slots for ids
				// 0..id with only the last one filled.
				File indexFile = new File(HexEncoder.toHex(qcount++, 4));
				String itemUrl = (node == root && rootUrl != null) ? rootUrl : (urlPrefix + "/" + node.getID());
				buildIndexFile(new File(dir + "/" + indexFile), doc.getRootSection(), id++, itemUrl);
				queue.add(indexFile);
			}
			// With no loadable documents the queue is empty, the loop below never runs and nothing
			// is written to outputName.
			if (qcount == 1) {  // single index, rename it
				new File(dir + "/" + queue.getFirst()).renameTo(new File(outputName));
			} else {
				// Pairs are taken from the front and each result goes to the back, so n files need
				// n - 1 merges and the last one writes outputName; for A, B, C: A + B into D, then
				// C + D into the output. Ids are already global, so there is no reindexing.
				while (!queue.isEmpty()) {
					File first = queue.removeFirst();
					File second = queue.removeFirst();
					File destPath;
					if (!queue.isEmpty()) {
						// qcount continues past the numbers used for partial indexes, so merged
						// files get names of their own.
						File destName = new File(HexEncoder.toHex(qcount++, 4));
						queue.addLast(destName);
						destPath = new File(dir + "/" + destName);
					} else {
						destPath = new File(outputName);
					}

					IndexFile file1 = null;
					IndexFile file2 = null;
					try {
						file1 = new IndexFile(dir + "/" + first);
						file2 = new IndexFile(dir + "/" + second);
						file1.merge(file2, destPath, false);
					} finally {
						if (file1 != null) file1.close();
						if (file2 != null) file2.close();
					}

					// Both inputs are temporary files here and are removed once merged.
					new File(dir + "/" + first).delete();
					new File(dir + "/" + second).delete();
				}
			}

		} finally {
			if (inputFactory != null) inputFactory.close();
		}
	}

	/**
	 * Indexes one document file under id 0; unlike the ZIP build, a load failure is reported and
	 * then rethrown as IOException.
	 */
	public static void buildSimpleIndexFile(File inputFile, File outputFile, PrintWriter problems, String url)
			throws IOException {
		outputFile.delete();
		Document doc = null;
		try {
			DocumentBuildContext context = new DocumentBuildContext(inputFile);
			context.setLazyBinaryDataLoading(true);
			doc = Document.load(context);
		} catch (Throwable e) {
			Throwable cause = Exceptions.unwrap(e);
			if (problems != null) {
				problems.println(inputFile);
				cause.printStackTrace(problems);
				problems.flush();
			}
			throw new IOException("Cannot load " + inputFile, cause);
		}
		IndexFile.buildIndexFile(outputFile, doc.getRootSection(), 0, url);
	}

	/**
	 * Writes a single-document index whose preamble has documentId + 1 slots, all 0 except the
	 * last, so files with distinct ids merge without reindexing. For id 2: count 3, offsets 0, 0
	 * and 4 + 24 + trie size, then the trie and the info record.
	 */
	public static void buildIndexFile(File outputFile, Section section, long documentId, String uri) throws IOException {
		HashSet<String> words = scanWords(section);
		TrieNode trie = new TrieNode(false);
		for (String word : words) {
			// Words are lowercased after deduplication, so two spellings of one word become the
			// same trie entry, which add tolerates.
			if (word.length() > 0) trie.add(word.toLowerCase());
		}

		BufferedOutputStream stream = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(outputFile));
			IOUtils.writeInt(stream, (int) (documentId + 1));
			long docInfoOffset = 4 + 8 * (documentId + 1) + trie.getBinarySize();
			for (int i = 0; i <= documentId; i++) {
				IOUtils.writeLong(stream, i == documentId ? docInfoOffset : 0);
			}
			trie.write(stream, documentId);
			new DocumentInfo(section.getTitlePlain(), uri, documentId == 0 ? -1 : 0).write(stream);
		} finally {
			if (stream != null) stream.close();
		}
	}

	private static HashSet<String> scanWords(IContentElement element) {
		WindowedContentVisitor visitor = new WindowedContentVisitor();
		ContentElement.visitContent(element, visitor);
		return visitor.getWords();
	}

	/**
	 * Iterates count ints stored one after another in the shared file, 64 at a time. Each chunk
	 * read goes through protectFile, which seeks to where the last chunk ended and restores the
	 * previous position afterwards, so other readers may move the file between calls. The
	 * constructor reads the first chunk at the file's current position, since pos starts at -1.
	 * 150 ids are read as 64, 64 and 22.
	 */
	class DocumentIterator implements Iterator<Integer> {
		private static final int CHUNK_SIZE = 64;
		private int count;
		private int chunkIndex;
		private int[] chunk;
		private IRandomAccessFile file;
		private long pos = -1;

		public DocumentIterator(IRandomAccessFile file, int count) {
			this.count = count;
			this.file = file;
			readChunk();
		}

		private void readChunk() {
			protectFile(this.file, pos, new org.jallerex.utils.lang.Runnable<IOException>() {
				public void run() throws IOException {
					int size = Math.min(CHUNK_SIZE, count);
					count -= size;
					chunk = new int[size];
					chunkIndex = 0;
					for (int i = 0; i < size; i++) {
						chunk[i] = file.readInt();
					}
					pos = file.getFilePointer();
				}
			});
		}

		public boolean hasNext() {
			// Finished only when nothing is left in the file and the current chunk is used up; for
			// count 0 the first chunk is empty and this is false at once.
			return (count > 0) || (chunkIndex < chunk.length);
		}

		public Integer next() {
			if (chunkIndex == chunk.length) {
				readChunk();
			}
			return chunk[chunkIndex++];
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Runs a read at pos, or at the current position when pos is -1, under the IndexFile lock and
	 * puts the pointer back afterwards. An IOException is rethrown unchecked, and then the old
	 * position is not restored.
	 */
	synchronized void protectFile(IRandomAccessFile file, long pos, org.jallerex.utils.lang.Runnable<IOException> runnable) {
		try {
			long oldPos = file.getFilePointer();
			if (pos != -1) file.seek(pos);
			runnable.run();
			file.seek(oldPos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		if (rfile != null) {
			try {
				rfile.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Merges any number of indexes into output with reindexing, so in each merge the second file's
	 * ids are shifted past the first file's. A single input is copied as it is. Intermediate
	 * results are written into dir, named from count, and deleted once consumed.
	 */
	public static void mergeIndexes(File dir, File[] indexes, File output) throws IOException {
		if (indexes.length == 1) {
			IOUtils.copyFile(indexes[0], output);
		} else {
			LinkedList<File> queue = new LinkedList<File>(Arrays.asList(indexes));
			HashSet<File> originalFiles = new HashSet<File>(Arrays.asList(indexes));
			int count = 0;
			while (!queue.isEmpty()) {
				File first = queue.removeFirst();
				File second = queue.removeFirst();

				File destFile;
				if (queue.isEmpty()) {
					destFile = output;
				} else {
					destFile = new File(dir + "/" + HexEncoder.toHex(count++, 4));
				}
				IndexFile file1 = null, file2 = null;
				try {
					file1 = new IndexFile(first);
					file2 = new IndexFile(second);
					file1.merge(file2, destFile, true);
				} finally {
					if (file1 != null) file1.close();
					if (file2 != null) file2.close();
				}
				if (!queue.isEmpty()) {
					queue.addLast(destFile);
				}
				// Only intermediate files are removed; originalFiles keeps the caller's inputs in
				// place.
				if (!originalFiles.contains(first)) first.delete();
				if (!originalFiles.contains(second)) second.delete();
			}
		}
	}
}
