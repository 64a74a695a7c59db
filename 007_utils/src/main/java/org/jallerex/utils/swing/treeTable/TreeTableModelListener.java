/*
 * Declares an interface with no methods, so implementing it adds no behavior.
 */
package org.jallerex.utils.swing.treeTable;

public interface TreeTableModelListener {

}
