/*
 * View for a hyperlink fragment; it behaves as an ordinary paragraph fragment view and only
 * narrows the model type to HyperLink.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;

public class HyperLinkView extends ParagraphFragmentView
{
	public HyperLinkView(final IStyleElement modelElement,
			final IViewStyleElement styleParent,
			final IStyles styles)
	{
		super(modelElement, styleParent, styles);
	}

	@Override
	public HyperLink getModel()
	{
		return (HyperLink) super.getModel();
	}
}
