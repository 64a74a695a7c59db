/*
 * Models a math array as a table of ArrayCell elements. During parsing, XmlHandler creates the
 * array, gives each "tr" child a RowHandler that builds a TableRow, and passes each "td" in that
 * row to ArrayCell.XmlHandler. When the array element ends, layoutCells runs on the cells
 * collected so far. For building arrays in code, the createNew factories give either one empty
 * cell at (0, 0) or a full grid of a given width and height.
 */
package org.jallerex.richDoc.math.model;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.ArrayView;
import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ITable;
import org.jallerex.richDoc.model.TableBase;
import org.jallerex.richDoc.model.TableRow;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class Array extends TableBase<ArrayCell> implements ITable<ArrayCell>, IMathBox, ICompoundMathBox<ArrayCell> {

	public Array() {
		super("array");
	}

	public Array(String clazz) {
		super("array", clazz);
	}

	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
			super(context, tagName, attributes, (ICompoundContentElement)parent);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
			return new Array(clazz);
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			// Only "tr" is handled here; every other child tag goes to the base handler.
			if (tagName.equals("tr"))
				return new RowHandler(context, tagName, attributes, (Array)element);
			return super.startChildElement(tagName, attributes);
		}
		
		@Override
		protected boolean acceptsObject(String tagName) {
			return false;
		}

		private static class RowHandler extends ContentElement.XmlHandlerBase {

			private TableRow<ArrayCell> row;
			
			public RowHandler(DocumentBuildContext context, String tagName, Attributes attributes, Array parent) {
				super(context, tagName, attributes);
				// The row takes its class from the "class" attribute and is attached to the array
				// being built.
				row = new TableRow<ArrayCell>(attributes.getValue("class"), parent);
			}

			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				// A row accepts only "td" children; any other tag throws IllegalArgumentException
				// from this handler.
				if ("td".equals(tagName))
					return new ArrayCell.XmlHandler(context, row, tagName, attributes);
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Runs after every row and cell of this array has been read, so layoutCells works on the
		 * complete set.
		 */
		@Override
		public void endElement(String localName) {
			((Array)element).layoutCells();
		}
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new ArrayView(this, parent, styles);
	}

	@Override
	public boolean hasHtmlRepresentation() {
		return false;
	}

	public static Array createNew() {
		return createNew(true);
	}
	
	/**
	 * Cells are added row by row with i over the width and j over the height: a size of width 3,
	 * height 2 calls addNewCell for (0,0), (1,0), (2,0), then (0,1), (1,1), (2,1). A zero width or
	 * height gives an array with no cells.
	 */
	public static Array createNew(Dimension size) {
		// Starts without the default cell, so the loop alone decides which cells exist.
		Array array = createNew(false);
		for (int j = 0; j < size.height; j++)
			for (int i = 0; i < size.width; i++)
				array.addNewCell(i, j);
		return array;
	}

	public static Array createNew(boolean addEmptyCell) {
		Array array = new Array();
		if (addEmptyCell)
			array.addNewCell(0, 0);
		return array;
	}

	@Override
	protected ArrayCell createEmptyCell() {
		return ArrayCell.createNew();
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("array.png", InlineMathView.class);
	}
	
	/**
	 * True as soon as any child can hold the caret; an array with no children returns false.
	 */
	@Override
	public boolean canContainCaret() {
		for (IContentElement child : children) {
			if (child.canContainCaret())
				return true;
		}
		return false;
	}

	@Override
	public boolean hasTextRepresentation() {
		return false;
	}
}
