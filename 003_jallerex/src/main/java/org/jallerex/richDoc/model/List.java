package org.jallerex.richDoc.model;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ListView;
import org.jallerex.richDoc.view.bullets.IBullet;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class List extends PageBase<ListItem> implements IList<ListItem>
{
	/**
	 * Zero-based: 0 means numbering begins at the first number, and XML startsFrom="3" is stored
	 * as 2.
	 */
	private int startsFrom = 0;
	/**
	 * When set, this replaces startsFrom in the XML output.
	 */
	private List continues;
	
	public List(String tagName, String clazz, String id)
	{
		super(tagName, clazz, id);
	}
	
	private List(String tagName, String clazz, String id, String userId, Locale locale)
	{
		super(tagName, clazz, id, userId, locale);
	}

	public boolean isSection()
	{
		return false;
	}
	
	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		if (continues != null)
			context.getWriter().writeAttributeString("continues", continues.getID());
		else
		{
			// Zero is the default, so it is not written; the stored offset is turned back into a
			// one-based value.
			if (startsFrom != 0)
				context.getWriter().writeAttributeString("startsFrom", String.valueOf(startsFrom + 1));
		}
	}
	
	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		boolean todo = "todo".equals(getTagName());
		if (!todo)
			context.getWriter().writeStartElement(tagName);
		if(getStartsFrom()>0)		
			context.getWriter().writeAttributeString("start",String.valueOf(startsFrom+1));
		super.writeHtml(context);
		if (!todo)
			context.getWriter().writeEndElement(tagName);
	}

	public static class XmlHandler extends ContentElement.XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context,
				IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement)parent);
			final List list = (List)element;
			String startsFrom = attributes.getValue("startsFrom");
			final String continues = attributes.getValue("continues");
			if (continues != null)
			{
				// the continued list may not be loaded yet, so resolve it later
				context.getReferences().add(new ElementReference()
				{
					@Override
					public void update(Serializer serializer)
					{
						list.continues = (List)serializer.getObject(continues);
						// The continuation starts where the previous list ends: an earlier list at
						// offset 0 with 4 items gives offset 4, so the first item shows as number
						// 5.
						list.startsFrom = list.continues.startsFrom + list.continues.getChildCount();
					}
				});
			}
			else if (startsFrom != null)
				list.startsFrom = Integer.valueOf(startsFrom) - 1;
		}
		
		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale)
		{
			return new List(tagName, clazz, id, userId, locale);
		}
	}

	private static Icon icon = ResourceManager.getIcon("list.png", List.class);

	@Override
	public Icon getIcon()
	{
		if ("ul".equals(tagName))
			return ResourceManager.getIcon("itemizeList.png", getClass());
		else if ("ol".equals(tagName))
			return ResourceManager.getIcon("enumerateList.png", getClass());
		else if ("todo".equals(tagName))
			return ResourceManager.getIcon("todoList.png", getClass());
		return icon;
	}
	
	@Override
	public String toString()
	{
		return "List: " + tagName;
	}

	private static List createNew(String tagName)
	{
		// The single-argument factories always add one empty item.
		return createNew(tagName, true);
	}
	
	private static List createNew(String tagName, boolean addEmptyItem)
	{
		List list = new List(tagName, null, null);
		if (addEmptyItem)
			list.addChild(ListItem.createNewItem());
		return list;
	}
	
	public static List createNewEnumerate()
	{
		return createNew("ol");
	}
	
	public static List createNewEnumerate(boolean addEmptyItem)
	{
		return createNew("ol", addEmptyItem);
	}
	
	public static List createNewDescription(boolean addEmptyItem)
	{
		return createNew("dl", addEmptyItem);
	}
	
	public static List createNewItemize()
	{
		return createNewItemize(true);
	}
	
	public static List createNewItemize(boolean addEmptyItem)
	{
		return createNew("ul", addEmptyItem);
	}
	
	public static List createNewTodo()
	{
		return createNew("todo");
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new ListView(this, parent, styles);
	}
	
	public void setStartsFrom(int startsFrom)
	{
		this.startsFrom = startsFrom;
	}

	public int getStartsFrom()
	{
		return startsFrom;
	}
	
	public void setContinues(List continues)
	{
		this.continues = continues;
	}
	
	public List getContinues()
	{
		return continues;
	}
	
	public List getPrecedingOrderedList()
	{
		ICompoundContentElement parent = getContentParent();
		// Needs a content parent; the scan walks backwards, so the nearest earlier "ol" sibling is
		// returned, or null if there is none.
		int index = parent.indexOf(this);
		for (int i = index - 1; i >= 0; --i)
		{
			IContentElement child = parent.getChild(i);
			if (isOrderedList(child))
				return (List)child;
		}
		return null;
	}
	
	public static boolean isOrderedList(IContentElement element)
	{
		return element instanceof List && "ol".equals(element.getTagName());
	}
	
	@Override
	public List clone(CloneContext context)
	{
		List clone = (List)super.clone(context);
		// The continued list goes through the clone context rather than being assigned directly.
		if (continues != null)
			clone.continues = context.cloneObject(continues);
		return clone;
	}

	@Override
	public java.util.List<ListItem> getChildren()
	{
		return super.getChildren();
	}
	
	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		// First pass: bulletWidth becomes the widest bullet text, so every item's text starts in
		// the same column.
		int bulletWidth = 0;
		int index = 0;
		for (ListItem e : getChildren())
		{
			IBullet bullet = e.getBullet(); 
			bulletWidth = Math.max(bulletWidth, bullet.getBulletText(index++).length());
		}
		
		// Two columns go to the leading space and the gap; with width 80 and bullets up to "10."
		// (3 characters), items wrap at 75.
		int innerWidth = width - bulletWidth - 2;
		
		index = 0;
		for (ListItem e : getChildren())
		{
			IBullet bullet = e.getBullet();
			StringBuilder b = new StringBuilder();
			e.copySelectionAsText(b, innerWidth);
			String[] lines = b.toString().split("\n");
			String bulletText = bullet.getBulletText(index++);
			for(int i = 0; i < lines.length; ++i)
			{
				if(i == 0)
				{
					// Pads each bullet to the same total width: bullet "1." with bulletWidth 3
					// gives " 1.  ", which is 2 + 3 columns.
					buffer.append( " " + bulletText + StringUtils.createString(' ', 1 + bulletWidth - bulletText.length()));
				}
				else if(lines[i].length()>0)
					buffer.append(StringUtils.createString(' ', 2 + bulletWidth));
				buffer.append(lines[i]).append("\n");
			}
			buffer.append("\n");
		}
	}
	
	@Override
	public int getLevel()
	{
		// Counts the ancestors that share this list's tag: an "ol" inside an item of another "ol"
		// has level 1, and a top-level list has level 0.
		return getLevel(this, getTagName());
	}

	static int getLevel(IContentElement element, String tagName)
	{
		int level = 0;
		IContentElement parent = element.getContentParent();
		if (parent != null)
		{
			if (tagName.equals(parent.getTagName()))
				++level;
			level += getLevel(parent, tagName);
		}
		return level;
	}
	
}
