/*
 * A generic tree node with parent and child links.
 */
package org.jallerex.utils.swing;

import java.util.List;

public interface MyTreeNode<T extends MyTreeNode> {
    T getParent();

    List<? extends T> getChildren();
}
