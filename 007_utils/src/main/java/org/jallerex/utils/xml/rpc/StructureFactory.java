/*
 * Builds a handler that parses one structure element and stores the result in results[0].
 */
package org.jallerex.utils.xml.rpc;

import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public interface StructureFactory {
	public IElementHandler buildStructure(Attributes attributes, Object[] results);
}
