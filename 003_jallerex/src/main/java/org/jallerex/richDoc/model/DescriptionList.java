/*
 * Models a description list as a Page whose children alternate between "dt" term paragraphs and
 * "dd" definition items. It renders through DescriptionListView, writes its children inside a dl
 * element for HTML, and indents definitions when copied as plain text. Parsed lists come from the
 * nested XmlHandler, and new ones come from createNew.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DescriptionListView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class DescriptionList extends Page implements IList<IContentElement>
{
	public DescriptionList(String clazz, String id)
	{
		super("dl", clazz, id);
	}

	public DescriptionList()
	{
		this(null, null);
	}

	private DescriptionList(String tagName, String clazz, String id, String userId, Locale locale)
	{
		super(tagName, clazz, id, userId, locale);
	}

	public boolean isSection()
	{
		return false;
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// The start and end tags bracket the base class output, so the children's HTML lands
		// inside the dl element.
		context.getWriter().writeStartElement("dl");
		super.writeHtml(context);
		context.getWriter().writeEndElement("dl");
	}

	public static class XmlHandler extends ContentElement.XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			// parent must be an ICompoundContentElement, or this cast throws ClassCastException.
			super(context, tagName, attributes, (ICompoundContentElement) parent);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// Keeps the tag the parser saw, which can be any tag the registry maps to this handler
			// and not only "dl".
			return new DescriptionList(tagName, clazz, id, userId, locale);
		}
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon("listDesc.png", DescriptionList.class);
	}

	@Override
	public String toString()
	{
		return "Description List: " + tagName;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new DescriptionListView(this, parent, styles);
	}

	public static DescriptionList createNew()
	{
		// Starts with one term/definition pair at position 0.
		DescriptionList list = new DescriptionList();
		list.addNewItem(0);
		return list;
	}

	/**
	 * Inserts a term paragraph and then a definition item at index. The result of the first
	 * addChild is the insertion index for the second, and the last result is returned.
	 */
	public int addNewItem(int index)
	{
		index = addChild(index, Paragraph.createParagraph("dt", "term"));
		index = addChild(index, ListItem.createNewItem("dd", "def"));
		return index;
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		for (IContentElement element : children)
		{
			// Only Paragraph children tagged "dd" are indented. For child text "foo\nbar\n", the
			// child gets width minus 2, and its text becomes "  foo\n  bar\n  " before removeTail
			// is applied with the pad.
			if (element instanceof Paragraph && element.getTagName().equals("dd"))
			{
				StringBuilder b = new StringBuilder();
				String pad = "  ";
				element.copySelectionAsText(b, width - pad.length());
				buffer.append(StringUtils.removeTail(pad + StringUtils.simpleReplace(b.toString(), "\n", "\n" + pad), pad));
			}
			else
			{
				element.copySelectionAsText(buffer, width);
			}
		}
	}

	@Override
	public int getLevel()
	{
		return List.getLevel(this, getTagName());
	}
}
