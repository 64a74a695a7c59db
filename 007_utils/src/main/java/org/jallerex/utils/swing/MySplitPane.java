/*
 * A transparent split pane with continuous layout. Its static factories nest a list of components
 * into a chain of two-way splits that all share one orientation. `createSplit` pairs the first
 * component with a split built from the rest, recursing until it reaches the last component.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JSplitPane;

public class MySplitPane extends JSplitPane {
    public MySplitPane(int newOrientation, Component newLeftComponent,
                       Component newRightComponent) {
        super(newOrientation, newLeftComponent, newRightComponent);
        setOpaque(false);
        setContinuousLayout(true);
    }

    public MySplitPane(int newOrientation, Component newLeftComponent,
                        Component newRightComponent, double weight) {
         super(newOrientation, newLeftComponent, newRightComponent);            
         setOpaque(false);
         setContinuousLayout(true);
         // The resize weight is the share of extra space given to the left or top component; 0.5
         // splits it evenly.
         setResizeWeight(weight);
    }

    public static MySplitPane createHorizontalSplit(Component... components) {
        return createHorizontalSplit(Arrays.asList(components));
    }

    public static MySplitPane createVerticalSplit(Component... components) {
        return createVerticalSplit(Arrays.asList(components));
    }

    public static MySplitPane createHorizontalSplit(List<Component> components) {
        // With a single component, `createSplit` returns that component unwrapped, so this cast
        // throws ClassCastException.
        return (MySplitPane) createSplit(components, HORIZONTAL_SPLIT, 0);
    }

    public static MySplitPane createVerticalSplit(List<Component> components) {
        return (MySplitPane) createSplit(components, VERTICAL_SPLIT , 0);
    }

    private static Component createSplit(List<Component> components, int type, int index) {
        Component head = components.get(index);
        // The recursion stops when the head is the same object as the last element. For components
        // A, B and C this builds split(A, split(B, C)). If the last component also appears earlier
        // in the list, the chain ends at that earlier position.
        if (head == components.get(components.size() - 1)) {
            return head;
        }

        MySplitPane split = new MySplitPane(type, head, createSplit(components, type, index + 1));
        // Every split this builds has its border removed, the outermost one included.
        split.setBorder(null);
        return split;
    }

    public MySplitPane eraseBorder() {
        setBorder(null);
        return this;
    }
}
