/*
 * Models math embedded in running text as a compound element whose child at index 0 is a Row of
 * math boxes; getRow, writeHtml and copySelectionAsText all work through that row. HTML output
 * uses the row's own HTML when it has one and otherwise falls back to writeHtmlImage.
 * MathXmlHandlerBase parses math XML into a row. Tab and glue tags become Tab and Glue children
 * directly, and other tags go to the object registry with the row as parent. Empty MathWord
 * children are inserted so that non-word boxes sit between words and the row ends with a word.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class InlineMath extends CompoundContentElement<IMathBox> implements IInlineElement, IMath
{
	public InlineMath()
	{
		super("math"); //$NON-NLS-1$
	}

	public static class XmlHandler extends MathXmlHandlerBase<Row>
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
		}

		@Override
		protected StyleElement getStyleElement()
		{
			// The Row created in the base constructor serves as this handler's style element.
			return row;
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new InlineMath();
		}
	}

	public static class MathXmlHandlerBase<C extends RowBase> extends XmlHandlerBase
	{
		/**
		 * Records whether the last child seen at the previous endChildElement was not a MathWord;
		 * it starts true, so the first child counts as following a non-word.
		 */
		protected boolean needsEmptyWord = true;
		protected C row;

		/**
		 * The element is attached to the nearest compound content ancestor. It gets parent as its
		 * style parent only when parent itself is not compound. The new Row is then added to it as
		 * a child.
		 */
		@SuppressWarnings("unchecked")
		public MathXmlHandlerBase(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, getStyleAncestorOfType(parent, ICompoundContentElement.class));
			row = (C) new Row();
			if (!(parent instanceof ICompoundContentElement))
				element.setStyleParent(parent, true);
			((ICompoundContentElement) element).addChild(row);
		}

		/**
		 * Takes a row supplied by the caller and does not create or attach a Row itself.
		 */
		public MathXmlHandlerBase(DocumentBuildContext context, String tagName, Attributes attributes, C row)
		{
			super(context, tagName, attributes);
			this.row = row;
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			// left is passed to fromString as the default alignment; NOP is returned as the
			// handler for the tag's own contents.
			if ("tab".equals(tagName)) //$NON-NLS-1$
			{
				HorizontalAlignment a = HorizontalAlignment.fromString(attributes.getValue("alignment"), HorizontalAlignment.left); //$NON-NLS-1$
				row.addChild(new Tab(a));
				return NOP;
			}
			if ("glue".equals(tagName)) //$NON-NLS-1$
			{
				row.addChild(new Glue());
				return NOP;
			}
			return super.startChildElement(tagName, attributes);
		}

		@Override
		protected IElementHandler createObjectHandler(String tagName, Attributes attributes)
		{
			// The row is passed as the parent for the boxes the registry's handler creates.
			return context.getDocument().getObjectRegistry().createHandler(context, tagName, attributes, row);
		}

		@Override
		public void endChildElement(String tagName)
		{
			// Inserts at index count - 1, just before the new child. Example: two fractions in a
			// row become empty word, fraction, empty word, fraction. A fraction that follows a
			// MathWord gets no inserted word.
			if (row.getChildCount() > 0)
			{
				boolean lastNeedsEmptyWord = !(row.getChild(row.getChildCount() - 1) instanceof MathWord);
				if (needsEmptyWord && lastNeedsEmptyWord)
					row.addChild(row.getChildCount() - 1, MathWord.createNew());
				needsEmptyWord = lastNeedsEmptyWord;
			}
		}

		@Override
		public void endElement(String tagName)
		{
			// Guarantees the row ends with a MathWord: an empty row gets one empty word, and
			// [word, fraction] becomes [word, fraction, empty word].
			if (row.getChildCount() == 0 || !(row.getChild(row.getChildCount() - 1) instanceof MathWord))
				row.addChild(MathWord.createNew());
		}
	}

	@Override
	public boolean isBreakable()
	{
		return false;
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		if (getRow().hasHtmlRepresentation())
			getRow().writeHtml(context);
		else
			writeHtmlImage(context, this);
	}

	public static InlineMath createNew()
	{
		return createNew(Row.createNew());
	}

	public static InlineMath createNew(Row row)
	{
		InlineMath math = new InlineMath();
		math.addChild(row);
		return math;
	}

	@Override
	public Row getChild(int index)
	{
		// Narrows the return type; a child at that index that is not a Row throws
		// ClassCastException.
		return (Row) super.getChild(index);
	}

	public Row getRow()
	{
		return getChild(0);
	}

	/**
	 * Recurses up through content parents and returns the nearest IMath ancestor; the recursion
	 * stops only at an IMath, so the model must lie inside math.
	 */
	public static IMath getMath(IContentElement model)
	{
		ICompoundContentElement parent = model.getContentParent();
		if (parent instanceof IMath)
			return (IMath) parent;
		return getMath(parent);
	}

	@Override
	public boolean canContainCaret()
	{
		return true;
	}

	@Override
	public InlineMathView createView(ICompoundViewElement parent, IStyles styles)
	{
		return new InlineMathView(this, parent, styles);
	}

	@Override
	public InlineMath clone(CloneContext context)
	{
		return (InlineMath) super.clone(context);
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		if (!getRow().hasTextRepresentation())
		{
			buffer.append("[inline math]"); //$NON-NLS-1$
		}
		else
			getRow().copySelectionAsText(buffer, width);
	}
}
