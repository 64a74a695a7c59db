/*
 * Renders PropertyEntry cells: column 0 shows the key, column 1 the English text and column 2 the
 * translation. Colours flag each row's state, and outdated translations get a tooltip comparing
 * the old and the new English.
 */
package org.jallerex.utils.i18n;

import java.awt.Color;

import javax.swing.JTable;

import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.xml.XmlWriter;

public class PropertyRenderer extends SimpleTableCellRenderer {

    @Override
    protected String getCellText(JTable table, Object value, int row, int column) {
        PropertyEntry entry = (PropertyEntry) value;
        if (entry == null) {
            return "x";
        }
        switch (column) {
            case 0:
                return entry.getKey();
            case 1:
                return entry.getCurrentMaster();
            case 2:
                return entry.getCurrentLocalized();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected Color getCellForeground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The checks run in order. Keys without English text are grey in every column, and
        // untranslated keys are blue, or yellow when selected. A translation whose recorded
        // English differs from the current English is red in the Localized column only; anything
        // else gets null.
        PropertyEntry entry = (PropertyEntry) value;
        if (entry == null) {
            return null;
        } else if (entry.isDeleted()) {
            return Color.GRAY;
        } else if (entry.getCurrentLocalized() == null) {
            return isSelected ? Color.YELLOW : Color.BLUE;
        } else if (!entry.isUpToDate() && (column == 2)) {
            return Color.RED;
        }
        return null;
    }

    @Override
    protected String getCellTooltipText(JTable table, Object value, int row, int column) {
        PropertyEntry entry = (PropertyEntry) value;
        // The recorded English is shown in red above the current English in blue, each escaped
        // before being placed in the HTML markup.
        if ((entry != null) && !entry.isUpToDate() && (entry.getCurrentLocalized() != null)) {
            return "<html><font color=\"red\">" + XmlWriter.xmlEscape(entry.getLastMaster()) + "</font><br>"
                    + "<font color=\"blue\">" + XmlWriter.xmlEscape(entry.getCurrentMaster()) + "</font></html>";
        }
        return null;
    }
}
