/*
 * An inline "fill" element placed inside a paragraph, carrying an InlineFillType that is empty by
 * default. The type is written as the XML "type" attribute only when it is not empty. XmlHandler
 * reads it back the same way, so a missing attribute becomes empty again. Rendering goes through
 * InlineFillView, and the element can never be split across lines.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.InlineFillView;
import org.xml.sax.Attributes;

public class InlineFill extends ContentElement implements IInlineElement
{
	public InlineFill()
	{
		super("fill");
	}
	
	public InlineFill(InlineFillType type)
	{
		super("fill");
		this.type = type;
	}
	
	/**
	 * The initializer runs before any constructor body, so the type passed to
	 * InlineFill(InlineFillType) overrides this default.
	 */
	private InlineFillType type = InlineFillType.empty;
	
	public void setType(InlineFillType type)
	{
		this.type = type;
	}

	public InlineFill(IStyleElement styleParent)
	{
		super("fill");
		// A content element is not kept as the style parent; only a plain style element is stored.
		if (!(styleParent instanceof IContentElement))
			this.styleParent = styleParent;
	}

	@Override
	public boolean isBreakable()
	{
		return false;
	}
	
	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		// Omitting the empty type keeps the saved XML minimal, and fromString maps the missing
		// attribute back to empty.
		if (type != InlineFillType.empty)
			context.getWriter().writeAttributeString("type", type.toString());
	}
	
	@Override
	public void writeHtml(WriteHtmlContext context)
	{
	}

	public static class XmlHandler extends XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context,
				IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes);
			// Assumes the enclosing XML element is a Paragraph; the cast fails for any other
			// parent.
			InlineFill fill = new InlineFill(); 
			fill.type = InlineFillType.fromString(attributes.getValue("type"));
			((Paragraph)parent).addChild(fill);
		}
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new InlineFillView(this, parent, styles);
	}

	public InlineFillType getType()
	{
		return type;
	}
	
	@Override
	public InlineFill clone(CloneContext context)
	{
		return (InlineFill)super.clone(context);
	}	
}
