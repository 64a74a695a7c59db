/*
 * Keeps one PlotRenderingSpec per plot index in a table filled on demand, plus a current index
 * that picks the plot and spec the accessors, dialog and XML methods act on. setVariables opens a
 * modal dialog whose combo boxes and checkbox table read and write the current spec directly
 * through custom models, so choices are stored as the user makes them. Picking another plot in the
 * top combo changes current and reinstalls the variable models. fix rebinds to a new Plots
 * collection, prunes specs whose index falls outside it and clamps current. writeXml and
 * xmlHandler save and restore only the current spec together with its index.
 */
package org.jallerex.plot;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.PublicCloneable;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.CheckRendererComponent;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleComboBoxModel;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTableModel;
import org.jallerex.utils.swing.ToggleTableCellEditor;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;

public class PlotsRenderingSpec implements PublicCloneable {

    /**
     * Keyed by plot index. Entries are created lazily by getCurrentSpec, added by the XML callback
     * and putRenderingSpec, and removed by fix when their index leaves the range.
     */
    private Hashtable<Integer, PlotRenderingSpec> specs = new Hashtable<>();
    private Plots plots;
    /**
     * Index of the plot being edited; it can point past the plots, in which case getPlot returns
     * null.
     */
    private int current;

    public void setCurrent(int current) {
        this.current = current;
    }


    public PlotsRenderingSpec(final Plots plots) {
        this.plots = plots;
    }

    /**
     * Leaves plots null, so getPlot returns null until fix supplies a collection.
     */
    public PlotsRenderingSpec() {
    }

    public boolean setVariables() {
        MyDialog dlg = new MyDialog();
        dlg.setModal(true);
        dlg.setTitle("Select Variables to Plot");

        MyTable tableDeps = new MyTable();
        MyComboBox comboIndep = new MyComboBox();
        // The models query the current spec on every call rather than caching, so the widgets
        // follow changes to current or to the spec.
        setVarsModels(comboIndep, tableDeps);

        Container cp = dlg.getContentPane();
        cp.setLayout(new GridBagLayout());
        GBContext context = new GBContext(1)
                .setWeightX(1)
                .setHfill();
        cp.add(new MyLabel("Result Table"), context.next());
        cp.add(createPlotListCombo(comboIndep, tableDeps), context.next());
        cp.add(Box.createVerticalStrut(5), context.next());
        cp.add(new MyLabel("Independent Variable"), context.next());
        cp.add(comboIndep, context.next());
        cp.add(Box.createVerticalStrut(5), context.next());
        cp.add(new MyLabel("Dependent Variables"), context.next());
        // Only the dependents table uses fillBoth and weighty 1, so any extra dialog height goes
        // to it.
        cp.add(new JScrollPane(tableDeps), context.fillBoth().weighty(1).next());
        cp.add(Box.createVerticalStrut(5), context.next());
        cp.add(dlg.createOkCancelPanel(), context.next());

        dlg.pack();

        // The dialog is modal, so this call blocks until it is closed and the return code is then
        // read.
        dlg.setVisible(true);
        
        return dlg.getReturnCode() == MyDialog.OK;
    }

    private void setVarsModels(MyComboBox comboIndep, MyTable tableDeps) {
        comboIndep.setModel(new SimpleComboBoxModel() {
            @Override
            public void setSelectedItem(Object anItem) {
                // Only slot 0 of the independents is read or written here; selecting an item
                // stores that vector's position in the plot's vector list.
                PlotsRenderingSpec.this.getCurrentSpec().getIndependents().set(0, getPlot().getVectors().indexOf(anItem));
            }

            @Override
            public Object getSelectedItem() {
                return PlotsRenderingSpec.this.getPlot().getVector(getCurrentSpec().getIndependents().get(0));
            }

            @Override
            public int getSize() {
                return PlotsRenderingSpec.this.getPlot().getVectors().size();
            }

            @Override
            public Object getElementAt(int index) {
                return PlotsRenderingSpec.this.getPlot().getVector(index);
            }
        });
        // One unnamed column; row i shows the plot's vector i.
        tableDeps.setModel(new SimpleTableModel<IVector>(new String[]{""}) {
            @Override
            public int getRowCount() {
                return getPlot().getVectors().size();
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Column 0 is the only column, so every cell is editable, which lets the toggle
                // editor receive clicks.
                return columnIndex == 0;
            }

            @Override
            public IVector getValueAt(int rowIndex, int columnIndex) {
                return getPlot().getVector(rowIndex);
            }
        });
        tableDeps.getColumnModel().getColumn(0).setCellRenderer(new CheckRendererComponent() {
            @Override
            protected boolean isSelected(Object value) {
                // A row is checked when its vector's position is among the current spec's
                // dependents.
                return PlotsRenderingSpec.this.getCurrentSpec().getDependents().contains(getPlot().getVectors().indexOf(value));
            }
        });
        tableDeps.getColumnModel().getColumn(0).setCellEditor(new ToggleTableCellEditor() {

            @Override
            protected void editorToggled(JTable table, Object value, boolean isSelected, int row, int column) {
                // Clicking flips membership of the vector's position in dependents; the Integer
                // cast makes remove take the value rather than a position.
                int index = getPlot().getVectors().indexOf(value);
                if (getCurrentSpec().getDependents().contains(index)) {
                    getCurrentSpec().getDependents().remove((Integer) index);
                } else {
                    getCurrentSpec().getDependents().add(index);
                }
                // Repaint so the checkbox renderer re-reads dependents for every row.
                table.repaint();
            }
        });
        // Hide table header
        tableDeps.setTableHeader(null);
    }

