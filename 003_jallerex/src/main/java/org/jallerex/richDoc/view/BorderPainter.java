/*
 * Draws the grid lines of a table view from the border specification in the view's "border" style.
 * The constructor reads the table size, default width, color and spec. paintBorders then records
 * where spanned cells cover interior boundaries and breaks every specified border into segments
 * that skip those spots. When invisible borders are shown, it also fills the remaining stretches
 * with zero-width borders. Each segment is drawn as a line at the accumulated row or column
 * offset. The gap maps must be filled before any border is broken, which is why calculateSpanGaps
 * runs first.
 */
package org.jallerex.richDoc.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jallerex.richDoc.model.ICell;
import org.jallerex.richDoc.model.ITable;
import org.jallerex.richDoc.model.TableBorder;
import org.jallerex.richDoc.model.TableBorder.Orientation;
import org.jallerex.richDoc.model.TableBorders;
import org.jallerex.richDoc.style.EndlineCap;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.swing.CompoundStroke;

/**
 * Paints borders for a table according to the model ({@link ITable}) {@link TableBorders} structure.
 */
public class BorderPainter {
	/**
	 * Zero-width style given to the filler borders added by complementBorders, so they get the
	 * thin invisible-border stroke.
	 */
	private static final Style EMPTY_BORDER = new Style(new StyleValue("borderWidth", 0f, false));
	private TableBorders borders;
	private DrawContext context;
	private Rectangle bounds;
	/**
	 * Set when there is no border spec and invisible borders are not requested; paintBorders then
	 * draws nothing.
	 */
	private boolean empty;
	/**
	 * Applied to both endpoints of every line; it stays NULL_TRANSFORMER until setTransformer is
	 * called.
	 */
	private CoordinateTransformer transformer = CoordinateTransformer.NULL_TRANSFORMER;

	/**
	 * Column boundary index mapped to the rows where a spanned cell covers that boundary, so
	 * vertical borders must skip those rows.
	 */
	private Hashtable<Integer, TreeSet<Integer>> verticalGaps = new Hashtable<Integer, TreeSet<Integer>>();
	/**
	 * Row boundary index mapped to the columns where a spanned cell covers that boundary, so
	 * horizontal borders must skip those columns.
	 */
	private Hashtable<Integer, TreeSet<Integer>> horizontalGaps = new Hashtable<Integer, TreeSet<Integer>>();

	/**
	 * Border segments keyed by row boundary (0 to rows); vertBorders is keyed by column boundary
	 * (0 to cols).
	 */
	private TreeMap<Integer, TreeSet<TableBorder>> horizBorders;
	private TreeMap<Integer, TreeSet<TableBorder>> vertBorders;

	/**
	 * Offsets of each row and column boundary from the table's top-left corner; the paint loops
	 * index them from 0 to rows or cols.
	 */
	private double[] prefixHeights;
	private double[] prefixWidths;

	private int rows;
	private int cols;
	private float borderWidth;
	private Color borderColor;
	/**
	 * Multiplier for border widths, double widths and dash lengths, so those style values are
	 * relative to the font size.
	 */
	private float fontSize;

	private double[] widths;
	private double[] heights;

	private ITableView<?> view;

	private boolean shouldPaintInvisibleBorders;

	/**
	 * Creates a new border painter to paint the inside of a table.
	 */
	public BorderPainter(DrawContext context, Rectangle bounds, ITableView<?> view) {
		this.context = context;
		this.bounds = bounds;
		this.fontSize = ViewElement.getFontSize(view, context);
		this.view = view;

		String borderSpec = (String)view.getStyleValue("border", context);
		this.rows = view.getModel().getRows();
		this.cols = view.getModel().getCols();
		this.borders = TableBorders.fromString(borderSpec, view.getStyles(), new Dimension(cols, rows));

		this.borderWidth = ViewElement.getSafeFloatStyleValue(view, "borderWidth", context, 0);

		this.borderColor = (Color)view.getStyleValue("borderColor", context);
		if (borderColor == null) {
			borderColor = ViewElement.getForeColor(view, context);
		}

		this.shouldPaintInvisibleBorders = view.shouldPaintInvisibleBorders(context);

		// A missing, "none" or empty spec means no borders, unless invisible borders are to be
		// shown anyway.
		if (!shouldPaintInvisibleBorders && (borderSpec == null || "none".equals(borderSpec) || "".equals(borderSpec))) {
			this.empty = true;
		}

		this.widths = view.getWidths();
		this.heights = view.getHeights();
	}

	/**
	 * Sets the coordinate transformer for the rendering.
	 * 
	 * @param transformer
	 *            The new transformer to use
	 */
	public void setTransformer(CoordinateTransformer transformer) {
		this.transformer = transformer;
	}

