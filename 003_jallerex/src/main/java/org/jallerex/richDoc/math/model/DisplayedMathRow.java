/*
 * Represents one row of a DisplayedMath block with its own optional number, which is used only
 * when the parent numbers per row. The row must sit inside a DisplayedMath: numbering, reference
 * text and HTML output all go through the parent, and its number is drawn from the parent's
 * counter via getRowNumber. XML output omits the number flag except to mark an unnumbered row in
 * per-row mode. HTML is written only by the parent, which supplies the row's image info.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.DisplayedMathRowView;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ElementProxyType;
import org.jallerex.richDoc.model.StructuredCounter;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.UrlUtils;

public class DisplayedMathRow extends Row implements IDisplayedMathStructure
{
	/**
	 * Defaults to numbered; the loader treats a missing hasNumber attribute the same way.
	 */
	private boolean hasNumber = true;
	private String number;
	private String decoratedNumber;

	public DisplayedMathRow(String id, String userId, boolean hasNumber)
	{
		super("row", null, id, userId);
		this.hasNumber = hasNumber;
	}

	public DisplayedMathRow(boolean hasNumber)
	{
		super();
		this.hasNumber = hasNumber;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new DisplayedMathRowView(this, parent, styles);
	}

	@Override
	public void writeXml(WriteXmlContext context)
	{
		DisplayedMath parent = getContentParent();
		// In per-row mode a numbered row needs an ID so that its number can be restored from a
		// proxy on load.
		if (hasNumber && parent != null && parent.hasNumberPerRow())
			getID(); // make sure there is an ID. This will create one if needed
		super.writeStartElement(context);
		// Only the non-default case is written, an unnumbered row in per-row mode; outside that
		// mode the flag is dropped.
		if (!hasNumber && parent != null && parent.hasNumberPerRow())
			context.getWriter().writeAttributeString("hasNumber", "false");
		super.writeCustomStyle(context);
		for (IMathBox element : this.children)
			element.writeXml(context);
		super.writeEndElement(context);
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// Rows are written only through the parent's table, which passes image info to the
		// overload below.
		throw new UnsupportedOperationException();
	}

	void writeHtml(WriteHtmlContext context, WriteHtmlContext.ImageInfo info) throws IOException
	{
		DisplayedMath parent = getContentParent();
		context.getWriter().writeStartElement("td", "align", "center");
		// Falls back to an image when the parent prepared one or when the content has no HTML
		// form.
		if (info == null && hasHtmlRepresentation())
			super.writeHtml(context);
		else
			writeHtmlImage(context, this, info);
		context.getWriter().writeEndElement("td");
		// The number cell needs all three conditions: a numbered parent, per-row mode and a
		// numbered row.
		if (parent.hasNumber() && parent.hasNumberPerRow() && hasNumber)
		{
			context.getWriter().writeStartElement("td", "align", "right");
			context.getWriter().writeElement("a", "name", UrlUtils.letterEscape(getID()), getHyperlinkText(true, null, null));
			context.getWriter().writeEndElement("td");
		}
	}

	@Override
	public boolean hasNumber()
	{
		return hasNumber;
	}

	/**
	 * With notify false, the change event and the renumbering are skipped, leaving them to the
	 * caller.
	 */
	public void setHasNumber(boolean hasNumber, boolean notify)
	{
		this.hasNumber = hasNumber;
		if (notify)
		{
			Document doc = getDocument();
			if (doc != null)
			{
				doc.fireContentChanged(this);
				doc.updateNumbers();
			}
		}
	}

	@Override
	public String getLocalNumber()
	{
		return this.number;
	}

	@Override
	public void setLocalNumber(String number)
	{
		this.number = number;
		// Clearing decoratedNumber forces the reference text to be rebuilt from the new number.
		this.decoratedNumber = null;
	}

	@Override
	public String getLocalNumber(StructuredCounter counter)
	{
		// Yields null in block mode so the row takes no number; it fails if the row has no parent.
		if (hasNumber && getContentParent().hasNumberPerRow())
			return getContentParent().getRowNumber(counter);
		return null;
	}

	@Override
	public String getHyperlinkText(boolean includeName, String morph, Locale locale)
	{
		// The reference text is built from the parent's style.
		return DisplayedMath.getReferenceCode(this, includeName, getContentParent().getStyle());
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon("math.png", getClass());
	}

	@Override
	public DisplayedMath getContentParent()
	{
		return (DisplayedMath)super.getContentParent();
	}

	@Override
	public void setDecoratedNumber(String decoratedNumber)
	{
		this.decoratedNumber = decoratedNumber;
	}

	@Override
	public String getExistingDecoratedNumber()
	{
		return this.decoratedNumber;
	}

	@Override
	public ElementProxyType getType()
	{
		return ElementProxyType.displayedMath;
	}

	/**
	 * Unlike the row made by DisplayedMath.createNew, this one is unnumbered.
	 */
	public static DisplayedMathRow createNew()
	{
		DisplayedMathRow row = new DisplayedMathRow(false);
		row.addChild(MathWord.createNew());
		return row;
	}
}
