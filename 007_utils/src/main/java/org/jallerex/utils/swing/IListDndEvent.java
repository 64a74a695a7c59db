/*
 * Drag-and-drop event that also names the DragDropList receiving the drop.
 */
package org.jallerex.utils.swing;

public interface IListDndEvent extends IDndEvent
{
   public DragDropList getDropList();
}
