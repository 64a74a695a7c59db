/*
 * Models a fraction as a compound math box with two parts, numerator and denominator, which
 * getParts takes from the Part enum. FractionBoxView renders it. Besides its parts it keeps one
 * flag, whether the fraction bar is drawn. The nested XML handler reads that flag and
 * writeStartElementAttributes writes it back. The box reports no HTML or plain-text form.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.FractionBoxView;
import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.xml.sax.Attributes;

public class FractionBox extends CompoundMathBox
{
	public enum Part
	{
		num,
		den
	}

	/**
	 * Defaults to true, so a fraction built in code, or read from XML without the attribute, shows
	 * its bar.
	 */
	private boolean lineVisible = true;

	public FractionBox()
	{
		super("frac");
	}

	public static class XmlHandler extends CompoundMathBox.XmlHandler
	{
		/**
		 * Only the exact attribute value "false" hides the bar; a missing attribute or any other
		 * value, such as "FALSE", leaves it visible.
		 */
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
			((FractionBox) element).lineVisible = !"false".equals(attributes.getValue("lineVisible")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new FractionBox();
		}
	}

	@Override
	protected Enum[] getParts()
	{
		return Part.values();
	}

	public static FractionBox createNew()
	{
		FractionBox box = new FractionBox();
		initialize(box);
		return box;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		// The attribute is written only when the bar is hidden, which matches the reader, where
		// absence means visible.
		if (!lineVisible) context.getWriter().writeAttributeString("lineVisible", "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new FractionBoxView(this, parent, styles);
	}

	public void setLineVisible(boolean lineVisible)
	{
		this.lineVisible = lineVisible;
	}

	public boolean isLineVisible()
	{
		return lineVisible;
	}

	@Override
	public boolean hasHtmlRepresentation()
	{
		return false;
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon("frac.png", InlineMathView.class); //$NON-NLS-1$
	}

	@Override
	public boolean hasTextRepresentation()
	{
		return false;
	}

	public void setDisplayed(Boolean value)
	{
		// The style value is set before fireContentChanged, so listeners see the new displayStyle
		// when they are notified.
		setCustomStyleValue(new StyleValue("displayStyle", value, false)); //$NON-NLS-1$
		fireContentChanged();
	}
}
