/*
 * Looks up phrases in a prefix tree stored in an index file, finds stored keys within a small edit
 * distance of a word, and prints text fragments around phrase matches in a content tree.
 * searchPhrases(String...) expands each phrase into its inflected forms and keeps them, with the
 * multi-word forms, in fields. It then intersects the per-phrase document-id lists through a
 * priority queue. printFragments reads those fields, so it needs an earlier call to searchPhrases.
 * The search methods share the index file's read position and these fields, and are synchronized
 * on the engine.
 */
package org.jallerex.richDoc.search;

import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.ContentVisitor;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.utils.db.IRandomAccessFile;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UniQueue;
import org.jallerex.utils.lemmatizer.Lemmatizer;
import org.jallerex.utils.xml.XmlContentType;

public class SearchEngine
{
	private IndexFile indexFile;

	/**
	 * Maps every inflected form of a query phrase to that phrase's position in the query; when two
	 * phrases share a form, the later phrase's index wins.
	 */
	private Hashtable<String,Integer> searchPhrasesInflected;
	/**
	 * Keys of searchPhrasesInflected that contain a space; these drive compound-phrase matching in
	 * printFragments.
	 */
	private ArrayList<String> compoundPhrases;
	
	/**
	 * Holds the first phrase with no documents in the last searchPhrases call, or null if every
	 * phrase had some.
	 */
	private String failurePhrase;
	
	public SearchEngine(IndexFile indexFile)
	{
		this.indexFile = indexFile;
	}
	
	@Deprecated
	public SearchEngine(String fileName)
	{
		this(new File(fileName));
	}
	
	public SearchEngine(File file)
	{
		indexFile = new IndexFile(file);
	}
	
	public void close()
	{
		indexFile.close();
	}
	
	/**
	 * Splits on spaces outside double quotes and drops the quote characters, so `foo "bar baz"
	 * qux` gives [foo, bar baz, qux]. Runs of spaces never create empty parts, and a query of only
	 * spaces yields an empty array.
	 */
	public static String[] parseQueryString(String querySpec) 
	{
		boolean quoted = false;
		LinkedList<StringBuilder> parts = new LinkedList<StringBuilder>();
		parts.add(new StringBuilder());
		
		for(int i = 0; i < querySpec.length(); i++)
		{
			char c = querySpec.charAt(i);
			if (c == '\"')
				quoted = ! quoted;
			else if (c == ' ' && ! quoted)
			{
				if (parts.getLast().length() > 0)
					parts.addLast(new StringBuilder());
			}
			else
				parts.getLast().append(c);
		}
		// At most the last builder can be empty here, left by a trailing space.
		while( ! parts.isEmpty() && parts.getLast().length() == 0)
			parts.removeLast();
		
		String[] res = new String[parts.size()];
		for(int i = 0; i < parts.size(); i++)
			res[i] = parts.get(i).toString();
		return res;
	}
	
	public synchronized Collection<Integer> searchPhrases(String querySpec) throws IOException
	{
		String[] parts = parseQueryString(querySpec);
		if (parts.length == 0)
			return Collections.emptyList();
		return searchPhrases(parts);
	}
	
	/**
	 * Cursor over one phrase's id list; the priority queue orders cursors by their current id, and
	 * a null current id means the list is used up.
	 */
	private static class DocumentListValue implements Comparable<DocumentListValue>
	{
		private Iterator<Integer> it;
		private Integer currentValue;
		
		public DocumentListValue(Iterator<Integer> it)
		{
			this.it = it;
			next();
		}
		
		public int compareTo(DocumentListValue o)
		{
			return currentValue.intValue() - o.currentValue.intValue();
		}

		public boolean hasNext()
		{
			return currentValue != null;
		}
		
		public int getCurrentValue()
		{
			return currentValue;
		}
		
		public void next()
		{
			currentValue = it.hasNext() ? it.next() : null;
		}
	}
	
	public String getFailurePhrase()
	{
		return failurePhrase;
	}
	