	/**
	 * Paints the tableborders
	 */
	public void paintBorders() {
		if (empty) return;

		Stroke oldStroke = context.getGraphics().getStroke();
		// Only the stroke is saved and restored; the color is overwritten for each border and is
		// left as the last one drawn.
		context.getGraphics().setColor(Color.BLACK);

		// Must run before createBorders and complementBorders, because breakBorder reads the gap
		// maps filled here.
		calculateSpanGaps();
		horizBorders = createBorders(TableBorder.Orientation.horizontal);
		vertBorders = createBorders(TableBorder.Orientation.vertical);

		if (shouldPaintInvisibleBorders) {
			// Horizontal lines lie on row boundaries (0 to rows) and run along columns (length
			// cols); vertical lines are the reverse.
			complementBorders(horizBorders, TableBorder.Orientation.horizontal, cols, rows);
			complementBorders(vertBorders, TableBorder.Orientation.vertical, rows, cols);
		}

		prefixHeights = ArrayUtils.prefixSum(heights);
		prefixWidths = ArrayUtils.prefixSum(widths);

		paintHorizontalBorders();
		paintVerticalBorders();

		context.getGraphics().setStroke(oldStroke);
	}

	private void paintHorizontalBorders() {
		for (int i = 0; i <= rows; ++i) {
			TreeSet<TableBorder> borders = horizBorders.get(i);
			if (borders != null) {
				for (TableBorder b : borders) {
					context.getGraphics().setColor(getBorderColor(b));
					context.getGraphics().setStroke(getBorderStroke(b));
					// The line runs from the left edge of column range.from to the left edge of
					// column range.to, at the height of row boundary i.
					double y = bounds.getTop() + prefixHeights[i];
					context.getGraphics().draw(new Line(
							transformer.transform(new Point(bounds.getLeft() + prefixWidths[b.getRange().getFrom()], y)),
							transformer.transform(new Point(bounds.getLeft() + prefixWidths[b.getRange().getTo()], y)))
							.toAwt());
				}
			}
		}
	}

	private void paintVerticalBorders() {
		for (int i = 0; i <= cols; ++i) {
			TreeSet<TableBorder> borders = vertBorders.get(i);
			if (borders != null) {
				for (TableBorder b : borders) {
					context.getGraphics().setColor(getBorderColor(b));
					context.getGraphics().setStroke(getBorderStroke(b));
					double x = bounds.getLeft() + prefixWidths[i];
					context.getGraphics()
							.draw(new Line(
									transformer.transform(new Point(x, bounds.getTop()
											+ prefixHeights[b.getRange().getFrom()])),
									transformer.transform(new Point(x, bounds.getTop() + prefixHeights[b.getRange().getTo()]))).toAwt());
				}
			}
		}
	}

	private Stroke getBorderStroke(TableBorder b) {
		Float w = (Float)b.getStyleValue("borderWidth");

		// The width is in font-size units; for example, a borderWidth of 0.05 at a font size of 12
		// gives a 0.6 stroke.
		float width = (w != null ? w : borderWidth) * fontSize;
		if (width == 0 && shouldPaintInvisibleBorders) {
			// Zero-width borders, including the filler borders, still get a 0.1 hairline when
			// invisible borders are shown.
			width = 0.1f;
		}

		float[] dash = b.getDash();
		EndlineCap cap = (EndlineCap)b.getStyleValue("borderCap");
		if (cap == null) {
			cap = EndlineCap.square;
		}
		if (dash == null) {
			// Passes the cap's ordinal directly as the BasicStroke cap constant, so EndlineCap's
			// order must match CAP_BUTT, CAP_ROUND and CAP_SQUARE.
			Stroke stroke = new BasicStroke(width, cap.ordinal(), BasicStroke.JOIN_BEVEL);
			Float doubleWidth = (Float)b.getStyleValue("doubleWidth");
			// A double width applies only to solid borders; a dashed border ignores it.
			if (doubleWidth != null) {
				stroke = new CompoundStroke(new BasicStroke(doubleWidth * fontSize, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_MITER), stroke);
			}
			return stroke;
		} else {
			// Miter limit 10 and dash phase 0, with dash lengths scaled by the font size like the
			// width.
			return new BasicStroke(width, cap.ordinal(), BasicStroke.JOIN_BEVEL, 10.0f, ArrayUtils.scale(dash, fontSize), 0);
		}
	}

	private Color getBorderColor(TableBorder b) {
		Color c = (Color)b.getStyleValue("borderColor");
		return c != null ? c : borderColor;
	}

