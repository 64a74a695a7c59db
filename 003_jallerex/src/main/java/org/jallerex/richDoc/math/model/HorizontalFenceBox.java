/*
 * Models a compound math box made of a body part and optional fences above and below it. The
 * strings top and bottom name the fences, and HorizontalFenceBoxView draws the box. A null fence
 * string means no fence. The code-side constructor maps "." to null, while the XML handler stores
 * attribute values exactly as read, without that mapping. Only non-null fences are written back as
 * attributes, and the box reports no HTML or plain-text form.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import org.jallerex.richDoc.math.view.HorizontalFenceBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

public class HorizontalFenceBox extends CompoundMathBox
{
	public enum Part
	{
		body,
		top,
		bottom
	}

	/**
	 * Null when that side has no fence.
	 */
	private String top;
	private String bottom;

	public HorizontalFenceBox()
	{
		super("horizFence"); //$NON-NLS-1$
	}

	public HorizontalFenceBox(String top, String bottom)
	{
		super("horizFence"); //$NON-NLS-1$
		this.top = fixDot(top);
		this.bottom = fixDot(bottom);
	}

	/**
	 * A single dot means no fence and becomes null; any other value, including null, passes
	 * through unchanged.
	 */
	private String fixDot(String fenceSpec)
	{
		return ".".equals(fenceSpec) ? null : fenceSpec; //$NON-NLS-1$
	}

	public static class XmlHandler extends CompoundMathBox.XmlHandler
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
			HorizontalFenceBox box = (HorizontalFenceBox) element;
			box.top = attributes.getValue("top"); //$NON-NLS-1$
			box.bottom = attributes.getValue("bottom"); //$NON-NLS-1$
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new HorizontalFenceBox();
		}
	}

	public String getTop()
	{
		return top;
	}

	public String getBottom()
	{
		return bottom;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		// Skipping null fences means a box without a top or bottom fence reads back with that
		// field null again.
		if (top != null)
			context.getWriter().writeAttributeString("top", top); //$NON-NLS-1$
		if (bottom != null)
			context.getWriter().writeAttributeString("bottom", bottom); //$NON-NLS-1$
	}

	public static HorizontalFenceBox createNew(String top, String bottom)
	{
		HorizontalFenceBox box = new HorizontalFenceBox(top, bottom);
		box.initialize();
		return box;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new HorizontalFenceBoxView(this, parent, styles);
	}

	@Override
	protected Enum[] getParts()
	{
		return Part.values();
	}

	@Override
	public boolean hasHtmlRepresentation()
	{
		return false;
	}

	@Override
	public boolean hasTextRepresentation()
	{
		return false;
	}
}