	public synchronized Collection<Integer> searchPhrases(String... searchPhrases) throws IOException
	{
		searchPhrasesInflected = inflectedClosure(searchPhrases);
		compoundPhrases = new ArrayList<String>();
		// Only forms with a space need the compound-phrase handling in printFragments.
		for(String phrase : searchPhrasesInflected.keySet())
			if (phrase.indexOf(' ') != -1)
				compoundPhrases.add(phrase);
		
		failurePhrase = null;
		ArrayList<Integer> result = new ArrayList<Integer>();
		PriorityQueue<DocumentListValue> q = new PriorityQueue<DocumentListValue>();
		
		for(int i = 0; i < searchPhrases.length; i++)
		{
			// Any phrase with no documents makes the intersection empty, so the search stops early
			// and records that phrase.
			DocumentListValue l = new DocumentListValue(searchSinglePhrase(searchPhrases[i]).iterator());
			if ( ! l.hasNext())
			{
				failurePhrase = searchPhrases[i];
				return result;
			}
			q.add(l);
		}
		
		// Merges the lists in id order and counts how many cursors in a row show the same id.
		// Reaching the phrase count means every list holds that id, which relies on each list
		// being ascending with no repeats. With [1,3,5] and [3,4,5] the pops are 1,3,3,4,5,5, so 3
		// and 5 are kept.
		int currentValue = -1;
		int currentValueCount = 0;
		while( ! q.isEmpty())
		{
			DocumentListValue l = q.remove();
			if (l.getCurrentValue() == currentValue)
				currentValueCount ++;
			else
			{
				currentValue = l.getCurrentValue();
				currentValueCount = 1;
			}
			if (currentValueCount == searchPhrases.length)
				result.add(l.getCurrentValue());
			l.next();
			if (l.hasNext())
				q.add(l);
		}
		return result;
	}

	/**
	 * Falls back to the phrase itself when no English lemmatizer is available.
	 */
	private Hashtable<String, Integer> inflectedClosure(String[] searchPhrases)
	{
		Hashtable<String,Integer> map = new Hashtable<String,Integer>();
		Lemmatizer lemmatizer = Lemmatizer.getLemmatizer(Locale.ENGLISH);
		int c = 0;
		for(String phrase : searchPhrases)
		{
			if (lemmatizer != null)
			{
				String inflected[] = lemmatizer.getInflectedForms(phrase);
				for(String i : inflected)
					map.put(i, c);
			}
			else
				map.put(phrase,c);
			c++;
		}
		return map;
	}
	
	/**
	 * search leaves the file just past the matched node's edge strings. The node's edge-offset
	 * table is skipped to reach the document count and the position of the document ids.
	 */
	public synchronized Collection<Integer> searchSinglePhrase(String searchPhrase) throws IOException
	{
		IRandomAccessFile file = indexFile.getFile(true);
		boolean success = search(file, searchPhrase);
		if (! success)
			return Collections.emptyList();
		int edgeCount = file.readInt();
		file.seek(file.getFilePointer() + edgeCount * 4);
		
		final int docCount = file.readInt();
		final long documentsPos = file.getFilePointer();
		
		// The ids are not read here. Each iterator() call builds a DocumentIterator at
		// documentsPos inside protectFile, and size() answers from the stored count without
		// touching the file.
		return new AbstractCollection<Integer>()
		{
			public Iterator<Integer> iterator()
			{
				// A one-slot array lets the anonymous Runnable hand the iterator back out.
				final IndexFile.DocumentIterator[] it = new IndexFile.DocumentIterator[1];
				indexFile.protectFile(file, documentsPos, new org.jallerex.utils.lang.Runnable<IOException>()
						{
							public void run() throws IOException
							{
								it[0] = indexFile.new DocumentIterator(file, docCount);
							}
						});
				return it[0];
			}
			
			public int size()
			{
				return docCount;
			}
		};
	}
	
