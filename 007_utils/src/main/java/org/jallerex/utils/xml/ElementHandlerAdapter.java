/*
 * Base IElementHandler whose end and text callbacks do nothing and whose startChildElement throws,
 * so a subclass must override it to accept children. NOP instead returns itself and so ignores a
 * whole subtree.
 */
package org.jallerex.utils.xml;

import org.jallerex.utils.lang.ArrayUtils;
import org.xml.sax.Attributes;

public class ElementHandlerAdapter implements IElementHandler {
	public static final ElementHandlerAdapter NOP = new ElementHandlerAdapter() {
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			return NOP;
		}
	};

	public void endElement(String tagName) {
	}

	public void endChildElement(String tagName) {
	}

	public void characters(String characters) {
	}

	public IElementHandler startChildElement(String tagName, Attributes attributes) {
		throw new UnsupportedOperationException();
	}

	public static UnexpectedTagException unexpectedTag(String tagName) {
		return new UnexpectedTagException("unexpected tag " + tagName);
	}

	protected boolean matches(String tagName, String... options) {
		if (tagName == null)
			return false;
		return ArrayUtils.contains(tagName, options);
	}

	/**
	 * Java picks this overload over the varargs one when there is a single option; both overloads
	 * return false for a null tag.
	 */
	protected boolean matches(String tagName, String option) {
		return tagName != null && tagName.equals(option);
	}
}
