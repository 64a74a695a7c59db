package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EnumSet;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jallerex.utils.lang.FontProvider;
import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.lang.FormatProvider.Format;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.TitleProvider;

/**
 * Default implementation of a table cell renderer.
 * 
 */
public class SimpleTableCellRenderer implements TableCellRenderer
{
	/**
	 * Creates the renderer component.
	 * @return renderer component to use for rendering table cells.
	 */
	protected TableRendererComponent createRenderer()
	{
		// Called from a field initializer, so it runs before any subclass constructor body. An
		// override must not rely on subclass fields set in a constructor.
		return new MyTableCellRenderer(SimpleTableCellRenderer.this);
	}

	/**
	 * The renderer.
	 */
	protected TableRendererComponent renderer = createRenderer();
	/**
	 * If rendered as selected.
	 */
	protected boolean isSelected;
	/**
	 * Rendered table.
	 */
	protected JTable table;

	/**
	 * The empty (space) renderer.
	 */
	public static final TableCellRenderer BLANK = new SimpleTableCellRenderer() {
		// Non-null values show an empty string. Null values still show " " because wantsNullValue
		// stays false.
		@Override
		protected String getCellText(Object value) { return ""; }
	};

	/**
	 * Constructor.
	 */
	public SimpleTableCellRenderer() {
		super();
	}

	/**
	 * Implement this method for simpler initializations and to have passed the value, not a string only.
	 * 
	 * @see #getCellText(JTable, Object, int, int)
	 */
	public static abstract class Simpler extends SimpleTableCellRenderer {
		/**
		 * Constructor.
		 */
		public Simpler() {
			super();
		}
		/*
		 * (non-Javadoc)
		 * @see org.jallerex.utils.swing.SimpleTableCellRenderer#getCellText(javax.swing.JTable, java.lang.Object, int, int)
		 */
		@Override
		protected String getCellText(JTable table, Object value, int row, int column) {
			// Drops the table and position and forwards only the value to the abstract public
			// getCellText(Object).
			return getCellText(value);
		}
		/**
		 * @param value
		 * @return string to be displayed for object passed as argument
		 * @see #getCellText(JTable, Object, int, int)
		 */
		public abstract String getCellText(Object value);
	}

	/**
	 * Renderer providing a blank default text.
	 */
	public static class Null extends SimpleTableCellRenderer {
		/**
		 * Constructor.
		 */
		public Null() {
			super();
		}

		/**
		 * @return string to display
		 */
		protected String getCellText()
		{
			return " ";
		}
	}

	/**
	 * Returns string to display for specified object
	 * @param table table to render
	 * @param value object to get string for
	 * @param row row of table
	 * @param column column of table
	 * @return string to display for object passed as argument
	 */
	protected String getCellText(JTable table, Object value, int row, int column)
	{
		return getCellText(value);
	}