	private enum ApproxSearchOperation { CLEAN, REPLACEMENT, TRANSPOSITION, INSERTION, DELETION };
	
	/**
	 * One state of the approximate search: depth letters of the query are consumed, read holds the
	 * letters taken from the tree so far, and dataSource holds the edges leaving the current tree
	 * position.
	 */
	private class ApproxSearchNode
	{
		private ApproxSearchNode prevState;
		private char transitionLetter;
		private int errorCount;
		private int depth;
		private String searchPhrase;
		private String read;
		private boolean terminal;
		
		private Hashtable<Character, ApproxSearchDataSource> dataSource;
		private ApproxSearchOperation operation;
		
		public ApproxSearchNode(String searchPhrase, Hashtable<Character, ApproxSearchDataSource> dataSource)
		{
			this.searchPhrase = searchPhrase;
			this.dataSource = dataSource;
			this.read = "";
		}
		
		/**
		 * Equality uses only depth and read, so states reaching the same prefix at the same depth
		 * compare equal, whatever their error count or path.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if ( ! ( obj instanceof ApproxSearchNode) )
				return false;
			ApproxSearchNode peer = (ApproxSearchNode)obj;
			return depth == peer.depth && read.equals(peer.read);
		}
		
		@Override
		public int hashCode()
		{
			return depth ^ read.hashCode();
		}
		
		public ApproxSearchNode(int count, ApproxSearchNode state, char letter, String searchPhrase, int depth, ApproxSearchOperation operation, Hashtable<Character, ApproxSearchDataSource> dataSource, String read, boolean terminal)
		{
			this.errorCount = count;
			this.prevState = state;
			this.transitionLetter = letter;
			this.read = read;
			if (transitionLetter != '\0')
				this.read += transitionLetter;
			this.depth = depth;
			this.operation = operation;
			this.searchPhrase = searchPhrase;
			this.dataSource = dataSource;
			this.terminal = terminal;
		}
		
		/**
		 * Expands every edit step from this state. A matching letter costs nothing, while
		 * replacement, insertion and deletion cost one error each. Insertion reads a tree letter
		 * without advancing in the query, and deletion advances in the query without reading.
		 * Arguments run left to right, so ds.next(file) loads the following node, and sets its
		 * terminal flag, before ds.isTerminal() reads it.
		 */
		public void next(IRandomAccessFile file, Queue<ApproxSearchNode> queue) throws IOException
		{
			char c = getChar();
			for(ApproxSearchDataSource ds : dataSource.values())
			{
				char dsc = ds.edgeRemaining.charAt(0);
				if (dsc == c)
					enqueue(queue, new ApproxSearchNode(errorCount, this, c, searchPhrase, depth + 1, ApproxSearchOperation.CLEAN, ds.next(file), read, ds.isTerminal()));
				else
				{
					enqueue(queue, new ApproxSearchNode(errorCount + 1, this, dsc, searchPhrase, depth + 1, ApproxSearchOperation.REPLACEMENT, ds.next(file), read, ds.isTerminal()) );
					if (operation == ApproxSearchOperation.REPLACEMENT)
					{
						// A swap of two letters costs one error, not two. For query "ab" against
						// key "ba", the first step replaces 'a' with 'b' at one error. Here
						// transitionLetter 'b' equals c and query[0] 'a' equals dsc, so "ba" is
						// reached still at one error.
						if (transitionLetter == c && searchPhrase.charAt(depth - 1) == dsc )
							enqueue(queue, new ApproxSearchNode(errorCount, this, dsc, searchPhrase, depth + 1, ApproxSearchOperation.TRANSPOSITION, ds.next(file), read, ds.isTerminal()) );
					}
				}
				enqueue(queue, new ApproxSearchNode(errorCount + 1, this, dsc, searchPhrase, depth, ApproxSearchOperation.INSERTION, ds.next(file), read,ds.isTerminal()) );
			}
			// At the end of the query no letter is left to delete.
			if (c != '\0')
				enqueue(queue, new ApproxSearchNode(errorCount + 1, this, '\0', searchPhrase, depth + 1, ApproxSearchOperation.DELETION, dataSource, read, terminal));
		}
		
