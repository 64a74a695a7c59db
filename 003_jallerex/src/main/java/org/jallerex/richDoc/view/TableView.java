/*
 * Lays out a table's cell views on a column and row grid, paints them with their borders, and
 * handles table editing: column and row actions in a context menu and toolbar, keyboard movement
 * between rows, range deletion, and an interactive border-drawing mode. measure computes column
 * widths (measureColumnWidths, then expandFillerCells), remeasures cells at those widths, derives
 * row heights from the cell heights and places each cell. The resulting widths and heights arrays
 * are later reused by draw and by the border hit testing in getBorderCoordinates. Border mode is
 * switched by a static flag shared by all instances, and the chosen border class is likewise held
 * in a static field. A border stroke needs a click first, since the click creates the processor
 * that the drag and finish calls use.
 */
package org.jallerex.richDoc.view;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.SelectionProcessor;
import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.ICell;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.TableColumn;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.utils.awt.Cursors;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CursorProvider;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.ToolbarButton;

public class TableView extends CompoundViewElement<CellView> implements ITableView<CellView> {

  /**
   * Width last passed to measure(double, ...); the single-argument measure reuses it, so it only
   * makes sense after an earlier full measure.
   */
  protected double lastWidth;
  private IStyles styles;
  /**
   * Rows and columns holding the upper-left corner of at least one visible cell, rebuilt on each
   * uncached measure; draw skips cells whose top row is not in visibleRows, and
   * measureColumnWidths gives columns outside visibleColumns a starting width of zero.
   */
  private HashSet<Integer> visibleRows, visibleColumns;

  public TableView(Table contentElement, ICompoundViewElement parent, IStyles styles) {
    super(contentElement, parent, styles);
  }

  @Override
  public void locateStyle(IStyles styles) {
    super.locateStyle(styles);
    this.styles = styles;
  }

  public IStyles getStyles() {
    return styles;
  }

  /**
   * Per-column widths and per-row heights from the last measure; they also serve as the grid for
   * border hit testing in getCoordinate.
   */
  private double[] widths, heights;

  /**
   * Returns the cached size until it is cleared elsewhere. Steps in order: reset filler padding,
   * subtract horizontal margins, fix column widths, remeasure cells at those widths (twice if
   * fillers were expanded), compute row heights from cell heights, then place each cell at its
   * grid offset plus margins. The returned size is the grid total plus all four margins.
   */
  @Override
  public Size measure(double width, IMeasureContext context) {
    if (size != null) {
      return size;
    }

    lastWidth = width;

    // Fillers are zeroed first so that cell widths measured below don't include padding from an
    // earlier layout.
    resetFillers(this);

    float top = getMarginTop(context);
    float left = getMarginLeft(context);
    float right = getMarginRight(context);
    width -= left + right;

    Table table = getModel();
    table.checkConsistency();

    int rows = table.getRows();
    float fontSize = getFontSize(context);
    heights = new double[rows];
    visibleRows = new HashSet<Integer>();
    visibleColumns = new HashSet<Integer>();
    // Every row holding a visible cell corner starts at half the font size, and other rows start
    // at zero. Example: with font size 12 such a row is at least 6 high.
    for (CellView c : children) {
      if (c.isVisible(context)) {
        int y = c.getModel().getUpperLeftCorner().getY();
        heights[y] = fontSize / 2; // minimum height
        visibleRows.add(y);
        visibleColumns.add(c.getModel().getUpperLeftCorner().getX());
      }
    }

    Hashtable<IntRange, Double> colRangeWidths = new Hashtable<IntRange, Double>();
    Hashtable<IntRange, Double> rowRangeWidths = new Hashtable<IntRange, Double>();

    // The font size is passed as the starting width of each visible column.
    measureColumnWidths(width, fontSize, context);

    double[] prefixWidths = updateCellWidths(context);

    // If any column received filler space the widths changed, so prefix sums are recomputed and
    // cells remeasured at the new widths.
    if (expandFillerCells(width, context)) {
      prefixWidths = updateCellWidths(context);
    }

    // Measures each cell at the summed width of its columns, caching the sum per column range, and
    // keeps the tallest cell height for each row range. The tiny scale factor gives the cell
    // slightly more than the exact sum.
    for (IViewElement element : children) {
      CellView cell = (CellView) element;
      IntRange colRange = cell.getModel().getColumnRange();
      double cellWidth = 0;
      if (!colRangeWidths.containsKey(colRange)) {
        for (int i = colRange.getFrom(); i < colRange.getTo(); i++) {
          cellWidth += widths[i];
        }
        colRangeWidths.put(colRange, cellWidth);
      } else {
        cellWidth = colRangeWidths.get(colRange).doubleValue();
      }

      Size cellSize = cell.measure(cellWidth * 1.00001, context);
      IntRange range = cell.getModel().getRowRange();
      if (rowRangeWidths.containsKey(range)) {
        rowRangeWidths.put(range, Math.max(rowRangeWidths.get(range).doubleValue(), cellSize.getHeight()));
      } else {
        rowRangeWidths.put(range, new Double(cellSize.getHeight()));
      }
    }

    // Single-row ranges are applied first so that the multi-row ranges below compare against
    // settled heights; rows without a visible corner are left out here.
    for (Map.Entry<IntRange, Double> e : rowRangeWidths.entrySet()) {
      IntRange range = e.getKey();
      if (range.getWidth() == 1 && visibleRows.contains(range.getFrom())) {
        heights[range.getFrom()] = Math.max(heights[range.getFrom()], e.getValue().doubleValue());
      }
    }

    // A multi-row span taller than its rows together pushes the whole shortfall into its last row.
    // Example: rows 1 and 2 at heights 10 and 12 under a spanning cell 30 high give h = 22, so
    // heights[2] becomes 30 - 22 + 12 = 20.
    for (Map.Entry<IntRange, Double> e : rowRangeWidths.entrySet()) {
      IntRange range = e.getKey();
      if (range.getWidth() > 1) {
        double height = e.getValue().doubleValue();
        double h = 0;
        for (int i = range.getFrom(); i < range.getTo(); i++) {
          h += heights[i];
        }
        if (h < height) {
          heights[range.getTo() - 1] = height - h + heights[range.getTo() - 1];
        }
      }
    }

    // The prefix sums are indexed so that entry i is the total of the first i rows, the last entry
    // being the grid height.
    double[] prefixHeights = ArrayUtils.prefixSum(heights);

    // Vertically each cell sits in its row band, offset by the spare height times the alignment's
    // top pad. Example: band 40, cell 30 and top pad 0.5 give an offset of 5 below the band's top.
    for (IViewElement element : children) {
      CellView cell = (CellView) element;
      VerticalAlignment vAlignment = cell.getVerticalAlignment(context);
      IntRange rowRange = cell.getModel().getRowRange();
      double padHeight = prefixHeights[rowRange.getTo()] - prefixHeights[rowRange.getFrom()];
      cell.setLocation(new org.jallerex.utils.geom.geom2d.Point(prefixWidths[cell.getModel().getUpperLeftCorner().getX()] + left, prefixHeights[rowRange.getFrom()] + top + (padHeight - cell.getSize().getHeight()) * vAlignment.getTopPad()));
    }

    Size size = new Size(prefixWidths[prefixWidths.length - 1] + left + right, prefixHeights[prefixHeights.length - 1] + top + getMarginBottom(context));
    this.size = size;
    return size;
  }

