/*
 * Callbacks for one XML element: startChildElement returns the handler for a child, and T is the
 * exception the callbacks may throw.
 */
package org.jallerex.utils.xml;

import org.xml.sax.Attributes;

public interface IElementHandlerT<T extends Throwable> {
	IElementHandlerT<T> startChildElement(String tagName, Attributes attributes) throws T;

	void endElement(String tagName) throws T;

	void endChildElement(String tagName) throws T;

	void characters(String characters) throws T;
}