		/**
		 * The depth tested is this node's, not the new node's.
		 */
		private void enqueue(Queue<ApproxSearchNode> queue, ApproxSearchNode node)
		{
			// one error is tolerated, two once past the first four characters
			if (node.errorCount <= 1 || (node.errorCount <= 2 && depth > 4))
				queue.offer(node);
		}
		
		private char getChar()
		{
			// '\0' marks the end of the query; it is also passed as the letter for steps that read
			// nothing.
			return depth < searchPhrase.length() ? searchPhrase.charAt(depth) : '\0';
		}
		
		/**
		 * A state is a hit only when the whole query is consumed and the last letter read ended a
		 * terminal edge.
		 */
		public boolean isTerminal()
		{
			return depth == searchPhrase.length() && terminal;
		}
		
		public String toString()
		{
			StringBuilder b = new StringBuilder();
			b.append('[').append(read).append("] ");
			appendStates(b);
			b.append(' ');
			b.append(searchPhrase.subSequence(0, depth)).append('|').append(searchPhrase.substring(depth));
			return b.toString();
		}
		
		private void appendStates(StringBuilder b)
		{
			if (prevState != null)
			{
				prevState.appendStates(b);
				b.append(" -> ");
			}
			if (operation != null)
			{
				b.append(operation);
				if (transitionLetter != '\0')
					b.append('[').append(transitionLetter).append(']');
			}
		}
	}
	
	/**
	 * A position inside one edge of the stored tree. edgeRemaining starts with the next letter to
	 * read, and nextNodeOffset is where the node after this edge begins.
	 */
	private class ApproxSearchDataSource
	{
		private String edgeRemaining;
		private long nextNodeOffset;
		private boolean terminal;
		
		private Hashtable<Character, ApproxSearchDataSource> next;
		
		public ApproxSearchDataSource(String remaining, long offset)
		{
			this.edgeRemaining = remaining;
			this.nextNodeOffset = offset;
		}
		
		public boolean isTerminal()
		{
			return terminal && edgeRemaining.length() == 1;
		}
		
		/**
		 * Builds the outgoing letter map once and caches it. Inside an edge it has a single entry
		 * for the edge's rest. At an edge's last letter it reads the child node, one source per
		 * child edge.
		 */
		public Hashtable<Character, ApproxSearchDataSource> next(IRandomAccessFile file) throws IOException
		{
			if (next != null)
				return next;
			next = new Hashtable<Character, ApproxSearchDataSource>();
			
			if (edgeRemaining.length() <= 1)
			{
				indexFile.protectFile(file, nextNodeOffset, new org.jallerex.utils.lang.Runnable<IOException>()
				{
					public void run() throws IOException
					{
						file.seek(nextNodeOffset);
						int count = file.readInt();
						int[] offsets = file.readInts(count);
						// Edge offsets count from the position just after the offset table. An int
						// stored there decides whether this source's edge ends at a terminal node.
						long p = file.getFilePointer();
						terminal = file.readInt() > 2;
						for(int o : offsets)
						{
							file.seek(p + o);
							// Each edge's text is followed directly by its child node, so the
							// pointer after readUTF becomes that child's offset.
							next(new ApproxSearchDataSource(file.readUTF(), file.getFilePointer()));
						}
					}
				});
			}
			else
				next(new ApproxSearchDataSource(edgeRemaining.substring(1), nextNodeOffset));
			
			return next;
		}
		
		private void next(ApproxSearchDataSource nextSource)
		{
			next.put(nextSource.edgeRemaining.charAt(0), nextSource);
		}
		
		public String toString()
		{
			return edgeRemaining + " ... " + nextNodeOffset;
		}
	}
	
