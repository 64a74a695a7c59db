/*
 * Trie node for a multi-pattern matcher. Each node stands for the prefix spelled by the edges from
 * the root: depth is that prefix's length, terminal marks a complete pattern, and fail points to
 * the node for the longest proper suffix that is also in the trie. The owning pattern set builds
 * the nodes and calls computeFail parent before child.
 */
package org.jallerex.utils.io.transl;

import java.util.Hashtable;
import java.util.Map;

import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.StringUtils;

class Node
{
	private boolean terminal;
	
	private Hashtable<Character, Node> followUps;
	
	private Node fail;
	
	private int depth;
			
	public Node()
	{
		this(0, false);
	}
	
	
	public Node(int _depth, boolean _terminal)	
	{
		terminal = _terminal;
		depth = _depth;
	}
	
	
	public int getDepth()
	{
		return depth;
	}
	
	
	public boolean isTerminal()
	{
		return terminal;	
	}
	
	
	void setTerminal()
	{
		terminal = true;
	}
	
	
	public boolean isRoot()
	{
		return depth == 0;
	}
	
		
	public void computeFail(Node parent, char c)
	{
		fail = computeFailImpl(parent, c);		
	}
	
	/**
	 * Walks the parent's fail chain until a node has an edge for c. Reaching a node with no fail
	 * link returns that node, so children of the root fall back to the root.
	 */
	private Node computeFailImpl(Node parent, char c)
	{
		if (parent == null) return this;
		
		Node current = parent;
		
		for (;;)
		{
			Node fail = current.getFail();
			
			if (fail == null) return current;
			
			Node followUp = fail.next(c);			
			if (followUp != null) return followUp;
			
			current = fail;
		}		
	}
	
	
	public Node getFail()
	{
		return fail;
	}
	
	
	public Hashtable<Character, Node> getFollowUps(boolean create)
	{
		if (followUps == null && create) followUps = new Hashtable<Character, Node>();
		
		return followUps;
	}
	
	
	void print(StringBuffer b, String prefix, String edge, int level)
	{
		b.append(getCode()).append(" ").append(Integer.toString(depth))
			.append(StringUtils.createString(' ', level))
			.append(edge != null ? edge + " --> " : "")
			 .append(prefix).append(terminal ? " [t]" : "")
			 .append(fail != null ? "{<" + fail.getCode() + "}" : "")
			 .append("\n");			
		
		if (followUps != null)
			for (Map.Entry<Character, Node> entry : followUps.entrySet())
			{
				entry.getValue().print(b, prefix + entry.getKey(), String.valueOf(entry.getKey()), level + 1);		
			}
	}
	
	private String getCode()
	{
		return HexEncoder.toHex(hashCode() % 255, 2);
	}
	
	
	public Node next(Character c)
	{
		if (followUps == null) return null;
		
		return followUps.get(c);	
	}
}
