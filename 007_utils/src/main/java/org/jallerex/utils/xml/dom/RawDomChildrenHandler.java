/*
 * Collects the content under an element into a tree of Element and Characters nodes, keeping text
 * exactly as received. The public handler has no element and puts top-level nodes in its own list.
 * Each child element gets a new handler bound to that element, so nested text and elements are
 * appended to it instead.
 */
package org.jallerex.utils.xml.dom;

import java.util.ArrayList;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class RawDomChildrenHandler extends ElementHandlerAdapter {
	private ArrayList<Child> children = new ArrayList<Child>();
	private Element element;
	
	public RawDomChildrenHandler() {
		
	}
	
	private RawDomChildrenHandler(Element element) {
		this.element = element;
	}

	@Override
	public void characters(String characters) {
		Characters ch = new Characters(characters);
		if(element == null) children.add(ch);
		else element.add(ch);
	}

	@Override
	public IElementHandler startChildElement(String tagName, Attributes attributes) {
		Element element = new Element(tagName, attributes);
		if(this.element == null) children.add(element);
		else this.element.add(element);
		return new RawDomChildrenHandler(element);
	}
	
	/**
	 * Returns a new array of the top-level nodes only; for a handler bound to an element this list
	 * stays empty.
	 */
	public Child[] getChildren() {
		return children.toArray(new Child[children.size()]);
	}
}
