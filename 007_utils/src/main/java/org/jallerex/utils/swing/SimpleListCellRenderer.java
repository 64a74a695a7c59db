package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EnumSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.UIManager;

import org.jallerex.utils.lang.ContextIconProvider;
import org.jallerex.utils.lang.FontProvider;
import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.lang.FormatProvider.Format;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.RendererContext;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.lang.TooltipProvider;
import org.jallerex.utils.xml.XmlWriter;

/**
 * Default implementation of a list cell renderer.
 * 
 */
public class SimpleListCellRenderer extends DefaultListCellRenderer
{
	/**
	 * Value of the most recently rendered cell, kept so getToolTipText can ask it for a tooltip.
	 */
	private Object value;
	/**
	 * Handed to ContextIconProvider by getCellIcon(Object); null unless given to the constructor
	 * or setContext.
	 */
	private Object context;

	/**
	 * Constructor.
	 */
	public SimpleListCellRenderer() {
		super();
	}

	/**
	 * Constructor with context.
	 * 
	 * @param context context passed as argument of {@link ContextIconProvider#getIcon(Object)} (see {@link #getCellIcon(Object)}).
	 */
	public SimpleListCellRenderer(Object context)
	{
		super();
		this.context = context;
	}

	/**
	 * Read once when the renderer is created. Used only when getCellForeground returns null.
	 */
	private Color textSel = UIManager.getColor("List.selectionForeground");
	private Color textFore = UIManager.getColor("List.textForeground");

	/*
	 * (non-Javadoc)
	 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The super call sets the default text, icon and colors first. The steps below overwrite
		// them, so they must stay after it.
		Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		Font font = getCellFont(list, value, index, isSelected, cellHasFocus);
		if (font != null)
			setFont(font);
		
		String text = getCellText(list, value, index, isSelected, cellHasFocus);
		setText(modifyText(getCellFormat(list, value, index, isSelected, cellHasFocus), text, isSelected));
		setIcon(getCellIcon(list, value, index, isSelected, cellHasFocus));

		Color fore = getCellForeground(list, value, index, isSelected, cellHasFocus);
		if (fore == null)
			fore = (isSelected ? textSel : textFore);
		setForeground(fore);

		// JList prepares the renderer for the hovered cell before asking it for a tooltip, so this
		// holds the value under the mouse.
		this.value = value;
		return comp;
	}

	/**
	 * Modifies the string to be displayed according to the format of the displayed value.
	 * 
	 * @param format list or table value format ({@link FormatProvider}).
	 * @param text string to be displayed.
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @return formatted string
	 */
	public static String modifyText(EnumSet<Format> format, String text, boolean isSelected) {
		// Null text stays null. Text is wrapped in HTML only if at least one format has a tag;
		// otherwise it is returned unchanged.
		if (text == null)
			return null;

		if (hasTextFormat(format)) {
			// Text already starting with <html> goes through removeRootElement instead of being
			// escaped, so its markup stays and can be nested inside the format tags.
			if (text.startsWith("<html>"))
				text = XmlWriter.removeRootElement(text);
			else
				text = XmlWriter.xmlEscape(text);
			// Each format with a tag wraps the result so far, so the last one in EnumSet (declaration) order
			// is outermost. Formats A then B give <B><A>text</A></B>.
			for (Format f : format)
				if (f.getTag() != null)
					text = getStartTag(f, isSelected) + text + "</" + f.getTag() + ">";
			text = "<html>" + text + "</html>";
		}
		return text;
	}

	/* return true if format has a text format (tag is not null) */
	private static boolean hasTextFormat(EnumSet<Format> format) {
		for (Format f : format)
			if (f.getTag() != null)
				return true;
		return false;
	}

	/* return string start tag for a format */
	private static String getStartTag(Format f, boolean isSelected) {
		// The style attribute is added only when the format gives one for this selection state,
		// e.g. <b style="..."> versus <b>.
		String style = f.getStyle(isSelected);
		return "<"
			+ f.getTag()
			+ (style != null ? " style=\""
					+ style + "\"" : "")
			+ ">";
	}

	/**
	 * Sets the context passed as argument of {@link ContextIconProvider#getIcon(Object)} (see {@link #getCellIcon(Object)}).
	 * @param context new context
	 * @return this
	 */
	public SimpleListCellRenderer setContext(Object context) {
		this.context = context;
		return this;
	}

