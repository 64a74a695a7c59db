/*
 * Builds a tree of help topics from XML with SAX and finds topics by ID. Each element below the
 * document element becomes a node holding its title and id attributes, whatever its tag name. load
 * parses into a placeholder root and detaches the document element's node as the result.
 * locateNodeByID searches the tree depth-first.
 */
package org.jallerex.utils.gui.help;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class HelpNode implements MyTreeNode<HelpNode>
{

	private ArrayList<HelpNode> children = new ArrayList<HelpNode>();
	private String title;
	private String id;

	public String getId()
	{
		return id;
	}

	private HelpNode parent;
	public HelpNode(HelpNode parent) {
		this.parent = parent;
	}

	public HelpNode(HelpNode parent, String title, String id) {
		this.parent = parent;
		this.title = title;
		this.id = id;
	}

	@Override
	public HelpNode getParent() {
		return parent;
	}

	@Override
	public List<HelpNode> getChildren()
	{
		return children;
	}

	@Override
	public String toString() 
	{
		return title;
	}

	/**
	 * Clears the removed child's parent link so it can serve as a root; an index out of range
	 * throws IndexOutOfBoundsException.
	 */
	public HelpNode remove(int index)
	{
		HelpNode removed = children.remove(index);
		removed.parent = null;
		return removed;
	}
	
	private static class Handler extends ElementHandlerAdapter
	{
		private HelpNode node;
		
		public Handler(HelpNode node) {
			super();
			this.node = node;
		}
		
		public Handler(HelpNode node, String id, String title)
		{
			this.node = node;
			node.title = title;
			node.id = id;
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			// A missing attribute leaves title or id null, so toString can return null.
			HelpNode subNode = new HelpNode(node, attributes.getValue("title"), attributes.getValue("id"));
			node.children.add(subNode);
			return new Handler(subNode);
		}
		
	}
	
	public static HelpNode load(Reader reader)
	{
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			HelpNode root = new HelpNode(null);
			parser.parse(new InputSource(reader), new RecursiveDescentSaxHandler(new Handler(root)));
			// The placeholder's first child is the node built for the document element, and that
			// node's children are the topics.
			return root.remove(0);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public HelpNode locateNodeByID(String id)
	{
		// A null argument throws NullPointerException here, and nodes without an id never match.
		// The search is pre-order, so with duplicate IDs the earliest one in document order is
		// returned.
		if (id.equals(this.id)) {
			return this;
		}
		for (HelpNode child: children) {
			HelpNode found = child.locateNodeByID(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
