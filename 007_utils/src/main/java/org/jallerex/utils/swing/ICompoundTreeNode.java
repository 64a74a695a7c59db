/*
 * Empty marker interface; it declares no methods for implementors to provide.
 */
package org.jallerex.utils.swing;

public interface ICompoundTreeNode
{

}