	/**
	 * Returns the font with which to render the items string.
	 * @param list
	 * @param value value to display
	 * @param index cell index or <code>-1</code> if the value is not taken from the list's model
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @param cellHasFocus <code>true</code> if element renderer has focus
	 * @return font or <code>null</code>
	 */
	public Font getCellFont(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		return getCellFont(value);
	}

	/**
	 * Returns the format data of the item to be displayed.
	 * @param list
	 * @param value value to display
	 * @param index cell index or <code>-1</code> if the value is not taken from the list's model
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @param cellHasFocus <code>true</code> if element renderer has focus
	 * @return format data
	 * @see #getCellFormat(Object)
	 */
	public EnumSet<Format> getCellFormat(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		return getCellFormat(value);
	}

	/**
	 * Returns the format data of the item to be displayed.
	 * @param value value to display
	 * @return data data
	 */
	public EnumSet<Format> getCellFormat(Object value)
	{
		if (value instanceof FormatProvider)
			return ((FormatProvider) value).getFormat();
		else
			return EnumSet.noneOf(Format.class);
	}

	/**
	 * Returns the font with which to render the items string.
	 * @param value value to display
	 * @return font or <code>null</code>
	 */
	public Font getCellFont(Object value) {
		if (value instanceof FontProvider)
			return ((FontProvider) value).getFont();
		else
			return null;
	}

	/**
	 * Tooltip text.
	 * 
	 * @param value value to display
	 * @return tooltip text
	 * @see TooltipProvider
	 */
	protected String getCellTooltipText(Object value)
	{
		return (value instanceof TooltipProvider ? ((TooltipProvider) value).getTooltip(getLocale()) : null);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JLabel#getToolTipText()
	 */
	@Override
	public String getToolTipText()
	{
		// Falls back to the component's own tooltip when the value does not provide one.
		String text = getCellTooltipText(value);
		return (text != null ? text : super.getToolTipText());
	}

	/**
	 * Returns the string to be displayed.
	 * @param list
	 * @param value value to display
	 * @param index cell index or <code>-1</code> if the value is not taken from the list's model
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @param cellHasFocus <code>true</code> if element renderer has focus
	 * @return string to display
	 * @see #getCellText(Object)
	 */
	protected String getCellText(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		return getCellText(value);
	}

	/**
	 * Returns the string to be displayed.
	 * @see TitleProvider#getTitle(Locale)
	 * @see TitleProvider
	 * @param value value to display
	 * @return string to be displayed
	 */
	protected String getCellText(Object value)
	{
		if (value == null)
			return null;
		// A null value gives null text. Values that are not TitleProviders are shown through
		// String.valueOf.
		return (value instanceof TitleProvider ? ((TitleProvider) value).getTitle(getLocale()) : String.valueOf(value));
	}

	/**
	 * Returns the icon to be displayed.
	 * @param list
	 * @param value value to display
	 * @param index cell index or <code>-1</code> if the value is not taken from the list's model
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @param cellHasFocus <code>true</code> if element renderer has focus
	 * @return icon to display
	 * @see #getCellIcon(Object)
	 * @see ContextIconProvider#getIcon(Object)
	 */
	protected Icon getCellIcon(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// A ContextIconProvider gets a RendererContext describing this cell, not the stored
		// context.
		if (value instanceof ContextIconProvider)
			return ((ContextIconProvider) value).getIcon(new RendererContext(list, index, isSelected, cellHasFocus));
		else
			return getCellIcon(value);
	}

	/**
	 * Returns the icon to be displayed.
	 * @see IconProvider#getIcon()
	 * @see IconProvider
	 * @param value value to display
	 * @return icon to display
	 */
	protected Icon getCellIcon(Object value)
	{
		// IconProvider is checked first, so a value implementing both interfaces gets its
		// context-free icon here.
		if (value instanceof IconProvider)
			return ((IconProvider) value).getIcon();
		else if (value instanceof ContextIconProvider)
			return ((ContextIconProvider) value).getIcon(context);
		else
			return null;
	}

	/**
	 * Returns the forground with which to render the items string.
	 * @param list
	 * @param value value to display
	 * @param index cell index or <code>-1</code> if the value is not taken from the list's model
	 * @param isSelected <code>true</code> if element to be rendered is selected
	 * @param cellHasFocus <code>true</code> if element renderer has focus
	 * @return foreground
	 */	
	protected Color getCellForeground(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return null;
	}
}