	public synchronized List<String> approximativeSearch(String searchPhrase) throws IOException
	{
		IRandomAccessFile file = indexFile.getFile(true);
		// An empty edge at the current position makes next read the root node.
		Hashtable<Character, ApproxSearchDataSource> dataSource = new ApproxSearchDataSource("", file.getFilePointer()).next(file);
		
		UniQueue<ApproxSearchNode> queue = new UniQueue<ApproxSearchNode>();
		queue.add( new ApproxSearchNode(searchPhrase, dataSource) );
		LinkedList<ApproxSearchNode> terminals = new LinkedList<ApproxSearchNode>();
		
		// Terminal states are collected and not expanded further. The error limit in enqueue
		// bounds the search, since insertion is the only step that does not advance depth and it
		// adds an error.
		while( ! queue.isEmpty())
		{
			ApproxSearchNode node = queue.poll();
			if (node.isTerminal())
				terminals.add(node);
			else
				node.next(file, queue);
		}
		
		return CollectionUtils.transform(terminals, new CollectionUtils.Transformer<ApproxSearchNode, String>()
		{
			public String transform(ApproxSearchNode value) { return value.read; }
		});
	}
	
	public static void main(String[] args) throws IOException
	{
		new SearchEngine("c:\\user\\example\\webData\\notes\\index\\manual.idx").approximativeSearch("alraedy");
	}
	
	/**
	 * Walks down the tree from the file's current position and consumes edge text from the phrase.
	 * An empty remainder means the walk ends at the current node.
	 */
	private boolean search(IRandomAccessFile file, String searchPhrase) throws IOException
	{
		if (searchPhrase.length() == 0)
			return true;
		int edgeCount = file.readInt();
		final int[] edgeOffsets = file.readInts(edgeCount);
		final String[] edges = new String[edgeCount];
		// Edge offsets are relative to this position; edge strings are read lazily as the binary
		// search probes them.
		final long start = file.getFilePointer();
		
		int match = CollectionUtils.binarySearch(new AbstractList<IndexFile.EdgeText>()
			{
				public IndexFile.EdgeText get(int index)
				{
					try {
						file.seek(start + edgeOffsets[index]);
						edges[index] = file.readUTF();
						return new IndexFile.EdgeText(edges[index]);
					} catch (IOException e) {
						throw new RuntimeException(e);
						}
					}
					public int size() { return edgeCount; }
				}, new IndexFile.EdgeText(searchPhrase));
		
		if (match == -1)
			return false;
		
		// edges[match] was filled by get() during the binary search. The recursion relies on that
		// edge being the last one read, which leaves the pointer at its child node.
		String edge = edges[match];
		if (! searchPhrase.startsWith(edge))
			return false;
		
		return search(file, searchPhrase.substring(edge.length() ));
	}

	public DocumentInfo getDocumentInfo(int documentId) throws IOException
	{
		return indexFile.getDocumentInfo(documentId);
	}

	/**
	 * An inline element tagged with the index of the query phrase it matches, or -1; toString
	 * gives the inner text, which is what Window lengths count.
	 */
	private static class SearchElement
	{
		private IInlineElement inner;
		private int matchIndex;
		
		public SearchElement(IInlineElement inner, int matchIndex)
		{
			this.inner = inner;
			this.matchIndex = matchIndex;
		}
		
		public SearchElement(IInlineElement inner)
		{
			this(inner, -1);
		}
		
		public String toString()
		{
			return inner.toString();
		}
	}
	
	public interface FragmentPrinter
	{
		public void endOfFragment();
		public void printElement(IInlineElement e, int matchIndex);
		public boolean shouldProcessElement(ICompoundContentElement comp);
		public boolean printAllFragments();
		public boolean printAllText();
	}
	
	/**
	 * Writes fragments as HTML, wrapping matched runs in a span whose class cycles through eight
	 * values; index 9 gives "match1". In title mode all text is printed and fragments are not
	 * separated by line breaks.
	 */
	public static class HtmlFragmentPrinter implements FragmentPrinter
	{
		/**
		 * Match index of the span currently open, or -1 when none is open.
		 */
		int lastMatchIndex = -1;
		private boolean title;
		