	/**
	 * Returns string to display for specified object
	 * @param value object to get string for
	 * @return string to display for object passed as argument
	 * @see #getCellText(JTable, Object, int, int)
	 */
	protected String getCellText(Object value)
	{
		// Reads the table field set by getTableCellRendererComponent, so it is valid only during
		// rendering. A null value reaches here only when wantsNullValue is true, and then a
		// subclass must handle it.
		if (value instanceof TitleProvider)
			return ((TitleProvider) value).getTitle(table.getLocale());
		return value.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Stored before any hook runs, because getCellText(Object) reads the table field.
		this.isSelected = isSelected;
		this.table = table;
		renderer.init(table, value, isSelected, hasFocus, row, column);
		
		String text;
		// A null value becomes a single space unless wantsNullValue asks for it to be rendered.
		text =
			(value == null && !wantsNullValue() ? " " : getCellText(table, value, row, column));

		EnumSet<Format> format = getCellFormat(table, value, row, column, isSelected, hasFocus);
		// Format.RIGHT sets alignment through a JLabel cast. getCellAlignment runs later, so any
		// value other than -1 from it takes precedence.
		if (format.contains(Format.RIGHT))
			((JLabel) renderer).setHorizontalAlignment(JLabel.RIGHT);
		renderer.setText(SimpleListCellRenderer.modifyText(format, text, isSelected));
		renderer.setIcon(getCellIcon(table, value, row, column));

		
		Font font = getCellFont(table, value, row, column);
		int ali = getCellAlignment(table, value, isSelected, hasFocus, row, column);
		if (ali != -1 && renderer instanceof JLabel)
			((JLabel) renderer).setHorizontalAlignment(ali);
		if (font != null)
			renderer.setFont(font);
		
		Border border = getCellBorder(table, value, isSelected, hasFocus, row, column);

		// The renderer from createRenderer must be a JComponent, or this cast fails.
		JComponent cRenderer = (JComponent) renderer;
		if (cRenderer instanceof JLabel)
		{
			// Table colors and the default borders are applied only to JLabel renderers. Other
			// renderers get only the hook border, which may be null.
			if (isSelected) {
				cRenderer.setForeground(table.getSelectionForeground());
				cRenderer.setBackground(table.getSelectionBackground());
			} else {
				cRenderer.setForeground(table.getForeground());
				cRenderer.setBackground(table.getBackground());
			}

			// A focused cell without its own border gets the look-and-feel focus border. Unfocused
			// cells get the 1-pixel empty noFocusBorder.
			if (hasFocus && border == null)
				border = UIManager.getBorder("Table.focusCellHighlightBorder");
			else if (border == null)
				border = noFocusBorder;
		}
		cRenderer.setBorder(border);

		// Hook colors are applied last, so they override the table defaults. The boolean variants
		// return null for selected cells, so selection colors are kept unless those variants are
		// overridden.
		Color foreColor = getCellForeground(table, value, isSelected, hasFocus, row, column);
		Color backColor = getCellBackground(table, value, isSelected, hasFocus, row, column);
		
		if (foreColor != null)
			((JComponent) renderer).setForeground(foreColor);
		if (backColor != null)
			((JComponent) renderer).setBackground(backColor);
		
		return (Component) renderer;
	}
	
	/**
	 * Returns icon to display for specified object
	 * @param table table to render
	 * @param value object to get icon for
	 * @param row row of table
	 * @param column column of table
	 * @return icon to display for object passed as argument
	 */
	protected Icon getCellIcon(JTable table, Object value, int row, int column)
	{
		return getCellIcon(value);
	}

	/**
	 * @param value object to get icon for
	 * @return icon to display for object passed as argument
	 * @see #getCellIcon(JTable, Object, int, int)
	 */
	protected Icon getCellIcon(Object value)
	{
		return (value instanceof IconProvider ? ((IconProvider) value).getIcon() : null);
	}

