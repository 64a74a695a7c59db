/*
 * Builds an Element tree rooted at the element this handler is created for, applying a
 * WhitespacePolicy to each text run. Each child element is added to its parent and gets its own
 * handler sharing the same policy, so the whole subtree is filtered alike. After parsing, getRoot
 * gives the complete tree.
 */
package org.jallerex.utils.xml.dom;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class RawDomElementHandler extends ElementHandlerAdapter {
	private Element root;
	private WhitespacePolicy policy;
	
	public RawDomElementHandler(String tagName, Attributes attributes) {
		this(tagName, attributes, WhitespacePolicy.IGNORE);
	}

	public RawDomElementHandler(String tagName, Attributes attributes, WhitespacePolicy policy) {
		root = new Element(tagName, attributes);
		this.policy = policy;
	}
	
	/**
	 * Leaves policy null; startChildElement sets it right after construction.
	 */
	private RawDomElementHandler(Element element) {
		root = element;
	}
	
	@Override
	public void characters(String characters) {
		// IGNORE consolidates with the extra flag and drops text that ends up empty. CONSOLIDATE
		// has no emptiness check, so an empty result still becomes a node. PRESERVE or a null
		// policy adds the text unchanged.
		if(policy == WhitespacePolicy.IGNORE) {
			characters = StringUtils.consolidateWhitespaces(characters, true);
			if(characters.length() == 0)
				return;
		} else if(policy == WhitespacePolicy.CONSOLIDATE)
			characters = StringUtils.consolidateWhitespaces(characters);
		Characters ch = new Characters(characters);
		root.add(ch);
	}

	@Override
	public IElementHandler startChildElement(String tagName, Attributes attributes) {
		Element element = new Element(tagName, attributes);
		root.add(element);
		RawDomElementHandler handler = new RawDomElementHandler(element);
		handler.policy = policy;
		return handler;
	}
	
	public Element getRoot() {
		return root;
	}
}
