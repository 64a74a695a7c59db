/*
 * Drag-and-drop event abstraction giving location, context, offered action and data, plus calls to
 * accept a drag or report a finished drop.
 */
package org.jallerex.utils.swing;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetContext;

public interface IDndEvent
{
   public Point getLocation();

   public DropTargetContext getContext();   
   
   public int getDropAction();

   public Transferable getTransferable();
   
   public void acceptDrag(int dropAction);
   
   void dropComplete(boolean success);
}
