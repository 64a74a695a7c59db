/*
 * Base for math boxes that show one piece of text plus an optional integer size; subclasses supply
 * the tag name and create the element. The nested handler fills both fields from XML attributes
 * and passes the text through the fix hook. writeStartElementAttributes writes both back, leaving
 * size out when it is zero.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.xml.sax.Attributes;

public abstract class GlyphBox extends ContentElement implements IMathBox
{
	protected String text;
	/**
	 * Zero means unset: a missing attribute leaves it at zero, and zero is not written to XML.
	 */
	private int size;

	protected GlyphBox(String tagName)
	{
		super(tagName);
	}

	public abstract static class XmlHandler extends XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement) parent);
			GlyphBox box = (GlyphBox) element;
			box.text = fix(attributes.getValue("text")); //$NON-NLS-1$
			String size = attributes.getValue("size"); //$NON-NLS-1$
			// A size attribute that is not a whole number makes Integer.parseInt throw
			// NumberFormatException.
			if (size != null)
				box.size = Integer.parseInt(size);
		}

		/**
		 * Returns the value unchanged; subclasses can override it to adjust the text attribute
		 * before it is stored.
		 */
		protected String fix(String value)
		{
			return value;
		}
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		context.getWriter().writeAttributeString("text", text); //$NON-NLS-1$
		if (size != 0)
			context.getWriter().writeAttributeString("size", String.valueOf(size)); //$NON-NLS-1$
	}

	public String getText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		return text;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	@Override
	public boolean hasTextRepresentation()
	{
		// Only text of exactly one character counts as a plain-text form: "x" qualifies, "sin"
		// does not.
		return text.length() == 1;
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		buffer.append(text);
	}
}
