package org.jallerex.utils.io.transl;

import java.util.Hashtable;

/**
 * Keeps all patterns in one trie under root and maps each whole pattern to its replacement text.
 */
public class Replacements
{
	
	Node root = new Node();
	
	Hashtable<String, String> replacements = new Hashtable<String, String>();
	
	public Replacements()
	{
	}
	
	
	/**
	 * The arrays pair up by index, so replacements must be at least as long as patterns.
	 */
	public Replacements(String[] patterns, String[] replacements)
	{
		for (int i = 0; i < patterns.length; i++)
		{
			add(patterns[i], replacements[i]);
		}
	}
	
	
	public void add(String pattern, String replacement)
	{
		addPattern(pattern);
				
		replacements.put(pattern, replacement);
	}
	
	
	private void addPattern(String pattern)
	{
		Node p = root;
		
		for (int i = 0; i < pattern.length(); i++)
		{
			p = nextNodeAdd(p, pattern, i);
		}		
	}
	
	
	public String getReplacement(String pattern)
	{
		return replacements.get(pattern);
	}
	
	
	private Node nextNodeAdd(Node node, String string, int pos)
	{
		Hashtable<Character, Node> followUps = node.getFollowUps(true);
		
		char ch = string.charAt(pos);
		
		Node nextNode = followUps.get(ch);
		
		if (nextNode == null)
		{			
			// A new node is terminal if it ends the pattern being added.
			nextNode = new Node(node.getDepth() + 1, pos == string.length() - 1);
			
			// The fail link is computed once, from the nodes present at this moment.
			nextNode.computeFail(node, ch);
			
			followUps.put(ch, nextNode);
		}
		else if (pos == string.length() - 1)
		{
			// An existing node becomes terminal when a shorter pattern ends on it.
			nextNode.setTerminal();
		}
		return nextNode;
	}
	
	
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		
		root.print(b, "", null, 0);
		
		return b.toString(); 
	}


	public Node getRoot()
	{
		return root;
	}
}
