/*
 * Models a displayed (block) math element whose children are mostly DisplayedMathRow rows. It is
 * numbered either once for the whole block or once per row, depending on numberPerRow. Numbers
 * come from the build context's StructuredCounter during XML loading, or are restored from
 * ElementProxy entries looked up by ID. The decorated reference text is built lazily by
 * getReferenceCode from the style's titlePrefix and cached on the element. Rows reach the shared
 * counter through getRowNumber, which skips the block-mode test in getLocalNumber. HTML output
 * lays rows out as table rows beside a number cell.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.DisplayedMathView;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.ElementProxyType;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StructuredCounter;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class DisplayedMath extends CompoundContentElement<IMathBox> implements IMath, IDisplayedMathStructure
{
	/**
	 * True when the block carries equation numbers at all; per-row numbering also needs
	 * numberPerRow.
	 */
	private boolean hasNumber;
	/**
	 * Plain number taken from the counter or a proxy; setting it clears decoratedNumber.
	 */
	private String localNumber;
	/**
	 * Cached reference text; null until getReferenceCode or a proxy fills it.
	 */
	private String decoratedNumber;
	/**
	 * When set, each numbered row gets its own number and the block itself gets none.
	 */
	private boolean numberPerRow;

	public DisplayedMath(boolean hasNumber, String clazz, String id, String userId)
	{
		super("displayedMath", clazz, id, userId);
		this.hasNumber = hasNumber;
	}

	public DisplayedMath(boolean numbered)
	{
		this(numbered, null, null, null);
	}

	/**
	 * Package-level hook for DisplayedMathRow: draws a number through the inherited counter logic
	 * without the block-mode test below, so per-row numbers come from the block's counter
	 * sequence.
	 */
	String getRowNumber(StructuredCounter counter)
	{
		return super.getLocalNumber(counter);
	}

	@Override
	public String getLocalNumber(StructuredCounter counter)
	{
		// In per-row mode the block yields null, so only its rows are numbered.
		if (hasNumber && !hasNumberPerRow())
			return super.getLocalNumber(counter);
		return null;
	}

	/**
	 * Computes a number from the context's counter and stores it, which also clears any cached
	 * decorated number.
	 */
	private static void setNumber(DocumentBuildContext context, IDisplayedMathStructure element)
	{
		element.setLocalNumber(element.getLocalNumber(context.getCounter()));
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

	/**
	 * Copies the decorated number from the proxy registered under the element's ID; an element
	 * without an ID, or without a proxy, keeps its current value.
	 */
	public static void setDecoratedNumber(DocumentBuildContext context, IDisplayedMathStructure element)
	{
		if (element.hasID())
		{
			ElementProxy proxy = context.getElementProxy(element.getID());
			if (proxy != null)
				element.setDecoratedNumber(proxy.getDecoratedNumber());
		}
	}

	/**
	 * Parses a displayedMath element; the element already exists when the super constructor
	 * returns, and it is numbered right after, in block mode only.
	 */
	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement)parent);
			DisplayedMath dmath = (DisplayedMath)element;
			if (dmath.hasNumber && !dmath.numberPerRow)
			{
				// With no local number yet, one is taken from the counter; otherwise the proxy's
				// decorated number is copied in.
				if (dmath.localNumber == null)
					setNumber(context, dmath);
				else
					setDecoratedNumber(context, dmath);
			}
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// Either hasNumber or numbered set to the exact string "true" makes the block
			// numbered; any other value, including a missing attribute, leaves it unnumbered.
			DisplayedMath box = new DisplayedMath("true".equals(attributes.getValue("hasNumber"))
				|| "true".equals(attributes.getValue("numbered")), clazz, id, userId);
			box.numberPerRow = "true".equals(attributes.getValue("numberPerRow"));
			return box;
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			// Both math and row tags become DisplayedMathRow children; a row is numbered unless
			// hasNumber is exactly "false", so a missing attribute means numbered.
			if ("math".equals(tagName) || "row".equals(tagName))
			{
				DisplayedMathRow row = new DisplayedMathRow(
					attributes.getValue("id"), attributes.getValue("userId"), !"false".equals(attributes.getValue("hasNumber")));
				DisplayedMath dispMath = (DisplayedMath)element;
				dispMath.addChild(row, false);
				// Restores the row's earlier number from the proxy stored under its ID, if there
				// is one.
				if (row.hasID())
				{
					ElementProxy proxy = context.getElementProxy(row.getID());
					if (proxy != null)
						row.setLocalNumber(proxy.getLocalNumber());
				}
				// Rows draw or decorate numbers only when the parent is in per-row mode; otherwise
				// the row keeps whatever number the proxy supplied.
				if (dispMath.hasNumberPerRow() && row.hasNumber())
				{
					if (row.getLocalNumber() == null)
						setNumber(context, row);
					else
						setDecoratedNumber(context, row);
				}
				return new RowHandler(context, tagName, attributes, row);
			}
			else if ("p".equals(tagName) || "mpar".equals(tagName))
			{
				return new ParaBox.XmlHandler(context, element, tagName, attributes);
			}
			return super.startChildElement(tagName, attributes);
		}

		@Override
		protected boolean acceptsObject(String tagName)
		{
			return false;
		}
	}

	/**
	 * Parses a row's math content with the shared inline-math handler base.
	 */
	private static class RowHandler extends InlineMath.MathXmlHandlerBase<RowBase>
	{
		public RowHandler(DocumentBuildContext context, String tagName, Attributes attributes, Row row)
		{
			super(context, tagName, attributes, row);
		}
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		// A numbered block in block mode needs an ID so that loading can find its proxy and number
		// again.
		if (hasNumber && !numberPerRow)
			getID(); // make sure there is an ID. This will create one if needed
		super.writeStartElementAttributes(context);
		// numberPerRow is written only alongside hasNumber, so an unnumbered block loads back with
		// numberPerRow false.
		if (hasNumber)
		{
			context.getWriter().writeAttributeString("hasNumber", "true");
			if (numberPerRow)
				context.getWriter().writeAttributeString("numberPerRow", "true");
		}
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// The width shrinks by ten percent per indent level; for example, level 2 gives "80%".
		String width = (100 - getIndentLevel() * 10) + "%";
		if (getAncestorOfType(Cell.class) != null) // no fixed width inside table cells
			width = null;
		context.getWriter().writeStartElement("table", "width", width, "cellpadding", "6");
		boolean numWritten = false;
		Hashtable<DisplayedMathRow, WriteHtmlContext.ImageInfo> imageInfos = new Hashtable<DisplayedMathRow, WriteHtmlContext.ImageInfo>();
		// Row images get padding only when the block has more than one child.
		boolean doPadding = getChildCount() > 1;
		// First pass: build and register an image for each row, then pad them all in one call
		// before any row is written.
		for (IMathBox element: children)
		{
			if (element instanceof DisplayedMathRow)
			{
				DisplayedMathRow row = (DisplayedMathRow)element;
				WriteHtmlContext.ImageInfo imageInfo = createHtmlImageInfo(context, row, doPadding);
				context.registerGeneratedImage(imageInfo);
				if (imageInfo != null)
					imageInfos.put(row, imageInfo);
			}
		}
		context.doPadding(imageInfos.values());
		for (IMathBox element : this.children)
		{
			context.getWriter().writeStartElement("tr");
			if (element instanceof DisplayedMathRow)
			{
				DisplayedMathRow row = (DisplayedMathRow)element;
				row.writeHtml(context, imageInfos.get(row));
			}
			else
			{
				context.getWriter().writeStartElement("td", "align", "left");
				element.writeHtml(context);
				context.getWriter().writeEndElement("td");
			}
			// The block number is written once, in the first table row, with rowspan equal to the
			// child count so it spans every row; for example, three children give rowspan 3.
			if (!numberPerRow && !numWritten && hasNumber)
			{
				numWritten = true;
				context.getWriter().writeStartElement("td", "align", "right", "width", "1");
				if (getChildCount() > 0)
					context.getWriter().writeAttributeString("rowspan", String.valueOf(getChildCount()));
				context.getWriter().writeElement("a", "name", UrlUtils.letterEscape(getID()), getHyperlinkText(true, null, null));
				context.getWriter().writeEndElement("td");
			}
			context.getWriter().writeEndElement("tr");
		}
		context.getWriter().writeEndElement("table");
	}

	@Override
	public boolean hasNumber()
	{
		return hasNumber;
	}

	public void setHasNumber(boolean hasNumber)
	{
		this.hasNumber = hasNumber;
		fireNumberingChanged();
	}

	/**
	 * Fires a content change and renumbers the whole document; an element not attached to a
	 * document only updates its field.
	 */
	private void fireNumberingChanged()
	{
		Document doc = getDocument();
		if (doc != null)
		{
			doc.fireContentChanged(this);
			doc.updateNumbers();
		}
	}

	@Override
	public String getLocalNumber()
	{
		return this.localNumber;
	}

	@Override
	public void setLocalNumber(String number)
	{
		this.localNumber = number;
		// Dropping the cached text makes getReferenceCode rebuild it from the new number.
		this.decoratedNumber = null;
	}

	public boolean hasNumberPerRow()
	{
		return this.numberPerRow;
	}

	public void setNumberPerRow(boolean numberPerRow)
	{
		this.numberPerRow = numberPerRow;
		fireNumberingChanged();
	}

	@Override
	public String getHyperlinkText(boolean includeName, String morph, Locale locale)
	{
		return getReferenceCode(this, includeName, getStyle());
	}

	/**
	 * Builds reference text for a block or row. A proxy from the document's external index takes
	 * precedence: with includeName it gives its decorated number, otherwise its plain number.
	 * Failing that, both a style and a local number are required, or the result is null; the text
	 * is built from the style's titlePrefix, the section numbers and the local number, and is
	 * cached on the element.
	 */
	public static String getReferenceCode(IDisplayedMathStructure element, boolean includeName, Style style)
	{
		Document document = StyleElement.getDocument(element);
		DocumentExternals externals = document != null ? document.getExternals() : null;
		ElementProxy proxy = externals != null && externals.getElementProxyIndex() != null ?
			externals.getElementProxyIndex().get(element.getID()) : null;
		if (proxy != null)
			return includeName ? proxy.getDecoratedNumber() : proxy.getNumber();
		String ref = null;
		if (ref == null)
		{
			if (style == null)
				return null;
			String localNumber = element.getLocalNumber();
			if (localNumber == null)
				return null;
			ref = interpretPrefix((String)style.getValue("titlePrefix"), null,
				false, Section.getSectionNumbers(element), localNumber, element.getLocale());
			element.setDecoratedNumber(ref);
		}
		// Without the name, the "(" and ")" delimiters are removed from the built text.
		if (!includeName)
		{
			ref = StringUtils.removeQuotes(ref, "(", ")");
		}
		return ref;
	}

	/**
	 * Builds a numbered block holding one row with a new math word, ready for editing.
	 */
	public static DisplayedMath createNew(boolean numbered)
	{
		DisplayedMath math = new DisplayedMath(numbered);
		DisplayedMathRow row = new DisplayedMathRow(true);
		row.addChild(MathWord.createNew());
		math.addChild(row);
		return math;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new DisplayedMathView(this, parent, styles);
	}

	@Override
	public Icon getIcon()
	{
		// Numbered blocks use displayedMathNum.png; others use displayedMath.png.
		return ResourceManager.getIcon("displayedMath" + (this.hasNumber ? "Num" : "") + ".png", getClass());
	}

	@Override
	public ElementProxyType getType()
	{
		return ElementProxyType.displayedMath;
	}
}
