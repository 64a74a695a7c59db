/*
 * Renders a table cell as a horizontal Box that subclasses fill with their own child components.
 * Each call builds a new panel, applies the selection colours and the focus border, lets fillPanel
 * add children and then gives all children the chosen foreground colour. The cell text from the
 * getCellText chain is kept so that getTitle can return it, which MyTable uses when copying rows.
 * Tooltips come from whichever child lies under the mouse.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jallerex.utils.lang.TitleProvider;

public class PanelTableCellRenderer implements TableCellRenderer, TitleProvider {
    /**
     * Holds the text of the most recently rendered cell only, so getTitle is correct only right
     * after rendering that cell.
     */
    private String text;

    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, final int column) {
        Box panel = new Box(BoxLayout.X_AXIS) {
            @Override public String getToolTipText(MouseEvent event) {
                // Before hit-testing, the panel is sized to the cell's rectangle and laid out, so
                // the children's bounds match what is drawn. Every child must be a JComponent, or
                // the cast fails.
                setSize(table.getCellRect(row, column, false).getSize());
                doLayout();
                for(int i = 0; i < getComponentCount(); ++i) {
                    JComponent c = (JComponent) getComponent(i);
                    if(c.getBounds().contains(event.getX(), event.getY())) {
                        return c.getToolTipText();
                    }
                }
                return null;
            }
        };
        panel.setOpaque(true);
        text = getCellText(table, value, isSelected, hasFocus, row, column);
        final Color fore;
        if(isSelected) {
            fore = table.getSelectionForeground();
            panel.setBackground(table.getSelectionBackground());
        } else {
            fore = table.getForeground();
            panel.setForeground(table.getForeground());
            panel.setBackground(table.getBackground());
        }
        panel.setForeground(fore);

        Border border;
        if(hasFocus) {
            border = UIManager.getBorder("Table.focusCellHighlightBorder");
        } else {
            border = noFocusBorder;
        }
        panel.setBorder(border);

        fillPanel(panel, value);

        // This runs after fillPanel so that the children it added also get the selection or normal
        // foreground.
        for(int i = 0; i < panel.getComponentCount(); ++i) {
            panel.getComponent(i).setForeground(fore);
        }
        return panel;
    }

    /**
     * Each overload drops arguments and calls the next, ending in String.valueOf. A subclass can
     * override whichever one carries the data it needs.
     */
    protected String getCellText(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return getCellText(value, row, column);
    }

    protected String getCellText(Object value, int row, int column) {
        return getCellText(value);
    }

    protected String getCellText(Object value) {
        return String.valueOf(value);
    }

    protected void fillPanel(Box panel, Object value) {
    }

    private static final Border noFocusBorder = new EmptyBorder(0, 1, 0, 1);

    public String getTitle(Locale locale) {
        return text;
    }
}
