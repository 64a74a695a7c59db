/*
 * Handles dragging a border onto a table. The anchor and cursor are grid points given as column
 * index and row index. The area between them becomes one horizontal or vertical border line, or a
 * four-sided box. During the drag, processMouseDrag repaints the preview areas and drawCursor
 * paints the preview. finishMouseDrag parses the table's current border style, merges in the new
 * border and writes the result back as a custom style value.
 */
package org.jallerex.richDoc.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.ITable;
import org.jallerex.richDoc.model.TableBorder;
import org.jallerex.richDoc.model.TableBorders;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IntRange;

public class TableBorderProcessor
{
	private IntPoint anchor;
	
	private ITableView<?> tableView;
	
	/**
	 * Null until the first drag event. A cursor equal to the anchor means nothing is drawn or
	 * added.
	 */
	private IntPoint cursor;
	
	public TableBorderProcessor(IntPoint anchor, ITableView tableView)
	{
		this.anchor = anchor;
		this.tableView = tableView;
	}

	public void processMouseDrag(IntPoint cursor, DrawContext context)
	{
		// Only a changed cursor triggers repainting: the old preview area is repainted before the
		// field changes and the new one after.
		if(!DefaultComparator.equal(cursor, this.cursor))
		{
			repaintBorder(context);
			
			this.cursor = cursor;
			
			repaintBorder(context);
		}
	}

	private void repaintBorder(DrawContext context)
	{
		if(cursor != null)
		{
			Rectangle rect = getCursorRect();
			
			if(rect != null)
			{
				// The cursor rectangle is relative to the table's cells, so it is shifted by the
				// table's absolute top-left corner and its left and top margins.
				rect = rect
					.move(ViewElement.getAbsoluteBounds(tableView).getTopLeft())
					.move(new Point(
							ViewElement.getStyleValue(tableView, "marginLeft", context, Integer.valueOf(0)).intValue(), 
							ViewElement.getStyleValue(tableView, "marginTop", context, Integer.valueOf(0)).intValue()));


				for(IConnectorShape con: rect.toCannonicalView().getSegments())
				{
					// Each edge is repainted with 12 units of slack around it, enough to cover the
					// 8-wide round-capped stroke from drawCursor.
					context.getRichView().repaint(new Rectangle((Line)con).inflate(12D, 12D).toAwtCeil());
				}
			}
		}
	}

	public void finishMouseDrag(IntPoint borderCoordinates, DrawContext context, Style style)
	{
		repaintBorder(context);
		
		Rectangle rect = getCursorRect();
		
		if(rect == null)
		{
			return;
		}
		
		ITable<?> table = tableView.getModel();
		
		String spec = (String)tableView.getStyleValue("border", context);
		
		// The table's column and row counts give the grid size used to parse the existing border
		// specification.
		TableBorders borders = TableBorders.fromString(spec, context.getRichView().getStyles(RichView.StyleCategory.DISPLAY), new Dimension(table.getCols(), table.getRows()));
				
		addBorder(borders, rect, style);
		
		table.setCustomStyleValue(new StyleValue("border", borders.toString(), false));
		
		System.out.println(borders);
	}

	private void addBorder(TableBorders borders, Rectangle rect, Style style)
	{
		// p1 and p2 normalise the drag to its minimum and maximum corners. E.g. anchor (3,1) and
		// cursor (1,4) give p1 (1,1) and p2 (3,4). Vertical borders then go at x 1 and 3 over rows
		// 1 to 4, and horizontal borders at y 1 and 4 over columns 1 to 3.
		IntPoint p1 = new IntPoint(
				Math.min(cursor.getX(), anchor.getX()), 
				Math.min(cursor.getY(), anchor.getY()));
		
		IntPoint p2 = new IntPoint(
				Math.max(cursor.getX(), anchor.getX()), 
				Math.max(cursor.getY(), anchor.getY()));
		
		if(p1.getY() == p2.getY())
		{
			borders.combineBorder(fixBorder(new TableBorder(TableBorder.Orientation.horizontal, p1.getY(), new IntRange(p1.getX(), p2.getX()), style)));
		}
		else if(p1.getX() == p2.getX())
		{
			borders.combineBorder(fixBorder(new TableBorder(TableBorder.Orientation.vertical, p1.getX(), new IntRange(p1.getY(), p2.getY()), style)));
		}
		else
		{
			borders.combineBorder(new TableBorder(TableBorder.Orientation.vertical, p1.getX(), new IntRange(p1.getY(), p2.getY()), style));
			borders.combineBorder(new TableBorder(TableBorder.Orientation.vertical, p2.getX(), new IntRange(p1.getY(), p2.getY()), style));
			borders.combineBorder(new TableBorder(TableBorder.Orientation.horizontal, p1.getY(), new IntRange(p1.getX(), p2.getX()), style));
			borders.combineBorder(new TableBorder(TableBorder.Orientation.horizontal, p2.getY(), new IntRange(p1.getX(), p2.getX()), style));
		}
	}
	
	/**
	 * Horizontal borders run along columns and vertical borders along rows, so each is checked
	 * against that count.
	 */
	private TableBorder fixBorder(TableBorder border)
	{
		if(border.getOrientation() == TableBorder.Orientation.horizontal)
		{
			return fixBorder(border, tableView.getModel().getCols());
		}
		else
		{
			return fixBorder(border, tableView.getModel().getRows());
		}
	}

	// a range touching the table edge is extended to be open-ended on that side
	private TableBorder fixBorder(TableBorder border, int max)
	{
		// E.g. with 4 columns, a horizontal range from 0 to 4 becomes MIN_VALUE to MAX_VALUE, and
		// a range from 1 to 4 becomes 1 to MAX_VALUE.
		IntRange range = border.getRange();
		
		return new TableBorder(border.getOrientation(), border.getIndex(), 
				new IntRange(range.getFrom() == 0 ? Integer.MIN_VALUE : range.getFrom(),
							 range.getTo() == max ? Integer.MAX_VALUE : range.getTo()), 
						border.getStyle());
	}

	public void drawCursor(DrawContext context, Rectangle rectangle)
	{
		if(cursor != null && !cursor.equals(anchor))
		{
			Stroke oldStroke = context.getGraphics().getStroke();
			
			context.getGraphics().setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			
			context.getGraphics().setColor(new Color(0, 64, 192, 128));
			
			context.getGraphics().draw(getCursorRect().move(rectangle.getTopLeft()).toAwt());
			
			context.getGraphics().setStroke(oldStroke);
		}
	}
	
	private Rectangle getCursorRect()
	{
		if(cursor == null || cursor.equals(anchor))
		{
			return null;
		}
		
		// Prefix sums of row heights and column widths turn grid indices into offsets from the
		// table's top-left corner.
		double[] prefixHeights = ArrayUtils.prefixSum(tableView.getHeights());
		double[] prefixWidths = ArrayUtils.prefixSum(tableView.getWidths());
		
		return new Rectangle(
				new Point(prefixWidths[anchor.getX()], prefixHeights[anchor.getY()]),
				new Point(prefixWidths[cursor.getX()], prefixHeights[cursor.getY()])
				);
	}

	public IntPoint getAnchor()
	{
		return anchor;
	}
}
