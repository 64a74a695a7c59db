/*
 * Draws a concept reference like any other paragraph fragment, except that its background colour
 * is always a fixed light red, whatever the styles say. All other style lookups go to the
 * inherited view, and getModel narrows the model's type.
 */
package org.jallerex.richDoc.ontology;

import java.awt.Color;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.ParagraphFragmentView;

public class ConceptReferenceView extends ParagraphFragmentView
{
	public ConceptReferenceView(IStyleElement modelElement, IViewStyleElement styleParent, IStyles styles)
	{
		super(modelElement, styleParent, styles);
	}

	@Override
	public Object getStyleValue(String name, IMeasureContext context)
	{
		if ("backColor".equals(name)) return new Color(0xFF, 0xe0, 0xe0);
		
		return super.getStyleValue(name, context);
	}

	@Override
	public ConceptReference getModel()
	{
		return (ConceptReference) super.getModel();
	}
}
