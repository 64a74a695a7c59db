/*
 * Table model over an English Properties and a locale Properties, with the columns Key, English
 * and Localized. Rows are the sorted union of both key sets, leaving out the locale file's
 * "."-prefixed entries, which record the English text each translation was based on. Every cell of
 * a row returns the same kind of new PropertyEntry, and the renderer picks the field by column.
 */
package org.jallerex.utils.i18n;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.table.TableModel;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.swing.SimpleTableModel;

public class PropertyModel extends SimpleTableModel<PropertyEntry> implements TableModel {

    private Properties props;
    private String[] keys;
    private Properties baseProps;

    public PropertyModel(Properties baseProps, Properties props) {
        super("Key", "English", "Localized");
        this.props = props;
        this.baseProps = baseProps;
        TreeSet<Object> set = new TreeSet<Object>(baseProps.keySet());
        for (Object o : props.keySet()) {
            String key = (String) o;
            if (!key.startsWith(".")) {
                set.add(key);
            }
        }
        keys = set.toArray(new String[set.size()]);
    }

    public int getRowCount() {
        return keys.length;
    }

    /**
     * Only the Localized column is editable, and only for keys whose own name or some dotted
     * prefix of it is in the English set.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return (columnIndex == 2) && hasKey(keys[rowIndex]);
    }

    /**
     * Strips one trailing dotted segment per call: "menu.open.X" checks "menu.open.X", then
     * "menu.open", then "menu", and fails once no dot is left.
     */
    private boolean hasKey(String key) {
        if (baseProps.containsKey(key)) {
            return true;
        }
        int x = key.lastIndexOf('.');
        if (x == -1) {
            return false;
        }
        return hasKey(key.substring(0, x));
    }

    public PropertyEntry getValueAt(int rowIndex, int columnIndex) {
        return new PropertyEntry(keys[rowIndex],
                baseProps.getProperty(keys[rowIndex]),
                props.getProperty("." + keys[rowIndex]),
                props.getProperty(keys[rowIndex]));
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        String value = (String) aValue;
        // A null or empty value removes the translation, while its "." record stays in place.
        if ((value == null) || (value.length() == 0)) {
            props.remove(keys[rowIndex]);
        } else {
            props.setProperty(keys[rowIndex], value);
            // remember the English text this translation was made from, under the "."-prefixed key
            String base = baseProps.getProperty(keys[rowIndex]);
            if (base != null) {
                props.setProperty("." + keys[rowIndex], base);
            }
        }
    }

    public void addKey(String base, String key) {
        props.setProperty(key, base);
        keys = ArrayUtils.addValue(keys, key);
        Arrays.sort(keys);
        fireTableChanged();
    }
}
