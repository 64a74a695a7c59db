package org.jallerex.utils.io.transl;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps all patterns in one trie under root and maps each whole pattern to its replacement text.
 */
public class Replacements
{
	
	Node root = new Node();
	
	Hashtable<String, String> replacements = new Hashtable<String, String>();
	
	private boolean failsStale;
	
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
		failsStale = true;
	}
	
	
	/**
	 * Recomputes every fail link, parents before children, since a new pattern can give an
	 * older node a longer suffix to fall back to.
	 */
	private void computeFails()
	{
		failsStale = false;
		LinkedList<Node> queue = new LinkedList<Node>();
		queue.add(root);
		
		while (!queue.isEmpty())
		{
			Node node = queue.removeFirst();
			Hashtable<Character, Node> followUps = node.getFollowUps(false);
			
			if (followUps == null) continue;
			
			for (Map.Entry<Character, Node> entry : followUps.entrySet())
			{
				entry.getValue().computeFail(node, entry.getKey());
				queue.addLast(entry.getValue());
			}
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
			
			// The fail link is computed from the nodes present at this moment; getRoot renews
			// all links after patterns were added.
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
		if (failsStale) computeFails();
		return root;
	}
}
