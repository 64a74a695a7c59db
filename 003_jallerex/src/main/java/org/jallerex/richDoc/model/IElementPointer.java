package org.jallerex.richDoc.model;

/**
 * Locates an element again below a given top element.
 */
public interface IElementPointer {
	IContentElement resolve(IContentElement top);
}