		private WriteHtmlContext context;
		
		public HtmlFragmentPrinter(boolean title, WriteHtmlContext context)
		{
			this.title = title;
			this.context = context;
		}
		
		public void endOfFragment() 
		{
			if (lastMatchIndex != -1)
				context.getWriter().writeEndElement("span");
			lastMatchIndex = -1;
			if ( ! title)
				context.getWriter().writeElement("br");
		}

		public void printElement(IInlineElement e, int matchIndex) 
		{
			if (matchIndex == -1 && lastMatchIndex != matchIndex)
				context.getWriter().writeEndElement("span");
			if (matchIndex != -1 && lastMatchIndex != matchIndex)
				context.getWriter().writeStartElement("span", XmlContentType.MIXED, "class", "match" + matchIndex % 8);
			try {
				e.writeHtml(context);
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
			lastMatchIndex = matchIndex;
		}

		/**
		 * Outside title mode, skips a "title" element whose grandparent is the Document.
		 */
		public boolean shouldProcessElement(ICompoundContentElement comp)
		{
			if (title)
				return true;
			if ("title".equals(comp.getTagName()))
			{
				if (comp.getContentParent() != null && (comp.getContentParent().getContentParent() instanceof Document))
					return false;
			}
			return true;
		}

		public boolean printAllFragments()
		{
			return false;
		}

		public boolean printAllText()
		{
			return title;
		}
	}
	
