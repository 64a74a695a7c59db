/*
 * Models a horizontal space in math. The space is given either as a NamedSpace or as an explicit
 * width, then multiplied by a repeat count and optionally negated. getWidth combines these into
 * one signed value, and writeHtml uses that value to decide whether to emit a space. The nested
 * handler maps XML names, including qquad and negthin, onto an enum constant plus repeat count and
 * sign. writeStartElementAttributes writes back either the name or the width, and writes negative
 * and repeat only when they differ from their defaults.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.math.view.HSpaceView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

public class HSpace extends ContentElement implements IInlineElement, IMathBox
{
	public void setNegative(boolean negative)
	{
		this.negative = negative;
		fireContentChanged();
	}

	/**
	 * Widths are in sixteenths of a quad: thin 0.0625, med 0.125, thick 0.25, quad 1.0.
	 */
	public enum NamedSpace
	{
		thin
		{
			@Override
			public double getWidth()
			{
				return 1/16.0;
			}
		},
		med
		{
			@Override
			public double getWidth()
			{
				return 2/16.0;
			}
		},
		thick
		{
			@Override
			public double getWidth()
			{
				return 4/16.0;
			}
		},
		quad
		{
			@Override
			public double getWidth()
			{
				return 16/16.0;
			}
		};

		public abstract double getWidth();
	}

	public static class XmlHandler extends XmlHandlerBase
	{
		/**
		 * repeat is parsed before the name so that qquad can double it: repeat="3" with
		 * name="qquad" gives a quad repeated 6 times. A name that is neither special case nor an
		 * enum constant makes NamedSpace.valueOf throw IllegalArgumentException.
		 */
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement) parent);
			HSpace space = (HSpace) element;
			String name = attributes.getValue("name"); //$NON-NLS-1$
			String repeat = attributes.getValue("repeat"); //$NON-NLS-1$
			if (repeat != null) space.repeat = Integer.parseInt(repeat);
			if (name != null)
			{
				if (name.equals("qquad")) //$NON-NLS-1$
				{
					space.name = NamedSpace.quad;
					space.repeat *= 2;
				}
				else if (name.equals("negthin")) //$NON-NLS-1$
				{
					space.name = NamedSpace.thin;
					space.negative = true;
				}
				else
					space.name = NamedSpace.valueOf(name);
			}
			else
				space.width = Double.parseDouble(attributes.getValue("width")); //$NON-NLS-1$
			// The OR keeps negthin negative even when no negative attribute is present.
			space.negative |= "true".equals(attributes.getValue("negative")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// The handler constructor then either overwrites this width or sets a name.
			return new HSpace(0);
		}
	}

	public boolean negative;
	private int repeat = 1;
	private double width;

	private NamedSpace name;

	public HSpace(double width)
	{
		super("hspace"); //$NON-NLS-1$
		this.width = width;
	}

	public HSpace(NamedSpace name)
	{
		super("hspace"); //$NON-NLS-1$
		this.name = name;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		// When a name is set it takes precedence, and the width field is not written.
		if (name != null)
			context.getWriter().writeAttributeString("name", name.toString()); //$NON-NLS-1$
		else
			context.getWriter().writeAttributeString("width", String.valueOf(width)); //$NON-NLS-1$
		if (negative)
			context.getWriter().writeAttributeString("negative", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if (repeat != 1)
			context.getWriter().writeAttributeString("repeat", String.valueOf(repeat)); //$NON-NLS-1$
	}

	public double getWidth()
	{
		// Example: thick with repeat 2 and negative set gives 0.25 * 2 * -1 = -0.5; when a name is
		// set, the width field is ignored.
		return (name == null ? width : name.getWidth()) * repeat * (negative ? -1 : 1);
	}

	public NamedSpace getName()
	{
		return name;
	}

	public void increment()
	{
		repeat++;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new HSpaceView(this, parent, styles);
	}

	@Override
	public boolean isBreakable()
	{
		return false;
	}

	@Override
	public boolean hasHtmlRepresentation()
	{
		return true;
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// Only widths above 0.5 emit a non-breaking space: quad (1.0) does, while thick (0.25) and
		// any negative space do not.
		if (getWidth() > 0.5)
			context.getWriter().writeString("\u00a0"); //$NON-NLS-1$
	}

	@Override
	public HSpace clone(CloneContext context)
	{
		return (HSpace) super.clone(context);
	}

	@Override
	public boolean hasTextRepresentation()
	{
		return true;
	}

	/**
	 * Sets the fields directly rather than through setNegative, so no content-change event is
	 * fired.
	 */
	public static HSpace createNew(HSpace.NamedSpace name, boolean negative, int repeat)
	{
		HSpace space = new HSpace(name);
		space.negative = negative;
		space.repeat = repeat;
		return space;
	}

	public boolean isNegative()
	{
		return negative;
	}
}
