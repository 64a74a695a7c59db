/*
 * Holds how one Plot is drawn: which vectors give the x and y axes, per-vector custom ranges and
 * extra points, display flags, colors and imported plots. Vector indices are global, counting the
 * main plot's vectors first and then each imported plot's vectors in import order; getIndexOfTable
 * and getIndexOfIndependent convert between global and per-plot indices. The settings are written
 * with writeXml and read back by XmlHandler, after which fix rebinds the plot and fits the indices
 * to it. setCustomRanges edits the custom ranges in a modal table.
 */
package org.jallerex.plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.PublicCloneable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleTableCellEditor;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTableModel;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class PlotRenderingSpec implements PublicCloneable {
	private Plot plot;
	/**
	 * Position 0 holds the main plot's x vector; each later position holds one imported plot's x
	 * vector, indexed within that import's own vector list.
	 */
	private ArrayList<Integer> independents = new ArrayList<Integer>();
	/**
	 * Global indices, as returned by getAllVectorsCount's numbering.
	 */
	private ArrayList<Integer> dependents = new ArrayList<Integer>();
	/**
	 * Keyed by global vector index; an entry replaces the range computed from the vector's data.
	 */
	private TreeMap<Integer, DoubleRange> customRanges = new TreeMap<Integer, DoubleRange>();
	private TreeMap<Integer, ArrayList<Point>> customPoints = new TreeMap<Integer, ArrayList<Point>>();
	private boolean grid = true;
	private boolean discreteX;
	private boolean logX;
	private boolean showMarks;
	private int markOccurrence = 1;
	private boolean zeroOffsetY;
	private boolean commonY;
	private boolean multipleY;
	private boolean showDepsDescs = true;
	private boolean showTitle = true;
	/**
	 * A new spec plots vector 1 against vector 0.
	 */
	public PlotRenderingSpec(Plot plot) {
		this.plot = plot;
		independents.add(0);
		dependents.add(1);
		
	}
	
	/**
	 * With a null plot the indices are left as they are. Each dependent is fitted to
	 * 0..getAllVectorsCount()-1 and only the main independent to the main plot's own vector count;
	 * imported independents are not touched here.
	 */
	public void fix(Plots plots, Plot plot) {
		this.plot = plot;
		if (plot == null)
			return;
		plot.updateImportedPlots(plotImports, plots);
		int maxDep = getAllVectorsCount() - 1;
		for (int i = 0; i < dependents.size(); i++) 
			dependents.set(i, MathUtils.fix(dependents.get(i), 0, maxDep));
		independents.set(0, MathUtils.fix(independents.get(0), 0, plot.getVectors().size() - 1));
	}
	
	
	public boolean isCommonY() {
		return commonY;
	}
	public void setCommonY(boolean commonY) {
		this.commonY = commonY;
	}
	public ArrayList<Integer> getDependents() {
		return dependents;
	}
	public boolean isDiscreteX() {
		return discreteX;
	}
	public void setDiscreteX(boolean discreteX) {
		this.discreteX = discreteX;
	}
	public boolean isShowDepsDescs() {
		return showDepsDescs;
	}
	public boolean isShowTitle() {
		return showTitle;
	}
	public boolean isGrid() {
		return grid;
	}
	public ArrayList<Color> getColors() {
		return colors;
	}
	public void setGrid(boolean grid) {
		this.grid = grid;
	}
	public ArrayList<Integer> getIndependents() {
		return independents;
	}
	public boolean isLogX() {
		return logX;
	}
	public void setLogX(boolean logX) {
		this.logX = logX;
	}
	public int getMarkOccurrence() {
		return markOccurrence;
	}
	public void setMarkOccurrence(int markOccurrence) {
		this.markOccurrence = markOccurrence;
	}
	public boolean isMultipleY() {
		return multipleY;
	}
	public void setMultipleY(boolean multipleY) {
		this.multipleY = multipleY;
	}
	public Plot getPlot() {
		return plot;
	}
	public boolean isShowMarks() {
		return showMarks;
	}
	public void setShowMarks(boolean showMarks) {
		this.showMarks = showMarks;
	}
	public boolean isZeroOffsetY() {
		return zeroOffsetY;
	}
	public void setZeroOffsetY(boolean zeroOffsetY) {
		this.zeroOffsetY = zeroOffsetY;
	}
	
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
	public void setShowDepsDescs(boolean showDepsDescs) {
		this.showDepsDescs = showDepsDescs;
	}

	public DoubleRange getCustomRange(int index) {
		DoubleRange range = customRanges.get(index);
		if (range != null)
			return range;
		// Without an override the range starts from the vector's data range and is passed through
		// adjust once for each custom point's y.
		range = getVector(index).getRange();
		ArrayList<Point> points = customPoints.get(index);
		if (points != null)
			for (Point p : points)
				range = range.adjust(p.getY());
		return range;
	}
	
	private ArrayList<PlotImport> plotImports = new ArrayList<PlotImport>();
	private CursorSpec cursor; 
	private ArrayList<Color> colors = new ArrayList<Color>();

	/**
	 * Turns a per-plot independent into a global index by adding the sizes of everything before
	 * that plot: with a main plot of 3 vectors and imports of 4 and 5, plotIndex 2 gives 3 + 4 = 7
	 * plus independents[2].
	 */
	private int getIndexOfIndependent(int plotIndex) {
		if (plotIndex == 0)
			return independents.get(0).intValue();
		
		int index = plot.getVectors().size();
		int i;
		for (i = 0; i + 1 < plotIndex; i++)
			index += plot.getImportedPlots().get(i).getVectors().size();
		return index + independents.get(i + 1).intValue(); 
	}
	
	public DoubleRange getIndependentRange() {
		// Starts from the main plot's x range and adjusts it with the x range of each import, so
		// all tables share one x axis.
		DoubleRange range = getCustomRange(getIndexOfIndependent(0));
		for (int i = 0; i < plot.getImportedPlots().size(); i++)
			range = range.adjust(getCustomRange(getIndexOfIndependent(i + 1)));
		return range;
	}
	
	public IVector getIndependentVector(int dependent) {
		// The x vector is taken from the same table as the dependent, using that table's own
		// independent index.
		int i = getIndexOfTable(dependent);
		if (i == 0)
			return plot.getVectors().get(independents.get(0));
		else
			return plot.getImportedPlots().get(i - 1).getVectors().get(independents.get(i));
	}
	
	public int getAllVectorsCount() {
		if (plot == null)
			return 0;
		int d = plot.getVectors().size();
		for (Plot p : plot.getImportedPlots())
			d += p.getVectors().size();
		return d;
	}

	/**
	 * Maps a global vector index to 0 for the main plot or i + 1 for import i: with sizes 3, 4 and
	 * 5, index 8 drops to 5, then to 1 inside import 1, giving 2. The index must be below
	 * getAllVectorsCount().
	 */
	private int getIndexOfTable(int dependent) {
		int i = 0;
		if (dependent < plot.getVectors().size())
			return 0;
		dependent -= plot.getVectors().size();
		while (dependent >= plot.getImportedPlots().get(i).getVectors().size()) {
			dependent -= plot.getImportedPlots().get(i).getVectors().size();
			i++;
		}
		return i + 1;
	}

	public IVector getVector(int dependent) {
		return plot.getVector(dependent);
	}
	
	/**
	 * plotIndex is written so the reader can reattach the spec to the plot at that position.
	 * independents is written before any import element, so on reading the imports' x indices are
	 * already restored.
	 */
	public void writeXml(XmlWriter writer, int index) {
		writer.writeStartElement("renderingSpec");
		writer.writeElement("independents", "value", StringUtils.join(independents, ","));
		writer.writeElement("dependents", "value", StringUtils.join(dependents, ","));
		writer.writeElement("plotIndex", "value", String.valueOf(index));
		writer.writeElement("multipleY", "value", String.valueOf(multipleY));
		writer.writeElement("commonY", "value", String.valueOf(commonY));
		writer.writeElement("zeroOffsetY", "value", String.valueOf(zeroOffsetY));
		writer.writeElement("logX", "value", String.valueOf(logX));
		writer.writeElement("grid", "value", String.valueOf(grid));
		writer.writeElement("discreteX", "value", String.valueOf(discreteX));
		writer.writeElement("showMarks", "value", String.valueOf(showMarks));
		writer.writeElement("showTitle", "value", String.valueOf(showTitle));
		writer.writeElement("showDepsDescs", "value", String.valueOf(showDepsDescs));
		writer.writeElement("markOccurrence", "value", String.valueOf(markOccurrence));
		for (Map.Entry<Integer, DoubleRange> entry : customRanges.entrySet())
			writer.writeElement("customRange", "index", String.valueOf(entry.getKey()), "from", String.valueOf(entry.getValue().getFrom()), "to", String.valueOf(entry.getValue().getTo()));
		for (Map.Entry<Integer, ArrayList<Point>> entry : customPoints.entrySet()) {
			writer.writeStartElement("customPoints", "index", String.valueOf(entry.getKey()));
			for (Point p : entry.getValue()) 
				p.writePoint(writer, "point");
			writer.writeEndElement("customPoints");
		}
		for (PlotImport i : plotImports) 
			i.writeXml(writer);
		for (Color c : colors)
			writer.writeElement("color", "value", ColorManager.toString(c, true));
		writer.writeEndElement("renderingSpec");
	}
	

	
	/**
	 * Restores fields in place as each child element arrives; a customPoints element gets a nested
	 * handler that accepts only point children, and any unknown tag raises unexpectedTag.
	 */
	class XmlHandler extends ElementHandlerAdapter {
		private PlotsRenderingSpec.IntSetter setter;

		public XmlHandler(Plots plots, PlotsRenderingSpec.IntSetter setter) {
			this.setter = setter;
		}

		@Override
		public IElementHandler startChildElement(final String tagName, final Attributes attributes) {
			if ("independents".equals(tagName)) {
				PlotRenderingSpec.this.independents = ArrayUtils.parseIntegerList(attributes.getValue("value"));
			}
			else if ("dependents".equals(tagName)) {
				PlotRenderingSpec.this.dependents = ArrayUtils.parseIntegerList(attributes.getValue("value"));
			}
			else if ("plotIndex".equals(tagName)) {
				int index = Integer.parseInt(attributes.getValue("value"));  
				// The setter receives the index together with this spec, to bind it to a plot.
				setter.setInt(index, PlotRenderingSpec.this);
			}
			else if ("multipleY".equals(tagName)) {
				// A flag is true only for the exact text "true"; any other or missing value gives
				// false.
				PlotRenderingSpec.this.multipleY = "true".equals(attributes.getValue("value"));
			}
			else if ("commonY".equals(tagName)) {
				PlotRenderingSpec.this.commonY = "true".equals(attributes.getValue("value"));
			}
			else if ("zeroOffsetY".equals(tagName)) {
				PlotRenderingSpec.this.zeroOffsetY = "true".equals(attributes.getValue("value"));
			}
			else if ("logX".equals(tagName)) {  
				PlotRenderingSpec.this.logX = "true".equals(attributes.getValue("value"));
			}
			else if ("grid".equals(tagName)) {  
				PlotRenderingSpec.this.grid = "true".equals(attributes.getValue("value"));
			}
			else if ("discreteX".equals(tagName)) {
				PlotRenderingSpec.this.discreteX = "true".equals(attributes.getValue("value"));
			}
			else if ("showMarks".equals(tagName)) {
				PlotRenderingSpec.this.showMarks = "true".equals(attributes.getValue("value"));
			}
			else if ("showTitle".equals(tagName)) {
				PlotRenderingSpec.this.showTitle = "true".equals(attributes.getValue("value"));
			}
			else if ("showDepsDescs".equals(tagName)) {
				PlotRenderingSpec.this.showDepsDescs = "true".equals(attributes.getValue("value"));
			}
			else if ("markOccurrence".equals(tagName)) {
				PlotRenderingSpec.this.markOccurrence = Integer.parseInt(attributes.getValue("value"));
			}
			else if ("customRange".equals(tagName)) {
				PlotRenderingSpec.this.putCustomRange(Integer.parseInt(attributes.getValue("index")), DoubleRange.parse(attributes));
			}
			else if ("customPoints".equals(tagName)) {
				final int index = Integer.parseInt(attributes.getValue("index"));
				return new ElementHandlerAdapter() {
					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes) {
						if ("point".equals(tagName)) {
							// Points are collected under the index captured from the enclosing
							// customPoints element.
							CollectionUtils.addToArrayListMap(customPoints, index, Point.parsePoint(attributes));
							return NOP;
						}
						throw unexpectedTag(tagName);
					}
				};
			}
			else if ("import".equals(tagName)) {
				// The import's independent is already in the restored independents list.
				plotImports.add(new PlotImport(attributes));
			}
			else if ("color".equals(tagName)) {
				colors.add((Color)ColorManager.colorFromString(attributes.getValue("value"), Color.BLACK));
			}
			else throw unexpectedTag(tagName);
			return NOP;
		}
	}

	

	public void putCustomRange(int index, DoubleRange range) {
		customRanges.put(index, range);
	}
	
	public void addPlotImport(PlotImport pi) {
		plotImports.add(pi);
		addIndependent(pi.getIndependent());
	}

	public void addIndependent(int independent) {
		independents.add(independent);
	}
	
	public void setIndependent(int independent) {
		independents.set(0, independent);
	}

	/**
	 * The index lists and the two maps are copied so edits to them stay separate, but
	 * TreeMap.clone is shallow, so the point lists inside customPoints, along with plot,
	 * plotImports, colors and cursor, are shared with the original.
	 */
	public PlotRenderingSpec clone() {
		try {
			PlotRenderingSpec clone = (PlotRenderingSpec)super.clone();
			clone.independents = ((ArrayList<Integer>)independents.clone());
			clone.dependents = ((ArrayList<Integer>)dependents.clone());
			clone.customRanges = ((TreeMap<Integer, DoubleRange>)customRanges.clone());
			clone.customPoints = ((TreeMap<Integer, ArrayList<Point>>)customPoints.clone());
			return clone;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public Map<Integer, ArrayList<Point>> getCustomPoints() {
		return customPoints;
	}

	/**
	 * Shows one row per vector of the main plot, where the row number doubles as the vector index
	 * into customRanges. Edits are written into customRanges as each cell is committed; the
	 * dialog's result is returned.
	 */
	public boolean setCustomRanges() {
		final MyDialog dlg = new MyDialog("ranges");
		dlg.setTitle("Custom Ranges");
		final MyTable tableRanges = new MyTable();
		tableRanges.setShowGrid(true);
		Container cp = dlg.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(new JScrollPane(tableRanges), BorderLayout.CENTER);
		tableRanges.setModel(new SimpleTableModel<IVector>(new String[] {"Variable", "Min", "Max"}) {

			@Override
			public int getRowCount() {
				// Imported plots' vectors are not listed.
				return plot.getVectors().size();
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex > 0;
			}

			@Override
			public IVector getValueAt(int rowIndex, int columnIndex) {
				return plot.getVector(rowIndex);
			}
			
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				DoubleRange originalRange = getVector(rowIndex).getRange();
				DoubleRange range = getCustomRange(rowIndex);
				double value;
				try {
					value = Double.parseDouble(((String)aValue).trim());
				}
				catch (NumberFormatException e) {
					// Text that does not parse resets that bound to the vector's own value.
					value = columnIndex == 1 ? originalRange.getFrom() : originalRange.getTo();
				}
				// A new min is capped at the current max and a new max raised to the current min:
				// with 0..10, entering 15 as min gives 10..10.
				if (columnIndex == 1)
					range = new DoubleRange(Math.min(value, range.getTo()), range.getTo());
				else
					range = new DoubleRange(range.getFrom(), Math.max(value, range.getFrom()));
				// When the edit lands back on the data range the override is dropped, so the row
				// stops rendering bold.
				if (range.equals(originalRange))
					customRanges.remove(rowIndex);
				else
					customRanges.put(rowIndex, range);
			}
			
		});
		tableRanges.getColumnModel().getColumn(0).setCellRenderer(new SimpleTableCellRenderer() {
			protected String getCellText(Object value) {
				return ((IVector)value).getName();
			} 
			
		});
		tableRanges.getColumnModel().getColumn(1).setCellRenderer(new RangeRenderer(true));
		tableRanges.getColumnModel().getColumn(2).setCellRenderer(new RangeRenderer(false));
		tableRanges.getColumnModel().getColumn(1).setCellEditor(new RangeEditor(true));
		tableRanges.getColumnModel().getColumn(2).setCellEditor(new RangeEditor(false));
		
		cp.add(dlg.createOkCancelPanel(), BorderLayout.PAGE_END);


		return dlg.launchModal() ;
	}
	private class RangeEditor extends SimpleTableCellEditor {
		private boolean min;
		public RangeEditor(boolean min) {
	 		this.min = min;
		}
		public String getEditorText(JTable  table, int row, int column, Object value) {
			// The editor opens on the effective bound, custom or computed, as plain text.
			DoubleRange range = getCustomRange(row);
			return String.valueOf(min ? range.getFrom() : range.getTo());
		}
	}
	
	private class RangeRenderer extends SimpleTableCellRenderer {
		private boolean min;
		private Font font;
		public RangeRenderer(boolean min) {
			font = UIManager.getFont("Label.font").deriveFont(Font.PLAIN);
			this.min = min;
		}
		protected String getCellText(JTable table, Object value, int row, int column) {
			DoubleRange range = getCustomRange(row);
			return String.valueOf(min ? range.getFrom() : range.getTo());
		}
		protected Font getCellFont(JTable table, Object value, int row, int column) {
			Font font = this.font;
			// Rows with a stored override are drawn bold.
			if (customRanges.containsKey(row))
				font = font.deriveFont(Font.BOLD);
			return font;
		}
	}
	 

	
	public void setDependent(int index, boolean set) {
		if (set)
			dependents.add(index);
		else
			dependents.remove(Integer.valueOf(index));
	}

	/**
	 * One cursor position: the dependent it sits on plus its x and y values; setCursor replaces it
	 * whole.
	 */
	class CursorSpec {
		private int dependentIndex;
		private double independent;
		private double dependent;
		public CursorSpec(int dependentIndex, double independent, double dependent) {
			super();
			this.dependentIndex = dependentIndex;
			this.dependent = dependent;
			this.independent = independent;
		}
		public double getDependent() {
			return dependent;
		}
		public void setDependent(double dependent) {
			this.dependent = dependent;
		}
		public int getDependentindex() {
			return dependentIndex;
		}
		public void setDependentIndex(int dependentindex) {
			dependentIndex = dependentindex;
		}
		public double getIndependent() {
			return independent;
		}
		public void setIndependent(double independent) {
			this.independent = independent;
		} 
	}

	public void setCursor(int dependentIndex, double independent,  double dependent) {
		cursor = new CursorSpec(dependentIndex, independent, dependent);
	}
	
	public CursorSpec getCursor() {
		return cursor;
	}

	/**
	 * Takes semicolon-separated color specs; each token that does not parse becomes black, and
	 * null just leaves the list empty.
	 */
	public void setColors(String specs) {
		colors.clear();
		if (specs == null)
			return;
		String[] tokens = specs.split(";");
		for (String t : tokens) 
			colors.add((Color)ColorManager.colorFromString(t.trim(), Color.BLACK));
		
	}

}
