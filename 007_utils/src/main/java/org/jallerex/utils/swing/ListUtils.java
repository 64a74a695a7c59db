/*
 * Turns a JList into a check list backed by a Set. The renderer draws each item as checked when
 * the set contains it, and a mouse listener toggles membership when the left button is pressed
 * near the left edge of a cell. Both work on the same set object, so the caller's set is the
 * selection state.
 */
package org.jallerex.utils.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class ListUtils{
    /**
     * Эту фигню запиливаем в тот компонент, где "лежат" selectedValues
     */
    public static class ListCheckRenderer extends CheckRendererComponent {
        private Set<?> selected;
        public ListCheckRenderer(Set<?> selected) {
            this.selected = selected;
        }

        @Override
        protected boolean isSelected(Object value) {
            return selected.contains(value);
        }

        @Override
        protected String getCellText(Object value) {
            return String.valueOf(value);
        }
    }

    public static <T> void installToggleEditor(
            final JList list, final Set<T> selected) {
        installToggleEditor(list, selected, (Runnable)null, null);
    }

    public static <T> void installToggleEditor(
    		final JList list, final Set<T> selected, Runnable action) {
    	installToggleEditor(list, selected, action, null);
    }

    public static <T> void installToggleEditor(
            final JList list, final Set<T> selected, ListCellRenderer renderer) {
        installToggleEditor(list, selected, null, renderer);
    }

    public static <T> void installToggleEditor(
    		final JList list, final Set<T> selected, final Runnable action, ListCellRenderer renderer) {
    	// A renderer that is passed in is used as is; the set-based check renderer is installed
    	// only when none is given.
    	if(renderer == null) renderer = new ListCheckRenderer(selected);
        list.setCellRenderer(renderer);
        MouseAdapter listener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only left-button presses with x below 16 (for example x = 10) toggle; all other
                // presses are left unconsumed.
                if (e.getX() < 16 && e.getButton() == MouseEvent.BUTTON1) {
                    int index = list.locationToIndex(e.getPoint());
                    ListModel model = list.getModel();
                    // locationToIndex gives -1 when there is no cell to hit, so this check also
                    // covers an empty list.
                    if (index >= 0 && index < model.getSize()) {
                        T value = (T)model.getElementAt(index);
                        if (selected.contains(value))
                            selected.remove(value);
                        else
                            selected.add(value);
                        // Only a SimpleListModel is told to redraw the toggled row; other models
                        // get no change event here.
                        if (model instanceof SimpleListModel) {
                            ((SimpleListModel) model).fireItemChanged(index);
                        }
                        // The action runs after the set has changed, so it sees the new
                        // membership.
                        e.consume();
                        if(action != null) action.run();
                    }
                }
            }

        };
        list.addMouseListener(listener);
    }
}
