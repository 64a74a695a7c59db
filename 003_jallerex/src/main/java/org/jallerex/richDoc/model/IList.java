package org.jallerex.richDoc.model;

/**
 * A list whose items are of type C.
 */
public interface IList<C extends IContentElement> extends ICompoundContentElement<C> {
	int getLevel();
}
