package org.jallerex.richDoc.model;

import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

/**
 * Maps the XML tags of a document to the handlers that build its elements.
 */
public interface IObjectRegistry
{
	boolean isRegisteredObjectTag(String tag);

	IElementHandler createHandler(DocumentBuildContext context, String tagName, Attributes attributes, IStyleElement parent);

	Object getValue(Object key);
}