  /**
   * Remeasures every cell at the width of the columns it spans, read from prefix sums of widths,
   * and returns those prefix sums for placing cells; invalidating first makes each cell lay out
   * again instead of returning its cached size.
   */
  private double[] updateCellWidths(IMeasureContext context) {    
    double[] prefixWidths = ArrayUtils.prefixSum(widths);
    for (CellView cell : children) {
      cell.invalidateLayout();
      Cell model = cell.getModel();
      double cellWidth = prefixWidths[model.getUpperLeftCorner().getX() + model.getColSpan()] - prefixWidths[model.getUpperLeftCorner().getX()];
      cell.measure(cellWidth * 1.0001, context, true);
    }
    return prefixWidths;
  }

  /**
   * Walks compound children depth-first and zeroes every InlineFillView; other inline elements are
   * treated as leaves and are not entered.
   */
  private void resetFillers(ICompoundViewElement<?> element) {
    for (IViewElement child : element) {
      if (child instanceof InlineFillView) {
        ((InlineFillView)child).setWidth(0);
      } else if (child instanceof IInlineViewElement) {
        // do nothing
      } else if (child instanceof ICompoundViewElement) {
        resetFillers((ICompoundViewElement<?>) child);
      }
    }
  }
  
  /**
   * Snapping tolerance, in layout units, within which a point counts as lying on a grid line in
   * getCoordinate.
   */
  private static final double MAX_DISTANCE = 8;

