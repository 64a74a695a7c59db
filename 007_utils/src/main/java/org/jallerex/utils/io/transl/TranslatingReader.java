/*
 * Reader that replaces every occurrence of the given patterns while streaming, by walking the
 * pattern trie one character at a time. Characters of a partial match wait in nodePath. When the
 * match breaks, backward moves the part the fail node does not keep into buffer. A terminal node
 * makes queueReplacement swap the whole path for its replacement and restart at the root. Buffered
 * output is always drained before more input is read.
 */
package org.jallerex.utils.io.transl;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

public class TranslatingReader extends Reader
{

	Node currentNode;
	
	LinkedList<Character> buffer = new LinkedList<Character>();
	
	/**
	 * Holds the characters matched so far, so its size stays equal to the current node's depth.
	 */
	LinkedList<Character> nodePath = new LinkedList<Character>();
	
	private Reader innerReader;

	private Replacements replacements;

	
	public TranslatingReader(Reader reader, Replacements _replacements)
	{
		innerReader = reader;
		replacements = _replacements; 
		
		currentNode = replacements.getRoot();
		 
	}

	@Override
	public void close() throws IOException
	{
		innerReader.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int pos = 0;
		
		while (pos < len)
		{
			int c = read();
			
			if (c == -1) break;
			
			cbuf[off + pos++] = ( char ) c;
		}
		
		return pos > 0 ? pos : - 1;
	}

	public int read() throws IOException
	{
		for (;;)
		{
			if (!buffer.isEmpty()) return fromBuffer(); 
			
			int c = innerReader.read();
			
			if (c == -1)
			{
				flushPath();
				
				return fromBuffer(); 
			}
			
			
			Character ch = ( char ) c;
			
			// Example with "ab" mapped to "X": after 'a', the input 'c' has no edge, so backward
			// moves 'a' to buffer and returns to the root. There 'c' fails too, so 'c' is queued
			// behind 'a' and 'a' is returned first.
			while (!forward(ch))
			{
				if (currentNode.isRoot())
				{
					if (buffer.isEmpty())
					{
						return c;
					}
					buffer.addLast(ch);
					
					return fromBuffer();
				}
				
				backward();				
			}
			
		}		
	}


	private void backward()
	{
		Node failNode = currentNode.getFail();
		
		int length = currentNode.getDepth() - failNode.getDepth();
		
		for (int i = 0; i < length; i++)
		{
			Character c = nodePath.removeFirst();
			
			buffer.addLast(c); 
		}
		
		currentNode = failNode;
		
		// A fail node that is itself terminal completes a match for the remaining path.
		if (currentNode.isTerminal()) queueReplacement();
	}


	private boolean forward(Character ch)
	{
		Node nextNode = currentNode.next(ch);
		
		if (nextNode == null) return false;

		currentNode = nextNode;
		
		nodePath.addLast(ch);
		
		if (currentNode.isTerminal()) queueReplacement();
		
		return true;
	}


	private void queueReplacement()
	{
		StringBuffer key = new StringBuffer();
		
		while (!nodePath.isEmpty()) key.append(nodePath.removeFirst());
		
		String replacement = replacements.getReplacement(key.toString());
		
		for (int i = 0; i < replacement.length(); i++)
			buffer.addLast(new Character(replacement.charAt(i)));
		
		currentNode = replacements.getRoot();
	}


	private void flushPath()
	{
		while (!nodePath.isEmpty())
			buffer.addLast(nodePath.removeFirst());		
	}


	private int fromBuffer()
	{
		return buffer.isEmpty() ? -1 : buffer.removeFirst(); 
	}

}
