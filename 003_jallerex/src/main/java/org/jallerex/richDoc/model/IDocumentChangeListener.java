/*
 * Callback interface for changes to a document's content tree and its styles; each method names
 * the elements a change touched, and the plural forms report several added or removed children in
 * one call as arrays of indices and children.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.view.StyleParentRedirector;

/**
 * Receives the changes of a {@link Document}, see {@link Document#addChangeListener}.
 */
public interface IDocumentChangeListener
{
	void contentChanged(IContentElement child);

	void childAdded(ICompoundContentElement parent, int insertedChildIndex, IContentElement insertedChild);

	void childrenAdded(ICompoundContentElement parent, int[] insertedChildIndices, IContentElement[] insertedChildren);

	void childRemoved(ICompoundContentElement parent, int childIndex, IContentElement child);

	void childrenRemoved(ICompoundContentElement parent, int[] childIndices, IContentElement[] children);

	void tagNameChanged(IContentElement element);

	/**
	 * Reports a move with both the old and the new parent and index, so the two parents may
	 * differ.
	 */
	void childMoved(ICompoundContentElement oldParent, int oldChildIndex, ICompoundContentElement newParent,
		int newChildIndex, IContentElement child);

	void styleChanged(IStyleElement styleElement);

	void styleParentChanged(IStyleElement styleElement, IStyleElement oldParent);

	void styleParentsChanged(StyleParentRedirector redirector);

	void customStyleChanged(IStyleElement styleElement);

	void numberChanged(ICompoundContentElement element, String oldNumberText, String newNumberText);
}