  /**
   * Fills widths in three passes: each column's widest natural single-column cell, widening of
   * columns under multi-column cells, then shrinking to fit tableWidth while keeping cell ranges
   * at their minimums where possible. A negative available width is replaced by a tenth of the
   * font size.
   */
  private void measureColumnWidths(double tableWidth, double minColWidth, IMeasureContext context) {
    if (tableWidth < 0) {
      tableWidth = getFontSize(context) / 10;
    }
    Hashtable<IntRange, Double> colRangeWidths = new Hashtable<IntRange, Double>();
    Hashtable<IntRange, Double> colRangeMinWidths = new Hashtable<IntRange, Double>();
    Table table = getModel();
    int cols = table.getCols();
    widths = new double[cols];
    for (int i = 0; i < cols; i++) {
      widths[i] = visibleColumns.contains(i) ? minColWidth : 0;
    }

    // For each visible cell, minW is the value of maxWidth and maxW the width it takes when
    // measured against the full table width; invalidating around that trial measure keeps its
    // layout from being cached. Both are kept as maxima per column range.
    for (CellView cell : children) {
      if (!cell.isVisible(context)) {
        continue;
      }
      double minW = cell.maxWidth(context);
      cell.invalidateLayout();
      double maxW = cell.measure(tableWidth, context).getWidth();
      cell.invalidateLayout();
 
      IntRange range = cell.getModel().getColumnRange();
      if (colRangeWidths.containsKey(range)) {
        colRangeWidths.put(range, Math.max(colRangeWidths.get(range).doubleValue(), maxW));
        colRangeMinWidths.put(range, Math.max(colRangeMinWidths.get(range).doubleValue(), minW));
      } else {
        colRangeMinWidths.put(range, minW);
        colRangeWidths.put(range, maxW);
      }
    }

    // A single-column range sets its column width outright, replacing the starting font-size width
    // even when smaller.
    for (Map.Entry<IntRange, Double> e : colRangeWidths.entrySet()) {
      IntRange range = e.getKey();
      if (range.getWidth() == 1) {
        widths[range.getFrom()] = e.getValue();
      }
    }

    // Iterates a snapshot of the entries because the loop writes back into the same table. A
    // spanning cell wider than its columns widens them in proportion to their current widths;
    // otherwise its recorded width is lowered to what the columns already give. Example: columns
    // 40 and 60 under a cell wanting 150 grow by 50 * 40/100 and 50 * 60/100, to 60 and 90.
    for (Map.Entry<IntRange, Double> e : new ArrayList<Map.Entry<IntRange, Double>>(colRangeWidths.entrySet())) {
      IntRange range = e.getKey();
      if (range.getWidth() > 1) {
        double desired = e.getValue().doubleValue();
        double current = 0;
        for (int i = range.getFrom(); i < range.getTo(); i++) {
          current += widths[i];
        }

        if (desired > current) {
          // if require expanding cell span      
          for (int i = range.getFrom(); i < range.getTo(); i++) {
            widths[i] += (desired - current) * widths[i] / current;
          }
        } else {
          colRangeWidths.put(range, new Double(current));
        }
      }
    }

    // Shrink loop. Each round finds the table total at which some range would first reach its
    // minimum if all unfixed columns shrank by one common ratio, shrinks to that total or to
    // tableWidth, whichever is larger, and then fixes that range's columns. It stops when the
    // total is below tableWidth, when tableWidth is reached, or when all columns are fixed.
    HashSet<Integer> fixedColumns = new HashSet<Integer>();
    IntRange criticalRange = IntRange.EMPTY;

    double criticalWidth = 0;
    while (fixedColumns.size() < cols) {
      double currentTotal = 0;
      double currentResizable = 0;
      for (int i = 0; i < cols; i++) {
        currentTotal += widths[i];
        if (!fixedColumns.contains(new Integer(i))) {
          currentResizable += widths[i];
        }
      }
      if (currentTotal < tableWidth) {
        return;
      }

      criticalWidth = 0;
      for (Map.Entry<IntRange, Double> e : colRangeWidths.entrySet()) {
        IntRange range = e.getKey();
        double cellMinWidth = colRangeMinWidths.get(range).doubleValue();
        double cellWidth = 0;
        double cellResizable = 0;
        for (int i = range.getFrom(); i < range.getTo(); i++) {
          cellWidth += widths[i];
          if (!fixedColumns.contains(i)) {
            cellResizable += widths[i];
          }
        }
        if (cellResizable == 0) {
          continue;
        }

        // The total at which this range hits its minimum: its unfixed columns must shrink by r =
        // (cellWidth - cellMinWidth) / cellResizable, taking currentResizable * r off the total.
        // Example: columns 100 and 100, tableWidth 120, minimums 20 and 80. Round one gives
        // critical totals 40 and 160, so both shrink by 40/200 to 80 and column 1 is fixed. Round
        // two gives 160 - 80 * 60/80 = 100 for column 0, below 120, so column 0 shrinks by 40/80
        // to 40 and the total ends at 120.
        double cellCriticalWidth = currentTotal - currentResizable * (cellWidth - cellMinWidth) / cellResizable;
        if (cellCriticalWidth > criticalWidth) {
          criticalWidth = cellCriticalWidth;
          criticalRange = range;
        }
      }

      double newWidth = Math.max(criticalWidth, tableWidth);
      double shrinkAbsolute = currentTotal - newWidth;
      double shrinkRatio = shrinkAbsolute / currentResizable;

      for (int i = 0; i < cols; i++) {
        if (!fixedColumns.contains(i)) {
          widths[i] -= widths[i] * shrinkRatio;
        }
      }
      // Reaching tableWidth means no range hit its minimum first, so the layout is done.
      if (newWidth == tableWidth) {
        return;
      }

      for (int i = criticalRange.getFrom(); i < criticalRange.getTo(); i++) {
        fixedColumns.add(i);
      }
    }
  }

  /**
   * Gives spare width to columns that carry a fill weight and pads the filler element of every
   * cell touching those columns so it reaches the column edge. Only single-column cells supply
   * weights, each column taking its largest; returns false and changes nothing when no column has
   * one. Runs after updateCellWidths because the padding is computed from each cell's measured
   * first child.
   */
  private boolean expandFillerCells(double tableWidth, IMeasureContext context) {
    Hashtable<Integer, Double> columnToFill = new Hashtable<Integer, Double>();
    for (IViewElement element : children) {
      CellView cell = (CellView) element;
      Cell model = cell.getModel();
      double fill = model.getFill();
      if (fill != 0 && model.getColSpan() == 1) {
        columnToFill.put(model.getUpperLeftCorner().getX(), columnToFill.containsKey(model.getUpperLeftCorner().getX()) ? Math.max(columnToFill.get(model.getUpperLeftCorner().getX()), fill) : fill);
      }
    }

    if (columnToFill.isEmpty()) {
      return false;
    }

    // Spare width is never negative, so an overfull table gains nothing; it is split by weight
    // share. Example: 60 spare with weights 1 and 2 gives those columns 20 and 40.
    double totalExtra = Math.max(0, tableWidth - ArrayUtils.sum(widths));
    double totalFill = 0;
    for (double fill : columnToFill.values()) {
      totalFill += fill;
    }

    for (int i = 0; i < widths.length; i++) {
      if (columnToFill.containsKey(i)) {
        double fill = columnToFill.get(i);
        widths[i] += totalExtra * fill / totalFill;
      }
    }

    // Any cell touching a fill column is treated as a filler cell, multi-column ones included; its
    // first filler element gets the span width minus its first child's width and the cell's
    // horizontal margins. Cells without a filler element are skipped.
    for (IViewElement element : children) {
      CellView cell = (CellView) element;
      Cell model = cell.getModel();
      if (isFillerCell(columnToFill, model)) {
        InlineFillView filler = findFillerElement(cell);
        if (filler == null) {
          continue;
        }
        double columnWidth = 0;
        for (int i = model.getUpperLeftCorner().getX(); i < model.getUpperLeftCorner().getX() + model.getColSpan(); i++) {
          columnWidth += widths[i];
        }
        double pad = columnWidth - cell.getChild(0).getSize().getWidth() - cell.getMarginLeft(context) - cell.getMarginRight(context);
        filler.setWidth(pad);
      }
    }
    return true;
  }

