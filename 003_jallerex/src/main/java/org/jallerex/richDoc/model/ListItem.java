package org.jallerex.richDoc.model;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JTextField;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.ListItemView;
import org.jallerex.richDoc.view.bullets.BulletRegistry;
import org.jallerex.richDoc.view.bullets.IBullet;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.XmlContentType;
import org.xml.sax.Attributes;

public class ListItem extends Page implements INumberedElement
{
	/**
	 * Cached bullet text; stays stale after reordering until resetNumber or setLocalNumber is
	 * called.
	 */
	private String number;
	
	public ListItem(String tagName, String clazz, String id, String userId, Locale locale)
	{
		super(tagName, clazz, id, userId, locale);
	}
	
	@Override
	public String toString()
	{
		return "List Item";
	}
	
	@Override
	public void writeHtml(final WriteHtmlContext context) throws IOException
	{
		// Assumes the item has a content parent.
		boolean todo = "todo".equals(getContentParent().getTagName());
		if (todo)
		{
			final boolean done = "done".equals(getClazz());
			final String className = done ? "done" : "todo";
			final String fileName = className + ".png";			
			// The first cell is 1 pixel wide so it shrinks to the 12x15 image, and the second cell
			// takes the rest.
			context.getWriter().writeStartElement("table", "width", "100%");
			context.getWriter().writeStartElement("tr", "valign", "top");
			context.getWriter().writeStartElement("td", "width", "1");
			context.getWriter().writeElement("img", new String[] {"src", "width", "height"},
					new String[] {fileName, "12", "15"});
			context.getWriter().writeEndElement("td");
			context.getWriter().writeStartElement("td");
			// The image is copied later as a pending job; the IOException is wrapped because
			// Runnable.run cannot throw checked exceptions.
			context.getPendingJobs().add(new Runnable()
			{
				public void run()
				{
					try
					{
						writeIcon(context, fileName);
					}
					catch (IOException e)
					{
						throw new RuntimeException(e);
					}
				}
			});
		}
		else
			context.getWriter().writeStartElement(tagName, XmlContentType.MIXED);

		super.writeHtml(context);

		if (todo)
		{
			context.getWriter().writeEndElement("td");
			context.getWriter().writeEndElement("tr");
			context.getWriter().writeEndElement("table");
		}
		else
			context.getWriter().writeEndElement(tagName);
	}

	private void writeIcon(WriteHtmlContext context, String fileName) throws IOException
	{
		String sourceImageName = fileName;
		if (context.isPrint())
			sourceImageName = PathUtils.getShortName(sourceImageName, false) + "Print.png";
		if (context.getFactory().fileCreated(fileName))
			return;
		OutputStream stream = context.getFactory().createFile(fileName);
		try
		{
			InputStream inputStream = ResourceManager.getInputStream(sourceImageName, getClass());
			try
			{
				IOUtils.copyStream(stream, inputStream);
			}
			finally
			{
				inputStream.close();
			}
		}
		finally
		{
			context.getFactory().closeStream(stream);
		}
	}
	
	public boolean isSection()
	{
		return false;
	}

	public static ListItem createNewItem()
	{
		return createNewItem(true);
	}
	
	public static ListItem createNewItem(boolean createEmptyPara)
	{
		// An empty string yields one empty paragraph, and null yields an item with no children.
		return createNewItem("li", createEmptyPara ? "" : null);
	}
	
	public static ListItem createNewItem(String tagName, String text)
	{
		ListItem page = new ListItem(tagName, null, null, null, null);
		if (text != null)
			page.addChild(Paragraph.createNormalParagraph(text));
		return page;
	}

	public static class XmlHandler extends ContentElement.XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context,
				IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement)parent);
		}
		
		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale)
		{
			return new ListItem(tagName, clazz, id, userId, locale);
		}
	}

	/**
	 * Built once with the default text-field font, and shared by every item icon.
	 */
	private static Font dialogFont = new JTextField().getFont();

	@Override
	public Icon getIcon()
	{
		return new Icon()
		{
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				IBullet bullet = getBullet();
				
				g.setColor(Color.BLACK);
				boolean oldA = MySwingUtils.setAntialiasing(g, true);
				DrawContext context = new DrawContext((Graphics2D)g);
				int index = getIndex();
				Size size = bullet.getSize(dialogFont, context, index);
				// Centers the bullet horizontally in the 16-pixel icon and places it at y + 13.
				bullet.draw(new Point(x + (16.0 - size.getWidth()) / 2, y + 13), dialogFont, context, null, index);
				MySwingUtils.setAntialiasing(g, oldA);
			}
			
			public int getIconWidth()
			{
				return 16;
			}
			
			public int getIconHeight()
			{
				return 16;
			}
		};
	}
	
	@Override
	public int getIndentLevel()
	{
		return getContentParent().getIndentLevel() + 1;
	}
	
	@Override
	public String getHyperlinkText(boolean includeName, String morph, Locale locale)
	{
		return getCompoundNumber();
	}
	
	@Override
	public String getExistingDecoratedNumber()
	{
		return getCompoundNumber();
	}
	
	public IBullet getBullet()
	{
		// Ordered levels cycle 1, a, i, A and then repeat at level 4; other lists alternate dot
		// and emptyDot. Without an enclosing list, the level is 0 and the bullet is a dot.
		String numbers = "1aiA";
		String[] bullets = new String[] { "dot", "emptyDot" };
		IList<?> list = getList();
		String tagName = list != null ? list.getTagName() : null;
		int level = list != null ? list.getLevel() : 0;
		if ("todo".equals(tagName))
			return BulletRegistry.getBullet("done".equals(getClazz()) ? "done" : "todo"); 
		if ("ol".equals(tagName))
			return BulletRegistry.getBullet("" + numbers.charAt(level % numbers.length()));
		return BulletRegistry.getBullet(bullets[level % bullets.length]);
	}

	private IList<?> getList()
	{
		return (IList<?>)getAncestorOfType(IList.class);
	}
	
	private String getCompoundNumber()
	{
		String num = "";
		// The grandparent is a ListItem only for nested lists; its trailing "." is removed before
		// the local number is appended, so "2." and "b." would give "2b.".
		if (getContentParent().getContentParent() instanceof ListItem)
			num = StringUtils.removeTail(((ListItem)getContentParent().getContentParent()).getCompoundNumber(), ".");
		num += getLocalNumber();
		return num; 
	}
	
	public String getLocalNumber()
	{
		if (number == null)
			number = getBullet().getBulletText(getIndex());
		return number;
	}
	
	public String getLocalNumber(StructuredCounter counter)
	{
		// The counter is ignored; numbering depends only on the list position.
		return getLocalNumber();
	}
	
	public void resetNumber()
	{
		this.number = null;
	}

	public void setLocalNumber(String number)
	{
		this.number = number;
	}
	
	public boolean hasNumber()
	{
		return "ol".equals(getContentParent().getTagName());
	}

	public int getIndex()
	{
		ICompoundContentElement contentParent = getContentParent();
		// Returns -1 when the parent is not a List, so the bullet text is asked for index -1.
		if (!(contentParent instanceof List))
			return -1;
		List list = (List) contentParent;
		// Adds the list's zero-based offset, so a list continuing after 4 items gives its first
		// item index 4.
		return list.getStartsFrom() + list.indexOf(this);
	}

	@Override
	public ListItemView createView(ICompoundViewElement parent, IStyles styles)
	{
		return new ListItemView(this, parent, styles);
	}
	
	@Override
	public ElementProxyType getType()
	{
		return ElementProxyType.listItem;
	}

}
