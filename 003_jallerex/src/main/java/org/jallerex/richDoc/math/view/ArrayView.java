/*
 * Lays out an Array's cells as a grid and passes table editing on to the shared TableView helpers.
 * measure first sizes every cell to get the column widths. It then places each row's cells on a
 * common baseline, finding each view from its model cell through cellViews. Row and column gaps
 * scale with the font size, and the resulting size is cached in size.
 */
package org.jallerex.richDoc.math.view;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JToolBar;

import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.math.model.Array;
import org.jallerex.richDoc.math.model.ArrayCell;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Styles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.BorderPainter;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICellView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.ITableView;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.TableView;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;

/**
 * Lays out an Array
 *
 */
public class ArrayView 
	extends CompoundMathBoxView<ArrayCellView>
	implements ITableView<ArrayCellView> {

	/**
	 * Sets the vertical gap between rows as a fraction of the font size.
	 */
	private static final double Y_CELL_GAP = 0.1;

	/**
	 * After measure, these hold the column widths and row heights, each including one full cell
	 * gap.
	 */
	private double[] widths;
	private double[] heights;
	private Styles styles;

	public ArrayView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}
	
	
	
	public void locateStyle(Styles styles) {
		super.locateStyle(styles);
		this.styles = styles;
	}
	@Override
	public IStyles getStyles() {
		return styles;
	}
	@Override
	public double[] getWidths() {
		return widths;
	}
	@Override
	public double[] getHeights() {
		return heights;
	}
	

	@Override
	public Size measure(IMeasureContext context) {
		Array array = getModel();
		// A cached size is returned as is, keeping the widths, heights and cell positions from the
		// earlier measure.
		if (size != null) return size;
		float fontSize = getFontSize(context);
		double xCellGap = fontSize * getSafeFloatStyleValue( 
				"xgap", context, 0.8F);
		double yCellGap = fontSize * Y_CELL_GAP;
		// Rows start half a gap down. Since a gap is also added to each height, this leaves half a
		// gap above the first row and half a gap below the last.
		double y = yCellGap/2.0;
		
		// This must run first: it measures every cell, and measureRow reads those sizes and the
		// raw column widths.
		measureWidths(context);
		heights = new double[array.getRows()];
		
		for (int i = 0; i < array.getRows(); i++) {
			double height = measureRow(context, i, y, widths, xCellGap);
			heights[i] = height;
			y += height;
			y += yCellGap;
		}
		// Gaps are added only after all rows are placed, because measureRow needs the widths
		// without gaps. With font size 10 and xgap 0.8 the gap is 8, so columns of 20 and 30
		// become 28 and 38, a total of 66, which matches cell x positions of 4 and 32.
		injectGaps(widths, xCellGap);
		injectGaps(heights, yCellGap);
		
		size = new Size(ArrayUtils.sum(widths), ArrayUtils.sum(heights));
		return size;
	}
	
	private void injectGaps(double[] sizes, double gap) {
		for (int i = 0; i < sizes.length; i++)
			sizes[i] += gap;
	}
	
	@Override
	public void draw(Point location, DrawContext context) {
		Rectangle bounds = prepareDraw(location, context, false);
		if (bounds == null) return;
		
		// Cell locations are relative to the array's top-left corner, so each cell is drawn from
		// there. Borders are painted afterwards, on top of the cells.
		for (ArrayCellView element : children)
			element.draw(bounds.getTopLeft(), context);
		
		new BorderPainter(context, bounds, this).paintBorders();
	}
	
	private void measureWidths(IMeasureContext context) {
		Array array = getModel();
		widths = ArrayUtils.createConstSeries(0.0,array.getCols());
		for (ArrayCellView view : children) {
			Size viewSize = view.measure(context);
			// A cell that spans columns counts toward the width of its upper-left column only.
			int column = view.getModel().getUpperLeftCorner().getX();
			if (column < widths.length) 
				widths[column] = Math.max(widths[column], viewSize.getWidth());
			else System.err.println("extra cell!!");
		}
	}
	
	private Hashtable<Integer, Double> rowAscents = new Hashtable<Integer, Double>();
    /**
     * Maps each model cell to its view, so that measureRow can reach the measured view from the
     * model's grid lookup.
     */
    private Hashtable<ArrayCell, ArrayCellView> cellViews 
    					= new Hashtable<ArrayCell, ArrayCellView>();
    
    
	@Override
	public void addChild(int index, ArrayCellView element) {
		super.addChild(index, element);
		cellViews.put(element.getModel(), element);
	}
    private double measureRow(IMeasureContext context, int row, double y, 
			double[] widths, double xCellGap) {
		double ascent = 0;
		double descent = 0;
		// getCellAt returns a column-spanning cell once for each column it covers. The set keeps
		// it only once, in column order.
		LinkedHashSet<ArrayCell> rowCells = new LinkedHashSet<ArrayCell>();
		for (int i = 0; i < getModel().getCols(); i++) {
			ArrayCell c = getModel().getCellAt(i, row);
			if (rowCells.contains(c)) continue;
			rowCells.add(c);
			
			ArrayCellView view = cellViews.get(c);
			ascent = Math.max(ascent, view.getAscent());
			// Ascent and descent are maxed separately, so all cells in the row share one baseline,
			// set at ascent below y.
			descent = Math.max(descent, view.getSize().getHeight()-view.getAscent());
		}
		
		double x = xCellGap/2.0;
		for (ArrayCell c : rowCells) {
			int column = c.getUpperLeftCorner().getX();
			ArrayCellView view = cellViews.get(c);
			HorizontalAlignment alignment = view.getStyleValue( 
					"horizontalAlignment", context, HorizontalAlignment.center);
			// getLeftPad scales the column's unused width to place the cell within it. The
			// alignment defaults to center.
			double offset = alignment.getLeftPad() * (widths[column]-view.getSize().getWidth());
			// The top is shifted by the difference between the row ascent and the cell ascent,
			// which puts each cell's baseline on the row's baseline.
			view.setLocation(new Point(x + offset, y + ascent - view.getAscent()));
			x += widths[column] + xCellGap;
		}
		rowAscents.put(row, ascent);
		return ascent + descent;
	}
	
	
	
    
	@Override
	public boolean shouldPaintInvisibleBorders(DrawContext context) {
		return MathBoxView.getMath(this).isEditing();
	}
	

	@Override
	public Array getModel() {
		return (Array) super.getModel();
	}
	@Override
	public boolean hasToolbar() {
		return true;
	}
	@Override
	public JToolBar[] getToolbars(final ActionContext context, JToolBar[] oldToolbars) {
		// Reads oldToolbars[0], so the array passed in needs at least one slot.
		return new JToolBar[]{new TableView.ToolbarController(context, oldToolbars[0], "array"){
			@Override
			protected JToolBar createToolbar(String name) {
				return new ViewElement.ToolBar(name) {};
			}
			@Override
			protected TableView.Actions getActions() {
				// Actions are created once per controller and then reused, acting on whichever
				// ArrayCellView is active.
				if (actions == null) actions = new TableView.Actions(this.context) {
					@Override
					protected ICellView<?> getCellView() {
						return getActiveView(ArrayCellView.class);
					}};
				return actions;
			}
		}.getToolbar()};
	}
	
	@Override
	public List<ArrayCellView> getChildren() {
		return super.getChildren();
	}
	
	/**
	 * Returns the first cell, in child order, whose upper-left corner lies in the column, or null
	 * if there is none. Cells spanning into the column from the left do not match.
	 */
	@Override
	public ArrayCellView getCellInColumn(int column) {
		for (ArrayCellView cell : getChildren()) {
			if (cell.getModel().getUpperLeftCorner().getX() == column)
				return cell;
		}
		return null;
	}
	
	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke,
			ActionContext context) {
		TableView.KeyboardController controller = 
				new TableView.KeyboardController(caret, stroke, context, this);
		Selection newSelection = controller.process();
		// Table navigation handles the stroke first. Only when it returns no selection does the
		// default handling run.
		return newSelection != null ? newSelection : super.processKeyStroke(caret, stroke, context);
	}
	@Override
	public ArrayCellView getCellInRow(int row) {
		for (ArrayCellView cell : getChildren()) {
			if (cell.getModel().getUpperLeftCorner().getY() == row)
				return cell;
		}
		return null;
	}
	
	@Override
	public void calculateTableSelection(WordViewBase start, WordViewBase end) {
		new TableView.Delegate(this).calculateTableSelection(start, end);
	}
	

	@Override
	public void deleteSelection(Caret caret, Caret anchor,
			IMeasureContext context) {
		// After the delete, each cell passed to updatePadding merges its empty boxes through
		// consolidateEmptyBoxes(0).
		new TableView.Delegate(this){
			@Override
			protected void updatePadding(ICellView v) {
				((ArrayCellView)v).getModel().consolidateEmptyBoxes(0);
			}
		}.deleteSelection(caret, anchor, context);
	}
	

}