  /**
   * Depth-first search for the first InlineFillView, entering only compound elements; null when
   * there is none.
   */
  private InlineFillView findFillerElement(ICompoundViewElement<?> element) {
    for (IViewElement child : element) {
      if (child instanceof InlineFillView) {
        return (InlineFillView) child;
      } else if (child instanceof IInlineViewElement) {
        // ignore
      } else if (child instanceof ICompoundViewElement) {
        InlineFillView filler = findFillerElement((ICompoundViewElement<?>) child);
        if (filler != null) {
          return filler;
        }
      }
    }
    return null;
  }

  /**
   * True when any column spanned by the cell has a fill weight.
   */
  private boolean isFillerCell(Hashtable<Integer, Double> columnToFill, Cell model) {
    for (int i = model.getUpperLeftCorner().getX(); i < model.getUpperLeftCorner().getX() + model.getColSpan(); i++) {
      if (columnToFill.containsKey(i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Cells are drawn before the borders so borders paint on top; borders use the bounds minus
   * margins. A live border processor draws its drag feedback last. Nothing is drawn when
   * prepareDraw returns null.
   */
  @Override
  public void draw(org.jallerex.utils.geom.geom2d.Point location, DrawContext context) {
    Rectangle bounds = prepareDraw(location, context);
    if (bounds == null) {
      return;
    }

    for (CellView element : getChildren()) {
      if (visibleRows.contains(element.getModel().getUpperLeftCorner().getY())) {
        element.draw(bounds.getTopLeft(), context);
      }
    }

    bounds = bounds.deflate(getMarginInsets(context));
    new BorderPainter(context, bounds, this).paintBorders();

    if (borderProc != null) {
      borderProc.drawCursor(context, bounds);
    }
  }

  @Override
  public boolean needsDrawing(IMeasureContext context) {
    return shouldDrawParts(context);
  }

  /**
   * Paints only the table borders, routed through the given coordinate transformer; cells are not
   * drawn here.
   */
  @Override
  public void drawParts(org.jallerex.utils.geom.geom2d.Point point, Set<IViewElement> leaves, CoordinateTransformer translator, DrawContext context) {
    Rectangle bounds = new Rectangle(point.plus(getLocation()), size);
    bounds = bounds.deflate(getMarginInsets(context));
    BorderPainter borderPainter = new BorderPainter(context, bounds, this);
    borderPainter.setTransformer(translator);
    borderPainter.paintBorders();
  }

  /**
   * The borderWidth style is scaled by the font size, and the bounds grow by just over half of it
   * on each side. Example: borderWidth 0.1 at font size 12 gives 1.2, so the bounds grow by 0.612
   * per side.
   */
  @Override
  public Rectangle getDrawBounds(IMeasureContext context) {
    Rectangle drawBounds = getBounds();
    double fontSize = getFontSize(context);

    double borderWidth = getSafeFloatStyleValue("borderWidth", context, 0F) * fontSize;
    if (borderWidth > 0) {
      drawBounds = drawBounds.inflate(new org.jallerex.utils.geom.geom2d.Point(borderWidth * 0.51, borderWidth * 0.51));
    }
    return drawBounds;
  }

  public double[] getWidths() {
    return widths;
  }

  public double[] getHeights() {
    return heights;
  }

  public Table getModel() {
    return (Table) super.getModel();
  }

  /**
   * Reuses the width from the last full measure; see lastWidth.
   */
  @Override
  public Size measure(IMeasureContext context) {
    return measure(lastWidth, context);
  }

  public boolean childrenAreFullWidth() {
    return false;
  }

  @Override
  public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
    return new ContextMenuController(context).getContextMenu();
  }

  /**
   * Column and row editing actions acting on the table that holds the active cell view; each table
   * action casts that cell's parent to the table view.
   */
  public static class Actions extends ViewElement.Actions {

    private javax.swing.Action actionAddColumn, actionInsertColumn, actionDeleteColumn;
    private javax.swing.Action actionAddRow, actionInsertRow, actionDeleteRow;

    public Actions(ActionContext context) {
      super(context, TableView.class);
      createColumnMenu();
      createRowMenu();
    }

    @Override
    protected Class<ITableView> getHostClass() {
      return ITableView.class;
    }

    private abstract class TableAction extends MyAbstractAction {

      public TableAction(String key) {
        super(key, Actions.this);
      }

      protected ITableView<?> getTableView() {
        return (ITableView) getCellView().getParent();
      }
    }

    protected ICellView<?> getCellView() {
      return getActiveView(CellView.class);
    }

    private void createColumnMenu() {

      // After appending, the caret moves to the first cell found whose corner is in the new last
      // column.
      actionAddColumn = new TableAction("addColumn") {

        public void actionPerformed(ActionEvent e) {
          getTableView().getModel().addColumn();
          context.getRichView().setCaret(getTableView().getCellInColumn(getTableView().getModel().getCols() - 1));
        }
      };

      actionInsertColumn = new TableAction("insertColumn") {

        // The column index is read before inserting so the caret can be placed by that index
        // afterwards.
        public void actionPerformed(ActionEvent e) {
          int col = getCellView().getModel().getUpperLeftCorner().getX();
          getTableView().getModel().insertColumn(getCellView().getModel().getUpperLeftCorner().getX());
          context.getRichView().setCaret(getTableView().getCellInColumn(col));
        }
      };

      actionDeleteColumn = new TableAction("deleteColumn") {

        // The neighbouring cell, right first and then left, is looked up before deletion while the
        // current column still exists; the caret moves there afterwards. Enabled only when more
        // than one column is left.
        public void actionPerformed(ActionEvent e) {
          int col = getCellView().getModel().getUpperLeftCorner().getX();
          ICellView<?> newCell = getTableView().getCellInColumn(col + 1);
          if (newCell == null) {
            newCell = getTableView().getCellInColumn(col - 1);
          }
          getTableView().getModel().deleteColumn(getCellView().getModel().getUpperLeftCorner().getX());
          context.getRichView().setCaret(newCell);
        }

        @Override
        public boolean isEnabled() {
          return getTableView().getModel().getCols() > 1;
        }
      };
    }

    private void createRowMenu() {
      actionAddRow = new TableAction("addRow") {

        public void actionPerformed(ActionEvent e) {
          getTableView().getModel().addRow();
          context.getRichView().setCaret(getTableView().getCellInRow(getTableView().getModel().getRows() - 1));
        }
      };

      actionInsertRow = new TableAction("insertRow") {

        public void actionPerformed(ActionEvent e) {
          int row = getCellView().getModel().getUpperLeftCorner().getY();
          getTableView().getModel().insertRow(getCellView().getModel().getUpperLeftCorner().getY());
          context.getRichView().setCaret(getTableView().getCellInRow(row));
        }
      };

      actionDeleteRow = new TableAction("deleteRow") {

        // The cell below is found before deleting; if there is none, the cell above is looked up
        // after deletion. Enabled only when more than one row is left.
        public void actionPerformed(ActionEvent e) {
          int row = getCellView().getModel().getUpperLeftCorner().getY();
          ITableView<?> tableView = getTableView();
          ICellView<?> newCell = tableView.getCellInRow(row + 1);
          tableView.getModel().deleteRow(getCellView().getModel().getUpperLeftCorner().getY());
          context.getRichView().setCaret(newCell != null ? newCell : tableView.getCellInRow(row - 1));
        }

        @Override
        public boolean isEnabled() {
          return getTableView().getModel().getRows() > 1;
        }
      };
    }

    public javax.swing.Action[] getColumnActions() {
      return new javax.swing.Action[]{actionAddColumn, actionInsertColumn, actionDeleteColumn};
    }

    public javax.swing.Action[] getRowActions() {
      return new javax.swing.Action[]{actionAddRow, actionInsertRow, actionDeleteRow};
    }
  }

  /**
   * Appends a separator, a table title, and column and row submenus to the base context menu.
   */
  private class ContextMenuController extends ContextMenuControllerBase {

    private Actions actions;

    public ContextMenuController(ActionContext context) {
      super(context);
      actions = new Actions(context);
    }

    protected void createMenu() {
      menu.add(new JSeparator());
      menu.add(new MenuTitle(s("table")));
      addSubmenu("column", actions.getColumnActions());
      addSubmenu("row", actions.getRowActions());
    }
  }

  @Override
  public boolean hasToolbar() {
    return true;
  }

  /**
   * Expects at least two old toolbars: index 0 is reused for the border toolbar and index 1 for
   * the table toolbar.
   */
  @Override
  public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
    return new JToolBar[]{new BorderToolbarController(context, oldToolbars[0]).getToolbar(), new ToolbarController(context, oldToolbars[1], "table").getToolbar()};
  }

  /**
   * Holds the border-mode toggle; drawingBorder is static, so switching it affects every table
   * view at once.
   */
  public static class BorderActions extends ViewElement.Actions {

    private static boolean drawingBorder;

    private abstract class Action extends MyAbstractAction {

      public Action(String key) {
        super(key, BorderActions.this);
      }
    }

    /**
     * Flips border-drawing mode; the toolbar button's model reads the flag back to show its
     * pressed state.
     */
    private Action drawBorderAction = new Action("drawBorder") {

      public void actionPerformed(ActionEvent e) {
        drawingBorder = !drawingBorder;
      }
    };

    public BorderActions(ActionContext context) {
      super(context, TableView.class);
    }

    protected Class<TableView> getHostClass() {
      return TableView.class;
    }
  }

  /**
   * Toolbar whose button and combo fields are filled in by BorderToolbarController.
   */
  private static class BorderToolBar extends ViewElement.ToolBar {

    private ToolbarButton buttonDrawBorder;

    public BorderToolBar(String name) {
      super(name);
    }

    public void update(BorderActions actions) {
    }

    protected MyComboBox classCombo, comboType, comboWidth, comboColor;
  }

  /**
   * In border mode the table claims every point within its draw bounds, so clicks reach it instead
   * of its cells.
   */
  public IViewElement findElementAtLocation(Point location, IMeasureContext context) {
    if (!BorderActions.drawingBorder) {
      return super.findElementAtLocation(location, context);
    }
    Rectangle drawBounds = getDrawBounds(context);
    if (!drawBounds.contains(location)) {
      return null;
    }
    return this;
  }

  /**
   * In border mode a click starts a stroke only when it lands near a grid intersection; the
   * processor is anchored there and used by the later drag and finish calls.
   */
  @Override
  public boolean processMouseClick(Point point, MouseEvent event, ActionContext context) {
    if (!BorderActions.drawingBorder) {
      return super.processMouseClick(point, event, context);
    }
    IntPoint anchor = getBorderCoordinates(point, null);
    if (anchor == null) {
      return false;
    }
    borderProc = new TableBorderProcessor(anchor, this);
    return true;
  }
  private TableBorderProcessor borderProc;

  public void processMouseDrag(Point dragStart, Point point, DrawContext context, Object hoverObject, boolean smooth, boolean ctrl) {
    if (borderProc != null) {
      borderProc.processMouseDrag(getBorderCoordinates(point, borderProc.getAnchor()), context);
    } else {
      super.processMouseDrag(dragStart, point, context, hoverObject, smooth, ctrl);
    }
  }

  /**
   * The field is cleared before finishing so later drags return to normal handling even if
   * finishing throws. The style is looked up in the display styles as "tableBorder#" plus the
   * selected class, or is null when no class is selected.
   */
  public void finishMouseDrag(Point dragStart, Point p, DrawContext context, Object hoverObject) {
    if (borderProc != null) {
      TableBorderProcessor borderProc = this.borderProc;
      this.borderProc = null;
      borderProc.finishMouseDrag(getBorderCoordinates(p, borderProc.getAnchor()), context, getBorderStyle(context.getRichView().getStyles(RichView.StyleCategory.DISPLAY)));
    } else {
      super.finishMouseDrag(dragStart, p, context, hoverObject);
    }
  }

  private Style getBorderStyle(IStyles styles) {
    if (borderStyle == null) {
      return null;
    }
    return styles.get("tableBorder#" + borderStyle);
  }

  /**
   * Shows the border cursor only in border mode and near a grid intersection; otherwise returns
   * null.
   */
  public Object processMouseHover(Point point, MouseEvent event, ActionContext context) {
    if (BorderActions.drawingBorder && getBorderCoordinates(point, null) != null) {
      return new CursorProvider() {

        public Cursor getCursor() {
          return getDrawBorderCursor();
        }
      };
    }
    return null;
  }

  /**
   * Without an anchor both coordinates must snap exactly to grid lines. With one, an exact hit is
   * still preferred; else, if x snaps to the anchor's column line, y snaps to the nearest row
   * line, and likewise along the anchor's row line, so a drag follows the anchor's line. Null
   * otherwise.
   */
  private IntPoint getBorderCoordinates(Point point, IntPoint anchor) {
    Integer x = getCoordinate(widths, point.getX(), true);
    Integer y = getCoordinate(heights, point.getY(), true);
    if (anchor == null) {
      return x != null && y != null ? new IntPoint(x.intValue(), y.intValue()) : null;
    }
    if (x != null && y != null) {
      return new IntPoint(x, y);
    }
    if (new Integer(anchor.getX()).equals(x)) {
      return new IntPoint(x, getCoordinate(heights, point.getY(), false));
    }
    if (new Integer(anchor.getY()).equals(y)) {
      return new IntPoint(getCoordinate(widths, point.getX(), false), y);
    }
    return null;
  }

  /**
   * Grid line i lies at the sum of the first i spans, the last at the total. Exact mode returns
   * the first line within MAX_DISTANCE of coord, or null; loose mode returns the first span whose
   * midpoint lies beyond coord, or spans.length past the last midpoint. Example: spans 50 and 30;
   * exact at 55 gives 1 and at 62 gives null; loose at 62 gives 1 because 62 < 50 + 15, loose at
   * 70 gives 2.
   */
  private Integer getCoordinate(double[] spans, double coord, boolean exact) {
    double acc = 0;
    int index = 0;
    for (double span : spans) {
      if (exact) {
        if (Math.abs(acc - coord) < MAX_DISTANCE) {
          return index;
        }
      } else {
        if (coord < acc + span / 2) {
          return index;
        }
      }
      acc += span;
      index++;
    }
    if (exact && !(Math.abs(acc - coord) < MAX_DISTANCE)) {
      return null;
    }
    return index;
  }

  /**
   * Builds the border toolbar: a toggle for border mode and an editable combo of style class names
   * under tableBorder.
   */
  public static class BorderToolbarController extends ViewElement.ToolbarController {

    protected BorderActions actions;

    public BorderToolbarController(ActionContext context, JToolBar oldToolbar) {
      super(context, oldToolbar, "tableBorder");
    }

    protected JToolBar createToolbar(String name) {
      return new BorderToolBar(name);
    }

    public BorderToolBar getToolbar() {
      return (BorderToolBar) super.getToolbar();
    }

    protected BorderActions getActions() {
      if (actions == null) {
        actions = new BorderActions(context);
      }
      return actions;
    }

    public void fillToolbar() {
      toolbar.add(getToolbar().buttonDrawBorder = new ToolbarButton(getActions().drawBorderAction));
      // The button's selected state is read from the static flag each time rather than stored in
      // the model.
      getToolbar().buttonDrawBorder.setModel(new DefaultButtonModel() {

        public boolean isSelected() {
          return BorderActions.drawingBorder;
        }
      });
      addClassCombo();
    }

    protected void addClassCombo() {
      final MyComboBox classCombo = new MyComboBox(StyleElement.collectClassNames(context.getRichView().getStyles(RichView.StyleCategory.DISPLAY), "tableBorder")) {

        public Object getPrototypeDisplayValue() {
          return s("thePrototype");
        }
      };
      classCombo.setEditable(true);
      toolbar.add(Box.createHorizontalStrut(5));
      // The trimmed entry becomes the static borderStyle shared by all tables; a blank entry
      // clears it to null, so finishMouseDrag then passes no style.
      classCombo.addItemListener(new ItemListener() {

        public void itemStateChanged(ItemEvent e) {
          TableView.borderStyle = ((String) classCombo.getSelectedItem()).trim();
          if (TableView.borderStyle.length() == 0) {
            TableView.borderStyle = null;
          }
        }
      });
      toolbar.add(getToolbar().classCombo = classCombo);
    }

    protected void updateExistingToolbar() {
      super.updateExistingToolbar();
      getToolbar().update(getActions());
    }
  }

  /**
   * Border class chosen in the toolbar combo; static, so all tables share it.
   */
  protected static String borderStyle;

  public static class ToolbarController extends ViewElement.ToolbarController {

    protected Actions actions;

    public ToolbarController(ActionContext context, JToolBar oldToolbar, String name) {
      super(context, oldToolbar, name);
    }

    protected Actions getActions() {
      if (actions == null) {
        actions = new Actions(context);
      }
      return actions;
    }

    /**
     * Adds the column actions, then the row actions, after the base controls.
     */
    public void fillToolbar() {
      super.fillToolbar();
      for (javax.swing.Action action : getActions().getColumnActions()) {
        toolbar.add(new ToolbarButton(action));
      }
      for (javax.swing.Action action : getActions().getRowActions()) {
        toolbar.add(new ToolbarButton(action));
      }
    }

    @Override
    protected void updateExistingToolbar() {
      super.updateExistingToolbar();
      MySwingUtils.reconfigure(toolbar);
      toolbar.repaint();
    }
  }

  /**
   * Invisible borders are painted only while the document is editable.
   */
  @Override
  public boolean shouldPaintInvisibleBorders(DrawContext context) {
    return context.isEditable();
  }

  /**
   * Caret at the first word of the cell anchored at point.
   */
  protected Caret getCaret(IntPoint point) {
    return getCell(point).findFirstWord().firstCaret();
  }

  /**
   * Linear scan in child order returning the first cell whose upper-left corner is in that column,
   * or null; a spanning cell counts only at its corner column.
   */
  public CellView getCellInColumn(int column) {
    for (CellView cell : children) {
      if (cell.getModel().getUpperLeftCorner().getX()== column) {
        return cell;
      }
    }
    return null;
  }

  public CellView getCellInRow(int row) {
    for (CellView cell : children) {
      if (cell.getModel().getUpperLeftCorner().getY() == row) {
        return cell;
      }
    }
    return null;
  }

  private CellView getCell(IntPoint point) {
    for (CellView cell : children) {
      if (cell.getModel().getUpperLeftCorner().equals(point)) {
        return cell;
      }
    }
    return null;
  }

  /**
   * Defaults to true when no canSpanPages style value is set.
   */
  public boolean canSpanPages(IMeasureContext context) {
    return getStyleValue("canSpanPages", context, Boolean.TRUE).booleanValue();
  }

  /**
   * Standalone window showing the border-drawing cursor.
   */
  public static void main(String[] args) {
    MyFrame frame = new MyFrame();
    frame.makeMainWindow();
    frame.setSize(500, 500);

    frame.getContentPane().setCursor(getDrawBorderCursor());

    frame.setVisible(true);
  }
  private static Cursor drawBorderCursor;

  /**
   * Created once on first use from the image resource with hotspot (1, 31), then shared.
   */
  public static Cursor getDrawBorderCursor() {
    if (drawBorderCursor == null) {
      drawBorderCursor = Cursors.createCursor(ResourceManager.getImage("drawBorderCursor.png", TableView.class), new java.awt.Point(1, 31), "drawBorder", Cursor.CROSSHAIR_CURSOR);
    }
    return drawBorderCursor;
  }

  public IViewStyleElement getViewStyleElement(IStyleElement model, IStyles styles) throws Exception {
    if (model instanceof TableColumn) {
      IViewStyleElement style = super.getViewStyleElement(model, styles);
      return style;
    }
    return super.getViewStyleElement(model, styles);
  }
  
  /**
   * Table-specific keys are tried first; a null result falls back to the inherited handling.
   */
  public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
    Selection newSelection = new KeyboardController(caret, stroke, context, this).process();
    return newSelection != null ? newSelection : super.processKeyStroke(caret, stroke, context);
  }
  
  public static class KeyboardController extends AbstractKeyboardController {

    private ITableView view;

    public KeyboardController(Caret caret, KeyStroke stroke, ActionContext context, ITableView view) {
      super(caret, stroke, context);
      this.view = view;
    }

    /**
     * Handles only line up and line down; other strokes return null so the caller falls back.
     */
    public Selection process() {
      switch (stroke.getType()) {
        case LINE_UP:
          return lineUpDown(-1);
        case LINE_DOWN:
          return lineUpDown(1);
      }
      return null;
    }

    /**
     * Moves from the cell holding the caret to the cell in the same column just above it or just
     * past its row span. Example: a cell at column 2, row 1 spanning two rows moves down to row 3.
     * Leaving the table hands the stroke to the parent view.
     */
    private Selection lineUpDown(int direction) {
      ICellView cell = (ICellView) CompoundViewElement.containingImmediateChild(view, caret.getWord());
      if (cell == null) return null;
      IntPoint corner = cell.getModel().getUpperLeftCorner().plus(0, direction > 0 ? cell.getModel().getRowSpan() : direction);
      if (corner.getY() < 0 || corner.getY() >= view.getModel().getRows()) {
        return view.getParent().processKeyStroke(caret, stroke, context);
      }
      return new Selection(ViewElement.findFirstWord(ContentElement.locateView(view.getModel().getCellAt(corner), view)).firstCaret());
    }
  }
  
  // --------------------------- delegators ------------------------------------
  
  public void calculateTableSelection(WordViewBase start, WordViewBase end) {
    new Delegate(this).calculateTableSelection(start, end);
  }

  public void deleteSelection(Caret caret, Caret anchor, IMeasureContext context) {
    new Delegate(this).deleteSelection(caret, anchor, context);
  }
  
  public static class Delegate {
    
    private ITableView<?> table;

    public Delegate(ITableView table) {
      this.table = table;
    }
    
    /**
     * Fully selected whole rows are deleted first; failing that, whole columns; otherwise each
     * fully selected cell is emptied and its vertical padding updated. The range checks compare
     * against IntRange.EMPTY by reference.
     */
    public void deleteSelection(Caret caret, Caret anchor, IMeasureContext context) {
      IntRange rowRange = getSelectedRowsRange();
      IntRange colRange = getSelectedColsRange();
      if (rowRange != IntRange.EMPTY) {
        table.getModel().deleteRows(rowRange, true);
        context.getRichView().resetSelection();
      } else if (colRange != IntRange.EMPTY) {
        table.getModel().deleteColumns(colRange, true);
        context.getRichView().resetSelection();
      } else {
        for (Iterator iterator = table.getChildren().iterator(); iterator.hasNext();) {
          ICellView v = (ICellView) iterator.next();
          if (v.getSelectionMode() == SelectionMode.FULL) {
            CompoundContentElement.removeAllChildren(v.getModel());
            updatePadding(v);
          }
        }
      }
    }

    protected void updatePadding(ICellView v) {
      CompoundContentElement.updateVerticalPadding(v.getModel(), true);
    }

    /**
     * A row qualifies when the cells anchored at its first and last columns are both fully
     * selected; cells between them are not checked. Each qualifying row is passed to adjust on the
     * running range.
     */
    private IntRange getSelectedRowsRange() {
      HashSet<IntPoint> selected = new HashSet<IntPoint>();
      for (ICellView<?> view : table) {
        if (view.getSelectionMode() == SelectionMode.FULL) {
          selected.add(view.getModel().getUpperLeftCorner());
        }
      }
      IntRange range = IntRange.EMPTY;
      int cols = table.getModel().getCols();
      for (int row = 0; row < table.getModel().getRows(); row++) {
        if (selected.contains(new IntPoint(0, row)) && selected.contains(new IntPoint(cols - 1, row))) {
          range = range.adjust(row);
        }
      }
      return range;
    }

    /**
     * Same test per column, using the cells anchored in the first and last rows.
     */
    private IntRange getSelectedColsRange() {
      HashSet<IntPoint> selected = new HashSet<IntPoint>();
      for (ICellView<?> view : table) {
        if (view.getSelectionMode() == SelectionMode.FULL) {
          selected.add(view.getModel().getUpperLeftCorner());
        }
      }
      IntRange range = IntRange.EMPTY;
      int rows = table.getModel().getRows();
      for (int col = 0; col < table.getModel().getCols(); col++) {
        if (selected.contains(new IntPoint(col, 0)) && selected.contains(new IntPoint(col, rows - 1))) {
          range = range.adjust(col);
        }
      }
      return range;
    }

    /**
     * Resets every cell to CONTAINS, then fully selects each cell whose corner lies in the
     * bounding box of the start and end cells, spans included. Example: a start cell at (1,0)
     * spanning two columns and an end cell at (0,2) give column range 0 to 3 and row range 0 to 3.
     */
    public void calculateTableSelection(WordViewBase start, WordViewBase end) {
      table.setSelectionMode(null, null, SelectionMode.CONTAINS);

      ICell cell1 = start.getAncestorOfType(ICellView.class).getModel();
      ICell cell2 = end.getAncestorOfType(ICellView.class).getModel();

      IntPoint p1 = cell1.getUpperLeftCorner();
      IntPoint p2 = cell2.getUpperLeftCorner();

      IntPoint upperLeft = new IntPoint(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()));
      IntPoint lowerRight = new IntPoint(Math.max(p1.getX() + cell1.getColSpan(), p2.getX() + cell2.getColSpan()), Math.max(p1.getY() + cell1.getRowSpan(), p2.getY() + cell2.getRowSpan()));

      IntRange colRange = new IntRange(upperLeft.getX(), lowerRight.getX());
      IntRange rowRange = new IntRange(upperLeft.getY(), lowerRight.getY());

      for (ICellView cell : table) {
        if (colRange.contains(cell.getModel().getUpperLeftCorner().getX()) && rowRange.contains(cell.getModel().getUpperLeftCorner().getY())) {
          SelectionProcessor.setFullSelection(cell);
        }
      }
    }
  }
}
