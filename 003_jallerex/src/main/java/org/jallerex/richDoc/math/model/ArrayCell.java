/*
 * Represents one cell of a math array: a row of math boxes that also records its grid position
 * (the upper-left corner) and how many columns and rows it covers. Spans default to 1 and are
 * written to XML only when they differ. The nested XmlHandler reads them back together with the
 * alignment attributes, so a saved cell reloads with the same spans. The corner is set from
 * outside through setUpperLeftCorner, and the range getters and toString need it set first.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.ArrayCellView;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICell;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.TableColumn;
import org.jallerex.richDoc.model.TableRow;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.xml.sax.Attributes;

public class ArrayCell extends RowBase implements ICell<IMathBox> {
	
	/**
	 * Null until setUpperLeftCorner is called; getColumnRange, getRowRange and toString all
	 * dereference it.
	 */
	private IntPoint upperLeftCorner;
	private int rowSpan = 1;
	private int colSpan = 1;

	public ArrayCell() {
		super("td");
	}
	
	public ArrayCell(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	public static ArrayCell createNew() {
		// A new cell starts with a fresh MathWord as its only child.
		return ArrayCell.createNew(MathWord.createNew());
	}
	
	public static ArrayCell createNew(IMathBox child) {
		ArrayCell cell = new ArrayCell();
		// Passing null gives a cell with no children.
		if (child != null)
			cell.addChild(child);
		return cell;
	}
	
	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// A span of 1 is the default, so leaving it out still parses back as 1.
		if (colSpan != 1)
			context.getWriter().writeAttributeString("colspan", String.valueOf(colSpan));
		if (rowSpan != 1)
			context.getWriter().writeAttributeString("rowspan", String.valueOf(rowSpan));
	}
	
	@Override
	public void writeXml(WriteXmlContext context) {
		// Always writes the tag "td", whatever tagName the cell was constructed with.
		context.getWriter().writeStartElement("td");
		writeStartElementAttributes(context);
		writeChildren(context);
		writeCustomStyle(context);
		context.getWriter().writeEndElement("td");
	}

	@Override
	public IntRange getColumnRange() {
		// Runs from the corner's x across colSpan columns: corner x 2 with colSpan 3 gives
		// IntRange(2, 5).
		return new IntRange(upperLeftCorner.getX(), upperLeftCorner.getX() + colSpan);
	}

	@Override
	public IntRange getRowRange() {
		// Same scheme on y: corner y 1 with rowSpan 2 gives IntRange(1, 3).
		return new IntRange(upperLeftCorner.getY(), upperLeftCorner.getY() + rowSpan);
	}

	@Override
	public void setUpperLeftCorner(IntPoint corner) {
		this.upperLeftCorner = corner;
	}

	@Override
	public IntPoint getUpperLeftCorner() {
		return upperLeftCorner;
	}

	@Override
	public int getRowSpan() {
		return rowSpan;
	}

	@Override
	public int getColSpan() {
		return colSpan;
	}

	@Override
	public ArrayCell setColSpan(int value) {
		colSpan = value;
		return this;
	}

	@Override
	public ArrayCell setRowSpan(int value) {
		rowSpan = value;
		return this;
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("cell.png", Cell.class);
	}

	@Override
	public String toString() {
		// Shows the corner plus (1, 1) and then the column span before the row span, so a cell at
		// (0, 0) spanning 2 columns and 1 row prints the shifted corner followed by "2 x 1".
		return "Cell " + upperLeftCorner.plus(1, 1) + " " + getColSpan() + " x " + getRowSpan(); 
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new ArrayCellView(this, parent, styles);
	}

	@Override
	public void setColumn(TableColumn column) {
		throw new UnsupportedOperationException();	
	}
	
	public static class XmlHandler extends InlineMath.MathXmlHandlerBase<RowBase> {

		private TableRow<ArrayCell> row;

		public XmlHandler(DocumentBuildContext context, IStyleElement entry, String tagName, Attributes atts) {
			super(context, entry, tagName, atts);
			// The cast assumes the entry is the TableRow that Array's RowHandler passes in.
			row = (TableRow<ArrayCell>)entry;
			ArrayCell cell = (ArrayCell)element;
			// Makes the enclosing row the cell's style parent.
			cell.setStyleParent(row, false);
			String str;
			// Spans are assigned straight to the fields. A non-numeric value throws
			// NumberFormatException out of the constructor, unlike the alignment attributes below.
			str = atts.getValue("colspan");
			if (str != null)
				cell.colSpan = Integer.parseInt(str);
			str = atts.getValue("rowspan");
			if (str != null)
				cell.rowSpan = Integer.parseInt(str);
			try {
				// "alignment" wins over "horizontalAlignment". Values must match an enum constant
				// name exactly; anything else is swallowed by the catch and the alignment stays
				// unchanged.
				if (atts.getValue("alignment") != null)
					cell.setHorizontalAlignment(HorizontalAlignment.valueOf(atts.getValue("alignment")));
				else if (atts.getValue("horizontalAlignment") != null)
					cell.setHorizontalAlignment(HorizontalAlignment.valueOf(atts.getValue("horizontalAlignment")));
			} catch (Throwable e) {
			}
			try {
				if (atts.getValue("verticalAlignment") != null)
					cell.setVerticalAlignment(VerticalAlignment.valueOf(atts.getValue("verticalAlignment")));
			} catch (Throwable e) {
			}
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
			ArrayCell cell = new ArrayCell(tagName, clazz, id, userId);
			return cell;
		}
	}
	
	@Override
	public ArrayCell setHorizontalAlignment(HorizontalAlignment value) {
		return (ArrayCell)super.setHorizontalAlignment(value);
	}

	@Override
	public ArrayCell setVerticalAlignment(VerticalAlignment value) {
		return (ArrayCell)super.setVerticalAlignment(value);
	}
}
