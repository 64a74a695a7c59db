/*
 * Base table cell renderer that adds two hooks to SimpleTableCellRenderer: Formula values get a
 * small red "A" icon, and the font is italic when the renderer is marked inherited and bold
 * otherwise. Subclasses reuse these hooks and the locale of the underlying renderer component.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTableCellRenderer;

/**
 * Base cell renderer; marks formulas with an icon and shows inherited values in italics.
 */
public class RendererBase extends SimpleTableCellRenderer {

	private boolean inherited;

	public RendererBase(boolean inherited) {
		this.inherited = inherited;
	}

	public RendererBase() {
	}
	
	/**
	 * The icon reads the renderer's isSelected and table when it paints, so on a selected row it
	 * uses the table's selection foreground instead of red; the original font is restored
	 * afterwards so later painting is not affected.
	 */
	protected Icon getCellIcon(Object value){
		if (value instanceof Formula){
			return new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
					Font oldFont = g.getFont();
					g.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
					if (isSelected)
						g.setColor(table.getSelectionForeground());
					else
						g.setColor(Color.RED);
					MySwingUtils.setTextAntialiasing(g, true);
					g.drawString("A", x + 2, y + 8);
					g.setFont(oldFont);
				}
	
				public int getIconWidth() {
					return 8;
				}
	
				public int getIconHeight() {
					return 8;
				}
			};
		}
		return super.getCellIcon(value);
	}

	protected Font getCellFont(JTable table, Object value, int row, int column){
	    // The table, value, row and column are ignored; only the inherited flag picks italic or
	    // bold.
	    return LABEL_FONT.deriveFont(isInheried() ? Font.ITALIC : Font.BOLD);
	}

	/**
	 * Read once from the look and feel when the class loads.
	 */
	public static final Font LABEL_FONT = UIManager.getFont("Label.font").deriveFont(Font.PLAIN);

	protected boolean isInheried() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	protected Locale getLocale() {
		return ((JComponent)renderer).getLocale();
	}
}