	/**
	 * Collects context around matches while visiting the content tree. Up to 30 characters of text
	 * go before the first match and up to 30 after the last, with everything between matches kept.
	 * Each fragment is flushed when an element starts or ends, or when trailing text overflows.
	 */
	public void printFragments(IContentElement element, final FragmentPrinter printer)
	{
		ContentElement.visitContent(element, new ContentVisitor()
			{
				private boolean dotsBefore;
				private boolean active = false;
				private Window<SearchElement> textBefore = new Window<SearchElement>(30);
				private Window<SearchElement> textInter = new Window<SearchElement>(Integer.MAX_VALUE);
				private Window<SearchElement> textAfter = new Window<SearchElement>(30);
				// Elements that so far form a prefix of some compound phrase, held back until the
				// phrase completes or fails.
				private LinkedList<IInlineElement> queue = new LinkedList<IInlineElement>();
				// Phrase indices already shown; a later match of one of them counts as plain text
				// unless printAllFragments is set.
				private HashSet<Integer> indicesPrinted = new HashSet<Integer>();
				
				// Before the first match, overflow drops the oldest text and sets a leading
				// ellipsis. After a match, text that no longer fits in textAfter closes the
				// fragment with a trailing ellipsis and starts the next textBefore.
				private void addPassiveElement(SearchElement element)
				{
					if (printer.printAllText())
						printer.printElement(element.inner, element.matchIndex);
					else if (active)
						if (textAfter.fits(element))
							textAfter.add(element);
						else
						{
							flush(true);
							textBefore.add(element);
						}
					else
					{
						if (! textBefore.fits(element))
							dotsBefore = true;
						textBefore.add(element);
					}
				}

				public void visitSpace(Space space)
				{
					if (partialMatch(space))
						queue.addLast(space);
					else
						addPassiveElement(new SearchElement(space));
				}

				public void visitWord(Word word)
				{
					if (word.getText().length() == 0)
						return;
					int compoundIndex = getCompoundMatchIndex(word);
					int index = compoundIndex == -1 ? getMatchIndex(word) : compoundIndex;
					if (printer.printAllText())
					{
						if (compoundIndex != -1)
						{
							for(IInlineElement e : queue)
								printer.printElement(e, compoundIndex);
							printer.printElement(word, compoundIndex);
							queue.clear();
						}
						else
							if (index == -1 && partialMatch(word))
								queue.addLast(word);
							else
								printer.printElement(word, index);
					}
					else
						if (index >= 0 && (! indicesPrinted.contains(index) || printer.printAllFragments() ) )
						{
							// A second match in the same fragment moves the trailing context into
							// the middle text, so text between matches is never cut.
							if (active)
							{
								textInter.add(textAfter);
								textAfter.clear();
							}
							else
								active = true;
							if (compoundIndex != -1) {
								for(IInlineElement e : queue)
									textInter.add(new SearchElement(e, compoundIndex));
								textInter.add(new SearchElement(word, compoundIndex));
								queue.clear();
							}
							else
								textInter.add(new SearchElement(word, index));
						}
						else
							if (partialMatch(word))
								queue.addLast(word);
							else
								addPassiveElement(new SearchElement(word, index));
				}
				
				// Tests whether the held elements plus this one still begin some compound phrase.
				// If not, it releases the held elements as plain text first, so they keep their
				// order before the caller handles this element. For "new york", "new" then " " are
				// held, and "york" completes the phrase.
				private boolean partialMatch(IInlineElement element)
				{
					if (compoundPhrases.isEmpty())
						return false;
					IInlineElement[] tokens = new IInlineElement[queue.size() + 1];
					queue.toArray(tokens);
					tokens[tokens.length-1] = element;
					String token = StringUtils.join(tokens,"").toLowerCase();
					for(String phrase : compoundPhrases)
						if (phrase.startsWith(token))
							return true;
					for(IInlineElement e : queue)
						addPassiveElement(new SearchElement(e, -1));
					queue.clear();
					return false;
				}

				// A compound match needs at least one held element before this word.
				private int getCompoundMatchIndex(Word word)
				{
					if (compoundPhrases.isEmpty() || queue.isEmpty())
						return -1;
					IInlineElement[] tokens = new IInlineElement[queue.size() + 1];
					queue.toArray(tokens);
					tokens[tokens.length-1] = word;
					String phrase = StringUtils.join(tokens,"").toLowerCase();
					Integer i = searchPhrasesInflected.get(phrase);
					return i != null ? i.intValue() : -1;
				}

				private int getMatchIndex(Word word)
				{
					String text = word.getText().toLowerCase();
					Integer i = searchPhrasesInflected.get(text);
					return i != null ? i.intValue() : -1;
				}

				public void visitOther(IInlineElement element)
				{
					addPassiveElement(new SearchElement(element));
				}

				// Flushing on both element boundaries keeps a fragment from spanning a compound
				// element's start or end.
				public void elementStarted(ICompoundContentElement<?> group)
				{
					flush(false);
				}

				public void elementTerminated(ICompoundContentElement<?> group)
				{
					flush(false);
				}
				
				private void flush(boolean dotsAfter)
				{
					if (! printer.printAllText() )
					{
						// Text seen without a match is dropped.
						if (textInter.isEmpty())
						{
							dotsBefore = false;
							textBefore.clear();
							return;
						}
						active = false;
						Set<SearchElement> emptyList = Collections.emptySet();
						Set<SearchElement> dotsList = Collections.singleton(new SearchElement(new Word("..."))); 
						// Prints the optional leading ellipsis, then the leading context, the
						// matched middle, the trailing context and the optional trailing ellipsis,
						// in that order.
						for(SearchElement word : (Iterable<SearchElement>) CollectionUtils.concatenatedCollectionIterable(new Iterable[] { dotsBefore ? dotsList : emptyList, textBefore, textInter, textAfter, dotsAfter  ? dotsList : emptyList } ) )
						{
							if (word.matchIndex >= 0)
								indicesPrinted.add(word.matchIndex);
							printer.printElement(word.inner, word.matchIndex);
						}
						printer.endOfFragment();
						textBefore.clear();
						textAfter.clear();
						textInter.clear();
						dotsBefore = false;
					}
					else printer.endOfFragment();
				}

				public boolean shouldProcessElement(ICompoundContentElement comp)
				{
					return ! (comp instanceof InlineMath) && printer.shouldProcessElement(comp);
				}
			});
	}
}
