/*
 * Gives every callback of IDocumentChangeListener an empty body, so a listener can extend this
 * abstract class and override only the notifications it needs, such as content, child, tag name,
 * style or number changes, while the other callbacks stay no-ops.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.view.StyleParentRedirector;

/**
 * Adapter class to IDocumentChangeListener.
 */
public abstract class DocumentChangeAdapter implements IDocumentChangeListener
{

	@Override
	public void contentChanged(IContentElement child)
	{
	}

	@Override
	public void childAdded(ICompoundContentElement parent, int insertedChildIndex,
		IContentElement insertedChild)
	{
	}

	@Override
	public void childrenAdded(ICompoundContentElement parent, int[] insertedChildIndices,
		IContentElement[] insertedChildren)
	{
	}

	@Override
	public void childRemoved(ICompoundContentElement parent, int childIndex, IContentElement child)
	{
	}

	@Override
	public void childrenRemoved(ICompoundContentElement parent, int[] childIndices,
		IContentElement[] children)
	{
	}

	@Override
	public void tagNameChanged(IContentElement element)
	{
	}

	@Override
	public void childMoved(ICompoundContentElement oldParent, int oldChildIndex,
		ICompoundContentElement newParernt, int newChildIndex, IContentElement child)
	{
	}

	@Override
	public void styleChanged(IStyleElement styleElement)
	{
	}

	@Override
	public void styleParentChanged(IStyleElement styleElement, IStyleElement oldParent)
	{
	}

	/**
	 * Takes a single StyleParentRedirector from the view package instead of one style element and
	 * its old parent; the default body ignores it.
	 */
	@Override
	public void styleParentsChanged(StyleParentRedirector redirector)
	{
	}

	@Override
	public void customStyleChanged(IStyleElement styleElement)
	{
	}

	/**
	 * Receives both the previous and the new number text of the element; the default does nothing
	 * with them.
	 */
	@Override
	public void numberChanged(ICompoundContentElement element, String oldNumberText,
		String newNumberText)
	{
	}
}
