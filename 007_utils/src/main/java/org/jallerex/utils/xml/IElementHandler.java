/*
 * Fixes the exception type to RuntimeException so the callbacks declare no checked exceptions, and
 * narrows startChildElement to return an IElementHandler.
 */
package org.jallerex.utils.xml;

import org.xml.sax.Attributes;

public interface IElementHandler extends IElementHandlerT<RuntimeException> {
	IElementHandler startChildElement(String tagName, Attributes attributes);

	void endElement(String tagName);

	void endChildElement(String tagName);

	void characters(String characters);
}
