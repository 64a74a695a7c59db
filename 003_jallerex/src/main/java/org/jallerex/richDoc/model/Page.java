/*
 * Builds the concrete page, a compound element that holds any content element. Pages are made by
 * factories that start with an empty or text paragraph, by XmlHandler when XML is loaded, or from
 * markup text. Views are built as PageView, and cloning and joining come from PageBase.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.PageView;
import org.xml.sax.Attributes;

public class Page extends PageBase<IContentElement>
{
	public Page(String tagName)
	{
		super(tagName);
	}
	
	public Page(String tagName, String clazz, String id)
	{
		super(tagName, clazz, id);
	}
	
	public Page(String tagName, String clazz)
	{
		super(tagName, clazz);
	}

	public Page(String tagName, String clazz, String id, Locale locale)
	{
		super(tagName, clazz, id, locale);
	}
	
	public Page(String tagName, String clazz, String id, String userId, Locale locale)
	{
		super(tagName, clazz, id, userId, locale);
	}
	
	public static Page createNewPage(String tagName)
	{
		return createNewPage(tagName, true);
	}

	public static Page createNewPage(String tagName, String text)
	{
		Page page = new Page(tagName);
		// Always adds one paragraph holding the given text.
		page.addChild(Paragraph.createNormalParagraph(text));
		return page;
	}

	public static Page createNewPage(String tagName, boolean addEmptyParagraph)
	{
		Page page = new Page(tagName);
		// A page created with false has no children.
		if (addEmptyParagraph)
			page.addChild(Paragraph.createEmptyParagraph());
		return page;
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new PageView<IViewElement>(this, parent, styles);
	}
	
	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context,
				IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement)parent);
		}
		
		/**
		 * Takes an element that already exists instead of casting the parent, so callers can fill
		 * in a page they built themselves.
		 */
		public XmlHandler(DocumentBuildContext context, String tagName, Attributes attributes, ICompoundContentElement element)
		{
			super(context, tagName, attributes, element);
		}
		
		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// userId is passed to the page.
			return new Page(tagName, clazz, id, userId, locale);
		}
	}
	
	protected PageBase createNew(String tagName, String clazz, String id, Locale locale)
	{
		// Copies the tag, class, id and locale, but not the userId that the XML handler keeps.
		return new Page(tagName, clazz, id, locale);
	}
	
	@Override
	public Page clone(CloneContext context)
	{
		return (Page)super.clone(context);
	}
	
	public static Page fromMarkup(String markup)
	{
		Page page = new Page("page");
		// The page is always created with the tag "page" before the markup is added to it.
		page.addFromMarkup(markup);
		return page;
	}
}
