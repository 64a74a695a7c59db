/*
 * Finds an element by walking a path of child indices down from a given top element, and shows a
 * fixed text as its string form.
 */
package org.jallerex.richDoc.model;

/**
 * A pointer to element.
 */
public class ElementPointer implements IElementPointer
{
	private int[] path;
	private String text;

	public ElementPointer(int[] path, String text)
	{
		this.path = path;
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}

	/**
	 * Gives null when a step meets a non-compound element or an index outside 0 to childCount
	 * minus 1; an empty path gives top itself.
	 */
	@Override
	public IContentElement resolve(IContentElement top)
	{
		IContentElement p = top;
		for (int i : path)
		{
			if (!(p instanceof ICompoundContentElement))
				return null;
			ICompoundContentElement comp = (ICompoundContentElement) p;
			if (i < 0 || i >= comp.getChildCount())
				return null;
			p = comp.getChild(i);
		}
		return p;
	}

}
