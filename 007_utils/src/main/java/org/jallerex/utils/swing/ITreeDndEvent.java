/*
 * Drag-and-drop event that also names the DragDropTree receiving the drop.
 */
package org.jallerex.utils.swing;

public interface ITreeDndEvent extends IDndEvent
{
   public DragDropTree getDropTree();
}
