/*
 * Tree renderer that takes a node's text, icon, font, tooltip, format and foreground from optional
 * provider interfaces the value may implement, with each lookup overridable. Each call configures
 * one shared renderer component and remembers the value for getToolTipText. Nodes reporting
 * themselves disabled through StateProvider get a grayed image icon and the look-and-feel's
 * disabled label color.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EnumSet;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

import org.jallerex.utils.lang.FontProvider;
import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.LazyIcon;
import org.jallerex.utils.lang.StateProvider;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.lang.TooltipProvider;

public class SimpleTreeCellRenderer implements TreeCellRenderer {

	/**
	 * Both colors are read from UIManager once, when the renderer is constructed.
	 */
	private Color textSel = UIManager.getColor("Tree.selectionForeground");
	private Color textFore = UIManager.getColor("Tree.textForeground");

	/**
	 * TitleProvider values are titled in the tree's locale. Any other value goes through
	 * String.valueOf, so a null value shows as "null".
	 */
	protected String getCellText(JTree table, int row, boolean selected,
			boolean expanded, Object value) {
		if (value instanceof TitleProvider) {
			return ((TitleProvider) value).getTitle(table.getLocale());
		}
		return String.valueOf(value);
	}

	TreeRendererComponent renderer = createRenderer();

	protected TreeRendererComponent createRenderer() {
		return new MyTreeCellRenderer();
	}

	protected Icon getCellIcon(JTree table, int row, boolean expanded,
			Object value) {
		if (value instanceof IconProvider)
			return ((IconProvider) value).getIcon();
		return null;
	}

	protected Font getCellFont(JTree table, int row, boolean expanded,
			Object value) {
		if (value instanceof FontProvider) {
			return ((FontProvider) value).getFont();
		}
		return null;
	}

	/**
	 * The index parameter receives the row, and this overload simply delegates to the value-only
	 * one.
	 */
	public EnumSet<FormatProvider.Format> getCellFormat(JTree tree,
			Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return getCellFormat(value);
	}

	public EnumSet<FormatProvider.Format> getCellFormat(Object value) {
		if (value instanceof FormatProvider)
			return ((FormatProvider) value).getFormat();
		return EnumSet.noneOf(FormatProvider.Format.class);
	}

	protected String getCellTooltipText(JTree table, int row, boolean expanded,
			Object value) {
		if (value instanceof TooltipProvider) {
			return ((TooltipProvider) value).getTooltip(table.getLocale());
		}
		return null;
	}

	protected Font font = UIManager.getFont("Tree.font");

	private Object value;

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Kept so that getToolTipText can answer for the value rendered most recently.
		this.value = value;
		renderer.init(tree, value, selected, hasFocus, row, leaf, expanded);
		renderer.setText(SimpleListCellRenderer.modifyText(getCellFormat(tree,
				value, row, selected, hasFocus), getCellText(tree, row,
				selected, expanded, value), selected));
		Icon icon = getCellIcon(tree, row, expanded, value);
		// The icon is resolved first. Only a resolved ImageIcon is replaced by a GrayFilter copy,
		// and any other icon is shown unchanged.
		boolean disabled = value instanceof StateProvider
				&& ((StateProvider) value).isDisabled();
		if (disabled) {
			icon = LazyIcon.resolve(icon);
			if (icon instanceof ImageIcon) {
				icon = new ImageIcon(GrayFilter
						.createDisabledImage(((ImageIcon) icon).getImage()));
			}
		}
		renderer.setIcon(icon);

		// A null font leaves the renderer with whatever font it already has.
		Font font = getCellFont(tree, row, expanded, value);
		if (font != null)
			renderer.setFont(font);

		renderer.setToolTipText(getCellTooltipText(tree, row, expanded, value));

		Component jRenderer = (Component) renderer;
		// A non-null color from getCellForeground takes priority over the selection state. For
		// example, a disabled node that is selected still gets the disabled color, not textSel.
		Color fore = getCellForeground(tree, value, selected, expanded, leaf,
				row, hasFocus);
		if (fore == null)
			fore = selected ? textSel : textFore;
		jRenderer.setForeground(fore);

		return (Component) renderer;
	}

	protected Color getCellForeground(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		if (value instanceof StateProvider
				&& ((StateProvider) value).isDisabled()) {
			return UIManager.getColor("Label.disabledForeground");
		}
		return null;
	}

	private static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public Font getFont() {
		return renderer.getFont();
	}

	/**
	 * Passes a null locale, unlike getCellTooltipText, which uses the tree's locale.
	 */
	public String getToolTipText() {
		if (value instanceof TooltipProvider) {
			return ((TooltipProvider) value).getTooltip(null);
		}
		return null;
	}

}
