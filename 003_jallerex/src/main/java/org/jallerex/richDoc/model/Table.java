/*
 * A table element whose children are cells placed on a grid. It can also hold column objects keyed
 * by column range. XmlHandler reads column definitions from tc elements and rows from tr elements
 * holding td cells. When the table element ends, the handler lays out the cells and binds each one
 * to its column. Output is XML with the column definitions before the body, HTML row by row, or a
 * padded plain-text grid for copying. New cells come from createEmptyCell, and registerTableColumn
 * attaches columns to cells already present.
 */
package org.jallerex.richDoc.model;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.TableView;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class Table
extends TableBase<Cell>
implements ITable<Cell>
{
	public Table()
	{
		super("table");
	}

	public Table(String tagName, String clazz, String id)
	{
		super(tagName, clazz, id);
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// An empty table writes nothing, not even an empty table tag.
		if (getChildCount() == 0)
		{
			return;
		}
		context.getWriter().writeStartElement("table", "class", getClazz());
		context.getWriter().writeAttributeString("style", getHtmlStyles());
		HorizontalAlignment ha = getCustomStyleValue("horizontalAlignment", HorizontalAlignment.left);
		// The align attribute is written only when alignment differs from the left default.
		if (ha != HorizontalAlignment.left)
		{
			context.getWriter().writeAttributeString("align", ha.toString());
		}
		Cell cell;
		Iterator<Cell> it;
		TableRow<Cell> row, oldRow = null;
		writeColumnStructure(context);
		// Cells are walked in children order, and a row is opened whenever a cell's row differs
		// from the previous one. If a row's cells are not consecutive in children, that row is
		// opened a second time.
		for (it = children.iterator(); it.hasNext();)
		{
			cell = it.next();
			row = (TableRow<Cell>) cell.getStyleParent();
			if (row != oldRow)
			{
				if (oldRow != null)
				{
					oldRow.closeHtml(context.getWriter());
				}
				row.openHtml(context);
				oldRow = row;
			}
			cell.writeHtml(context);
		}
		// Closes the last row, which the loop never closes itself.
		if (oldRow != null)
		{
			oldRow.closeHtml(context.getWriter());
		}
		context.getWriter().writeEndElement("table");
	}

	// HTML output has no column structure.
	private void writeColumnStructure(WriteHtmlContext context)
	{
	}

	@Override
	public Table setCustomStyleValue(StyleValue value)
	{
		return (Table) super.setCustomStyleValue(value);
	}

	private String getHtmlStyles()
	{
		ArrayList<String> list = new ArrayList<String>();
		// Only backColor is carried into the inline HTML style.
		Color bgcolor = getCustomStyleValue("backColor");
		if (bgcolor != null)
		{
			list.add("background-color: " + ColorManager.getNameOfColorCss(bgcolor));
		}
		return StringUtils.join(list, "; ");
	}

	public static Table createNew()
	{
		return createNew(true);
	}

	/**
	 * Starts from a table with no cells and fills it row by row; a 3×2 size gives six cells from
	 * (0,0) to (2,1).
	 */
	public static Table createNew(Dimension size)
	{
		Table table = createNew(false);
		for (int j = 0; j < size.height; j++)
		{
			for (int i = 0; i < size.width; i++)
			{
				table.addNewCell(i, j);
			}
		}
		return table;
	}

	public static Table createNew(boolean addEmptyCell)
	{
		Table table = new Table();
		if (addEmptyCell)
		{
			table.addNewCell(0, 0);
		}
		return table;
	}

	public static class XmlHandler extends XmlHandlerBase
	{
		/**
		 * Next free column index for tc elements in document order; tc spans of 2 then 1 get
		 * ranges starting at 0 and at 2.
		 */
		private int nextColumnSpan;

		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement) parent);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new Table(tagName, clazz, id);
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if ("tr".equals(tagName))
			{
				return new RowHandler(context, tagName, attributes, (Table) element);
			}
			else if ("tc".equals(tagName))
			{
				return new ColumnHandler(tagName, attributes, (Table) element);
			}
			return super.startChildElement(tagName, attributes);
		}

		@Override
		protected boolean acceptsObject(String tagName)
		{
			return false;
		}

		@Override
		public void endElement(String tagName)
		{
			((Table) element).layoutCells();
			// Runs after layoutCells on the finished table, so it reads each cell's upper-left
			// corner as it stands after layout.
			redirectColumns();
		}

		/**
		 * Each cell takes the column whose range holds its left x; where ranges overlap, the last
		 * match in key order wins, and a cell in no range keeps its column.
		 */
		private void redirectColumns()
		{
			Table table = (Table) element;
			for (Cell cell : table.children)
			{
				for (IntRange range : table.columns.keySet())
				{
					if (range.contains(cell.getUpperLeftCorner().getX()))
					{
						cell.setColumn(table.columns.get(range));
					}
				}
			}
		}

		private class ColumnHandler
		extends ElementHandlerAdapter
		{
			private TableColumn column;

			public ColumnHandler(String tagName, Attributes attributes, IStyleElement parent)
			{
				Table table = StyleElement.getStyleAncestorOfType(parent, Table.class);
				column = new TableColumn(tagName, attributes.getValue("class"), attributes.getValue("id"), attributes
						.getValue("userId"), parent);
				String span = attributes.getValue("span");
				if (span != null)
				{
					// A span that is not a number throws NumberFormatException; without the
					// attribute the column keeps its initial span.
					column.setSpan(Integer.parseInt(span));
				}
				table.columns.put(new IntRange(nextColumnSpan, nextColumnSpan + column.getSpan()), column);
				nextColumnSpan += column.getSpan();
			}

			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes)
			{
				if ("style".equals(tagName))
				{
					// A style child replaces the column's custom style with a new MutableStyle
					// that the returned handler fills.
					return (column.customStyle = new MutableStyle()).new XmlHandler(context);
				}
				else
				{
					// Any tc child other than style is rejected.
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	 * Creates one TableRow per tr element; each td becomes a cell through Cell.XmlHandler with
	 * this row as its parent, and a style child styles the row, as getStyleElement returns it.
	 */
	private static class RowHandler
	extends XmlHandlerBase
	{
		private TableRow<Cell> row;

		public RowHandler(DocumentBuildContext context, String tagName, Attributes attributes, Table table)
		{
			super(context, tagName, attributes);
			row = new TableRow<Cell>(attributes.getValue("class"), table);
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if ("style".equals(tagName))
			{
				return styleHandler();
			}
			else if ("td".equals(tagName))
			{
				return new Cell.XmlHandler(context, row, tagName, attributes);
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}

		@Override
		protected StyleElement getStyleElement()
		{
			return row;
		}
	}

	@Override
	protected Cell createEmptyCell()
	{
		// New cells start with a VerticalPadding child rather than no content.
		Cell newCell = new Cell();
		newCell.addChild(new VerticalPadding());
		return newCell;
	}

	@Override
	public Icon getIcon()
	{
		return ResourceManager.getIcon("table.png", Table.class);
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new TableView(this, parent, styles);
	}

	public Cell getLastCell()
	{
		// Null when there are no cells; otherwise the last cell in children order.
		return !children.isEmpty() ? children.get(children.size() - 1) : null;
	}

	public TableColumn registerTableColumn(int column)
	{
		return registerTableColumn(new IntRange(column, column + 1));
	}

	/**
	 * Only cells present now whose left x lies in the range are bound, so cells added later are
	 * not. The span is set to the range width; registerTableColumn(2) uses the range 2 to 3 with
	 * width 1.
	 */
	public TableColumn registerTableColumn(IntRange range)
	{
		TableColumn column = new TableColumn(this);
		for (Cell c : children)
		{
			if (range.contains(c.getUpperLeftCorner().getX()))
			{
				c.setColumn(column);
			}
		}
		column.setSpan(range.getWidth());
		columns.put(range, column);
		return column;
	}

	@Override
	protected void writeXmlBody(WriteXmlContext context)
	{
		// Column definitions come before the cell body, as the tc elements the reader turns into
		// column ranges.
		writeColumnStructure(context);
		super.writeXmlBody(context);
	}

	private void writeColumnStructure(WriteXmlContext context)
	{
		TableColumn column;
		for (IntRange range : columns.keySet())
		{
			column = columns.get(range);
			column.openXml(context);
			column.closeXml(context);
		}
	}

	public Cell[] getRowCells(int row)
	{
		// The LinkedHashSet keeps each cell once, even when getCellAt returns the same cell for
		// several columns, in left-to-right order of first appearance.
		Set<Cell> cells = new LinkedHashSet<Cell>();
		for (int i = 0; i < getCols(); i++)
		{
			cells.add(getCellAt(i, row));
		}
		return cells.toArray(new Cell[cells.size()]);
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		// Texts are keyed by each cell's upper-left corner. A column's width is the longest
		// trimmed text of the cells that start in it, so a spanning cell's text counts only for
		// its first column.
		Hashtable<IntPoint, String> cellTexts = new Hashtable<IntPoint, String>();
		StringBuilder b;
		int[] widths = new int[getCols()];
		IntPoint p;
		String text;
		for (Cell c : children)
		{
			b = new StringBuilder();
			p = c.getUpperLeftCorner();
			c.copySelectionAsText(b, width);
			text = StringUtils.trim(b.toString());
			cellTexts.put(p, text);
			widths[p.getX()] = Math.max(widths[p.getX()], text.length());
		}
		// The border class draws +---+ lines and | separators; any other class separates with
		// spaces.
		boolean border = "border".equals(getClazz());
		for (int j = 0; j < getRows(); j++)
		{
			if (border)
			{
				addBorder(buffer, widths);
			}
			buffer.append(border ? '|' : ' ');
			for (int i = 0; i < getCols(); i++)
			{
				Cell c = getCellAt(i, j);
				text = cellTexts.get(new IntPoint(i, j));
				// Only the grid position where a cell starts has text; positions covered by a
				// spanning cell are skipped entirely.
				if (text != null)
				{
					if (c.getHorizontalAlignment() == HorizontalAlignment.center)
					{
						text = StringUtils.centerText(text, ' ', widths[i]);
					}
					else if (c.getHorizontalAlignment() == HorizontalAlignment.right)
					{
						text = StringUtils.padLeft(text, widths[i]);
					}
					else
					{
						text = StringUtils.padRight(text, widths[i]);
					}
					// Each text is padded to its column width and set off by one space on each
					// side; "ab" left-aligned in a width-3 column with border gives " ab  |".
					buffer.append(" " + text + " ");
					buffer.append(border ? '|' : ' ');
				}
			}
			buffer.append("\r\n");
		}
		if (border)
		{
			addBorder(buffer, widths);
		}
		// An extra line break ends the table's text after the last row or border.
		buffer.append("\r\n");
	}

	private void addBorder(StringBuilder buffer, int[] widths)
	{
		for (int w : widths)
		{
			// Each column gets w+2 dashes to cover the spaces around the cell text; widths {2,3}
			// give "+----+-----+".
			buffer.append("+").append(StringUtils.createString('-', w + 2));
		}
		buffer.append("+\r\n");
	}

	@Override
	public boolean relevantProperty(String propertyName)
	{
		return StyleTemplate.getInstance().hasProperty(propertyName, "table");
	}
}
