/*
 * An inline document element written as an icon tag that carries an icon type and alternate text.
 * The type picks the image resource named type plus ".png", loaded relative to this class. The alt
 * text is what text copying yields, and both values are written back as XML attributes. The
 * element is never breakable, and its view is a SystemIconView.
 */
package org.jallerex.richDoc.model;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.SystemIconView;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.xml.sax.Attributes;

public class SystemIcon extends ContentElement implements IInlineElement
{
	private String type;
	private String alt;

	public SystemIcon(String type, String alt)
	{
		super("icon");
		this.type = type;
		this.alt = alt;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		context.getWriter().writeAttributeString("type", type);
		context.getWriter().writeAttributeString("alt", alt);
	}

	@Override
	public boolean isBreakable()
	{
		return false;
	}

	public static class XmlHandler extends ElementHandlerAdapter
	{
		/**
		 * All work happens in the constructor; the parent must be a Paragraph, or the cast throws
		 * ClassCastException.
		 */
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			((Paragraph) parent).addChild(new SystemIcon(attributes.getValue("type"), attributes.getValue("alt")));
		}
	}

	public String getType()
	{
		return type;
	}

	public String getAlt()
	{
		return alt;
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon(type + ".png", SystemIcon.class);
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new SystemIconView(this, parent, styles);
	}

	@Override
	public SystemIcon clone(CloneContext context)
	{
		return (SystemIcon) super.clone(context);
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		// Appends the alt text as is and ignores width; a null alt appends the text "null".
		buffer.append(alt);
	}
}