	/**
	 * Get cell foreground depending on is cell selected and has focus
	 * @param table table to render
	 * @param value object to get foreground for
	 * @param isSelected is selected
	 * @param hasFocus has focus
	 * @param row row in table
	 * @param column column in table
	 * @return foreground or <code>null</code>
	 * @see #getCellForeground(JTable, Object, int, int)
	 */
	protected Color getCellForeground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (isSelected)
			return null;
		else
			return getCellForeground(table, value, row, column);
	}
	
	/**
	 * @param table table to render
	 * @param value object to get foreground for
	 * @param row row in table
	 * @param column column in table
	 * @return foreground for cell identified by specified row and column
	 * @see #getCellForeground(JTable, Object, boolean, boolean, int, int)
	 */
	protected Color getCellForeground(JTable table, Object value, int row, int column)
	{
		return null;
	}

	/**
	 * Get cell border depending on is cell selected and has focus
	 * @param table table to render
	 * @param value object to get border for
	 * @param isSelected is selected
	 * @param hasFocus has focus
	 * @param row row in table
	 * @param column column in table
	 * @return border or <code>null</code>
	 */
	public Border getCellBorder(JTable table, Object value, boolean isSelected, boolean hasFocus, int  row, int column)
	{
		return null;
	}

	/**
	 * Get cell background depending on is cell selected and has focus.
	 * @param table table to render
	 * @param value object to get background for
	 * @param isSelected is selected
	 * @param hasFocus has focus
	 * @param row row in table
	 * @param column column in table
	 * @return background or <code>null</code>
	 * @see #getCellBackground(JTable, Object, int, int) 
	 */
	protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int  row, int column)
	{
		if (isSelected)
			return null;
		else
			return getCellBackground(table, value, row, column);
	}

	/**
	 * Get cell alignment depending on is cell selected and has focus
	 * @param table table to render
	 * @param value object to get background for
	 * @param isSelected is selected
	 * @param hasFocus has focus
	 * @param row row in table
	 * @param column column in table
	 * @return alignment or <code>-1</code> for default one
	 */
	protected int getCellAlignment(JTable table, Object value, boolean isSelected, boolean hasFocus, int  row, int column)
	{
		// -1 keeps the alignment already set, including one set by Format.RIGHT.
		return -1;
	}

	/**
	 * @param table table to render
	 * @param value object to get background for
	 * @param row row in table
	 * @param column column in table
	 * @return background for cell identified by specified row and column
	 * @see #getCellForeground(JTable, Object, boolean, boolean, int, int)
	 */
	protected Color getCellBackground(JTable table, Object value, int row, int column)
	{
		return null;
	}

	/**
	 * Returns the font with which to render the items string.
	 * @param table table to render
	 * @param value object to get font for
	 * @param row row of table
	 * @param column column of table
	 * @return font or <code>null</code>
	 */
	protected Font getCellFont(JTable table, Object value, int row, int column)
	{
		return getCellFont(value);
	}

	/**
	 * Returns the font with which to render the items string.
	 * @param value object to get font for
	 * @return font or <code>null</code>
	 */
	protected Font getCellFont(Object value)
	{
		if (value instanceof FontProvider)
			return ((FontProvider) value).getFont();
		else
			return null;
	}

	/**
	 * Returns the format data of the item to be displayed.
	 * @param table table to render
	 * @param value object to get format for
	 * @param row row of table
	 * @param column column of table
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @param hasFocus <code>true</code> if element renderer has focus
	 * @return data data
	 * @see #getCellFormat(Object)
	 * @see FormatProvider
	 */
	public EnumSet<Format> getCellFormat(JTable table, Object value, int row, int column, boolean isSelected, boolean hasFocus)
	{
		return getCellFormat(value);
	}

	/**
	 * Returns the format data of the item to be displayed.
	 * @param value object to get format for
	 * @return data data
	 * @see FormatProvider
	 */
	public EnumSet<Format> getCellFormat(Object value)
	{
		if (value instanceof FormatProvider)
			return ((FormatProvider) value).getFormat();
		else
			return EnumSet.noneOf(Format.class);
	}

	/**
	 * @param table table to render
	 * @param value object to get string for
	 * @param row row of table
	 * @param column column of table
	 * @return tooltip for cell identified by specified row and column
	 */
	protected String getCellTooltipText(JTable table, Object value, int row, int column)
	{
		return getCellTooltipText(value);
	}

	/**
	 * @param value object to get string for
	 * @return tooltip for cell identified by specified row and column
	 */
	protected String getCellTooltipText(Object value)
	{
		return null;
	}

	/**
	 * @return <code>true</code> if method of rendering should be called with <code>null</code> value parameter, <code>false</code> if
	 * object with <code>null</code> value should be represented as a blank.
	 */
	protected boolean wantsNullValue() {
		// Returning false shows null values as " " without calling getCellText.
		return false;
	}

	/** no focus border */
	public static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	/**
	 * @return font of this renderer.
	 */
	public Font getFont() {
		// Reports the shared renderer component's font, which may still be one set for an earlier
		// cell.
		return renderer.getFont();
	}
}
