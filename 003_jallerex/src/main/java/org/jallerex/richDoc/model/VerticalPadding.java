/*
 * Places a word-level element that draws as a VerticalPaddingView. It writes nothing to XML,
 * prints as one space and has empty text. makeParagraph swaps it, in place, for a new empty
 * paragraph inside its content parent.
 */
package org.jallerex.richDoc.model;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.VerticalPaddingView;
import org.jallerex.utils.lang.ResourceManager;

public class VerticalPadding extends WordBase
{
	public VerticalPadding()
	{
		super(null);
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new VerticalPaddingView(this, parent, styles);
	}

	@Override
	public void writeXml(WriteXmlContext context)
	{
		// no op
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.safeGetIcon("verticalPadding.png", VerticalPadding.class);
	}

	@Override
	public String toString()
	{
		return " ";
	}

	@Override
	public String getText()
	{
		return "";
	}
	
	public Paragraph makeParagraph()
	{
		Paragraph para = Paragraph.createEmptyParagraph(true);
		// The index is taken before the replacement so that the paragraph lands at the padding's
		// exact position.
		int index = getContentParent().indexOf(this);
		
		CompoundContentElement.replace(getContentParent(), index, para);
		
		return para;
	}
	
	/**
	 * If e already sits in a Paragraph, that paragraph is returned. Otherwise e must be a
	 * VerticalPadding, or the cast throws ClassCastException.
	 */
	public static Paragraph makeParagraph(IContentElement e)
	{
		if (e.getContentParent() instanceof Paragraph)
			return (Paragraph)e.getContentParent();
		else
			return ((VerticalPadding)e).makeParagraph();
	}
}