	private void complementBorders(TreeMap<Integer, TreeSet<TableBorder>> borders, TableBorder.Orientation orientation,
			int length, int count) {
		// A boundary with no borders gets one full-length filler. Otherwise, each uncovered
		// stretch is filled: with length 4 and one segment [1,2), the fillers are [0,1) and [2,4).
		for (int index = 0; index <= count; ++index) {
			TreeSet<TableBorder> set = borders.get(index);
			if (set == null) {
				borders.put(index, new TreeSet<TableBorder>(breakBorder(new TableBorder(orientation, index, new IntRange(0,
						length), EMPTY_BORDER))));
			} else {
				int prev = 0;
				// Iterates over a copy because fillers are added to the set during the loop.
				for (TableBorder b : (TreeSet<TableBorder>)set.clone()) {
					if (b.getRange().getFrom() > prev) {
						set.addAll(breakBorder(new TableBorder(b, new IntRange(prev, b.getRange().getFrom()), EMPTY_BORDER)));
					}
					prev = b.getRange().getTo();
				}
				if (prev < length) {
					set.addAll(breakBorder(new TableBorder(orientation, index, new IntRange(prev, length), EMPTY_BORDER)));
				}
			}
		}
	}

	/**
	 * Goes through the table collecting information about where the spans force
	 * us to make gaps in the table borders
	 */
	private void calculateSpanGaps() {
		ITable<?> table = view.getModel();
		for (Iterator iterator = table.getChildren().iterator(); iterator.hasNext();) {
			ICell<?> cell = (ICell<?>)iterator.next();
			// Interior row boundaries of the cell get a horizontal gap at each of its columns. A
			// cell on rows 0 to 3 and column 1 marks boundaries 1 and 2 at column 1.
			for (int j = cell.getRowRange().getFrom() + 1; j < cell.getRowRange().getTo(); ++j) {
				for (int i = cell.getColumnRange().getFrom(); i < cell.getColumnRange().getTo(); ++i) {
					CollectionUtils.addToTreeSetMap(horizontalGaps, j, i);
				}
			}
			// Likewise, interior column boundaries of the cell get a vertical gap at each of its
			// rows.
			for (int j = cell.getRowRange().getFrom(); j < cell.getRowRange().getTo(); ++j) {
				for (int i = cell.getColumnRange().getFrom() + 1; i < cell.getColumnRange().getTo(); ++i) {
					CollectionUtils.addToTreeSetMap(verticalGaps, i, j);
				}
			}
		}
	}

	private TreeMap<Integer, TreeSet<TableBorder>> createBorders(Orientation orientation) {
		TreeMap<Integer, TreeSet<TableBorder>> map = new TreeMap<Integer, TreeSet<TableBorder>>();
		for (int index : borders.getBorderIndices(orientation)) {
			for (TableBorder border : borders.getBorders(orientation, index)) {
				CollectionUtils.addToTreeSetMapAll(map, index, breakBorder(border));
			}
		}
		return map;
	}

	/**
	 * Breaks the border up into individual pieces separated by the gaps in
	 * horizontalGaps or vertical Gaps depending on the orientation of the
	 * border.
	 */
	private ArrayList<TableBorder> breakBorder(TableBorder border) {
		ArrayList<TableBorder> list = new ArrayList<TableBorder>();

		// A horizontal border runs across columns and a vertical one across rows, which decides
		// both the length limit and the gap map.
		int size = (border.getOrientation() == Orientation.horizontal) ? cols : rows;
		Hashtable<Integer, TreeSet<Integer>> gapsByIndex = (border.getOrientation() == Orientation.horizontal) ? horizontalGaps
				: verticalGaps;

		IntRange range = border.getRange();
		// A border without a range spans the whole boundary.
		if (range == null) {
			range = new IntRange(0, size);
		}

		int prev = Math.max(0, range.getFrom());
		Set<Integer> gaps = gapsByIndex.get(border.getIndex());
		if (gaps == null) {
			gaps = Collections.emptySet();
		}
		boolean hit = false;
		// hit is true while inside a segment. With size 4, range [0,4) and gaps {1,2}, this emits
		// [0,1), skips 1 and 2, and restarts at 3.
		for (int i = prev; i < Math.min(size, range.getTo()); ++i) {
			if (gaps.contains(i) && hit) {
				list.add(new TableBorder(border, new IntRange(prev, i)));
				hit = false;
			} else if (!gaps.contains(i) && !hit) {
				prev = i;
				hit = true;
			}
		}
		if (hit) {
			// Closes the open segment, giving [3,4) in that example. A boundary that is fully
			// covered by gaps yields an empty list.
			list.add(new TableBorder(border, new IntRange(prev, Math.min(size, range.getTo()))));
		}

		return list;
	}
}
