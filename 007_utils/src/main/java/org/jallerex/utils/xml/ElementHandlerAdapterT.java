/*
 * Generic counterpart of ElementHandlerAdapter for handlers whose callbacks may throw T: it has
 * empty end and text callbacks, a throwing startChildElement, and a raw NOP that swallows any
 * subtree.
 */
package org.jallerex.utils.xml;

import org.xml.sax.Attributes;

public class ElementHandlerAdapterT<T extends Throwable> implements IElementHandlerT<T> {
	public static final ElementHandlerAdapterT NOP = new ElementHandlerAdapterT() {
		public IElementHandlerT startChildElement(String tagName, Attributes attributes) {
			return NOP;
		}
	};

	/**
	 * Hands out the shared raw NOP under this handler's T through an unchecked conversion.
	 */
	public IElementHandlerT<T> nop() {
		return NOP;
	}

	public void endElement(String tagName) throws T {
	}

	public void endChildElement(String tagName) throws T {
	}

	public void characters(String characters) throws T {
	}

	public IElementHandlerT<T> startChildElement(String tagName, Attributes attributes) throws T {
		throw new UnsupportedOperationException();
	}

	public static UnexpectedTagException unexpectedTag(String tagName) {
		return new UnexpectedTagException("unexpected tag " + tagName);
	}
}
