/*
 * Content element for a horizontal rule. It is built from XML by its nested handler, drawn by a
 * HorizontalRuleView and written to HTML as a single empty hr element carrying its class.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.HorizontalRuleView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

/**
 * A horizontal line across the page, stored as an "hr" element.
 */
public class HorizontalRule extends ContentElement
{
	public HorizontalRule()
	{
		super("hr");
	}

	public HorizontalRule(String clazz, String id)
	{
		super("hr", clazz, id);
	}

	public static class XmlHandler extends XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			// The parent must be an ICompoundContentElement; any other parent type throws
			// ClassCastException here.
			super(context, tagName, attributes, (ICompoundContentElement) parent);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// The tag name passed in is ignored, so every rule built here uses "hr".
			return new HorizontalRule(clazz, id);
		}
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new HorizontalRuleView(this, parent, styles);
	}

	@Override
	public void writeHtml(WriteHtmlContext context)
	{
		// Only the class attribute is written.
		context.getWriter().writeElement("hr", "class", getClazz());
	}
}