    private MyComboBox createPlotListCombo(final MyComboBox comboIndep, final MyTable tableDeps) {
        MyComboBox combo = new MyComboBox(new SimpleComboBoxModel() {
            @Override
            public void setSelectedItem(Object anItem) {
                // After current changes, the variable models are reinstalled so the independent
                // combo and dependents table show the newly chosen plot's vectors and spec.
                current = plots.indexOf(anItem);
                setVarsModels(comboIndep, tableDeps);
            }

            @Override
            public Object getSelectedItem() {
                return getPlot();
            }

            @Override
            public int getSize() {
                return plots.size();
            }

            @Override
            public Object getElementAt(int index) {
                return plots.get(index);
            }
        });

        combo.setRenderer(new SimpleListCellRenderer() {
            @Override
            protected String getCellText(Object value) {
                // Items are shown with their 1-based position, so the third plot whose text is
                // Temp appears as 3. Temp.
                return (plots.indexOf(value) + 1) + ". " + value;
            }
        });
        return combo;
    }

    public void writeXml(XmlWriter writer) {
        // Only the current spec is written, tagged with the current index.
        getCurrentSpec().writeXml(writer, current);
    }

    public IElementHandler xmlHandler() {
        // The spec with a null plot serves only to build the inner XmlHandler; the callback sets
        // current to the index it reports and stores the spec it passes under that index.
        PlotRenderingSpec spec = new PlotRenderingSpec(null);
        return spec.new XmlHandler(plots, new IntSetter() {
            @Override
            public void setInt(int value, PlotRenderingSpec spec) {
                current = value;
                specs.put(current, spec);
            }
        });
    }

    public Plot getPlot(final int index) {
        // Null when no plots are set or the index fails the MathUtils.isIn check against 0 and the
        // plot count.
        return plots != null && MathUtils.isIn(index, 0, plots.size()) ? plots.get(index) : null;
    }

    public Plot getPlot() {
        return getPlot(current);
    }

    public PlotRenderingSpec getCurrentSpec() {
        // Created on first access for the current index and bound to getPlot(current), which is
        // null if current is out of range.
        PlotRenderingSpec spec = specs.get(current);
        if (spec == null) {
            spec = new PlotRenderingSpec(getPlot(current));
            specs.put(current, spec);
        }
        return spec;
    }

    @Override
    public PlotsRenderingSpec clone() {
        try {
            PlotsRenderingSpec clone = (PlotsRenderingSpec) super.clone();
            // The specs table is deep-copied so editing the clone's specs leaves this object's
            // specs untouched.
            clone.specs = CollectionUtils.deepClone(specs);
            //clone.plots is shallow cloned
            return clone;
        } catch (CloneNotSupportedException e) {
            // Rethrown as an unchecked error so callers need not handle the checked exception.
            throw new InternalError();
        }
    }

    /**
     * A null collection is ignored, leaving plots, specs and current unchanged.
     */
    public void fix(Plots plots) {
        if (plots == null) {
            return;
        }
        this.plots = plots;

        // Removing through the iterator is what allows pruning while walking the Hashtable's key
        // set; surviving specs are re-fixed against the plot at their index.
        IntRange range = new IntRange(0, plots.size());

        for (Iterator<Integer> it = specs.keySet().iterator(); it
                .hasNext();) {
            int i = it.next();
            if (!range.contains(i)) {
                it.remove();
            } else {
                specs.get(i).fix(plots, plots.get(i));
            }
        }
        // Clamps current into 0..size-1; with no plots the upper bound is -1, and a -1 result is
        // turned into 0.
        current = MathUtils.fix(current, 0, plots.size() - 1);
        if (current == -1) {
            current = 0;
        }
    }

    /**
     * Replaces any spec already stored at this index.
     */
    public void putRenderingSpec(int index, PlotRenderingSpec spec) {
        specs.put(index, spec);
    }

    /**
     * Callback the XML handler uses to report the parsed index and its spec.
     */
    static interface IntSetter {
        public void setInt(int value, PlotRenderingSpec spec);
    }
}
