/*
 * Base class for page-like compound elements, holding the shared page icon and the tree walk to
 * the deepest last page. When the next sibling is also a page, join moves its children into this
 * page, clears its title flag and removes it from its parent. Plain-text copying goes through each
 * child in document order.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.lang.ResourceManager;

public abstract class PageBase<C extends IContentElement> extends CompoundContentElement<C>
{
	public PageBase(String tagName)
	{
		super(tagName);
	}
	
	public PageBase(String tagName, String clazz, String id)
	{
		super(tagName, clazz, id);
	}
	
	public PageBase(String tagName, String clazz)
	{
		super(tagName, clazz);
	}

	public PageBase(String tagName, String clazz, String id, Locale locale)
	{
		super(tagName, clazz, id, locale);
	}
	
	public PageBase(String tagName, String clazz, String id, String userId, Locale locale)
	{
		super(tagName, clazz, id, userId, locale);
	}
	
	public String getTargetTitle()
	{
		return null;
	}
	
	public PageBase getLastLeafPage()
	{
		PageBase lastPage = null;
		// Only the last child that is a page counts; for children [para, pageA, para, pageB], the
		// descent continues into pageB.
		for (IContentElement element : children)
		{
			if (element instanceof PageBase)
				lastPage = (PageBase)element;
		}
		// Returns this when there is no nested page, so the result is never null.
		return lastPage != null ? lastPage.getLastLeafPage() : this;
	}

	private static Icon icon = ResourceManager.getIcon("page.png", PageBase.class);
		
	@Override
	public Icon getIcon()
	{
		return icon;
	}
	
	public Paragraph getTitleParagraph()
	{
		return null;
	}

	@Override
	public boolean join(IContentElement next)
	{
		// Only another page can be merged into this one.
		if (!(next instanceof PageBase<?>))
			return false;
		Paragraph titlePara = ((PageBase<?>)next).getTitleParagraph();
		if (titlePara != null)
			titlePara.setTitle(false);
		((CompoundContentElement<?>)next).moveChildrenTo(this);
		// The now-empty page is removed only after its children have moved, so nothing is lost.
		next.getContentParent().removeChild(next);
		return true;
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		for(IContentElement element : children)
			element.copySelectionAsText(buffer, width);
	}
}
