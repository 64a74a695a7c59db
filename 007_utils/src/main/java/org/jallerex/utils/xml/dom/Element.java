/*
 * Holds one parsed XML element: its tag name, its attributes keyed by qualified name, and its
 * child nodes in the order they were added. getChildren returns the live list, so changes made
 * through it affect the element.
 */
package org.jallerex.utils.xml.dom;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xml.sax.Attributes;

public class Element implements Child {
	private String tagName;
	
	public Element(String tagName, Attributes attributes) {
		this.tagName = tagName;
		// Field initializers run before this body, so attributes is already set here even though
		// it is declared below. If a qualified name repeats, the later value overwrites the
		// earlier one.
		for(int i = 0; i < attributes.getLength(); i++) this.attributes.put(attributes.getQName(i), attributes.getValue(i));
	}

	private ArrayList<Child> children = new ArrayList<Child>();
	private Hashtable<String,String> attributes = new Hashtable<String,String>();
	
	public List<Child> getChildren() {
		return children;
	}

	public String getValue(String name) {
		return attributes.get(name);
	}
	
	public String getTagName() {
		return tagName;
	}
	
	public void add(Child child) {
		children.add(child);
	}
}
