/*
 * Drop target for DragDropList that leaves the decision about each drop to processDrop in a
 * subclass. While dragging, dragOver calls processDrop with drop false and either marks the
 * proposed position or refuses the drag. On drop it is called again with drop true, and a non-null
 * result triggers afterDrop with the recorded drag source. AWT events are wrapped in
 * SwingListDndEvent, so the same logic also takes IListDndEvent directly.
 */
package org.jallerex.utils.swing;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

public abstract class ListDropListener extends DropTargetAdapter
{

   public static class ProcessDropResult
   {
      /**
       * ACTION_NONE is the default, and dragOver treats it as refusing the drop.
       */
      public int action = DnDConstants.ACTION_NONE;

      public int pos;

      public ProcessDropResult()
      {
      }

      public ProcessDropResult(int pos)
      {
         this.pos = pos;
      }

      public ProcessDropResult(int action, int pos)
      {
         this.action = action;
         this.pos = pos;
      }
   }

   protected Point location;

   protected Object dragSource;

   Point oldLocation;

   DragDropList dropList;

   @Override
   public void dragExit(DropTargetEvent dte)
   {
      DragDropTree tree = new SwingListDndEvent(dte).getDropTree();
      if (tree != null)
      {
         tree.setDropPosition(null);
         tree.resetHint();
      }
      if (dropList != null)
         dropList.setDropPosition(null);
   }

   @Override
   public void drop(DropTargetDropEvent dtde)
   {
      drop(new SwingListDndEvent(dtde));
   }

   public void drop(IListDndEvent dtde)
   {
      // Processing needs a location recorded by an earlier dragOver; processDrop then gets null
      // and must rely on the location field.
      ProcessDropResult result = location != null ? processDrop(dtde, true, dtde.getDropAction(),
            null) : null;
      if (result != null)
      {
         DragDropList list = dtde.getDropList();
         list.afterDrop(dragSource);
      }
      // The marker is cleared and completion reported whatever processDrop returned.
      dtde.getDropList().setDropPosition(null);
      dtde.dropComplete(true);
      oldLocation = null;
   }

   @Override
   public void dragOver(DropTargetDragEvent dtde)
   {
      dragOver(new SwingListDndEvent(dtde));
   }

   public void dragOver(IListDndEvent dtde)
   {
      dropList = dtde.getDropList();
      if (dropList == null)
         return;
      location = dtde.getLocation();
      ProcessDropResult result = processDrop(dtde, false, dtde.getDropAction(), dtde.getLocation());
      if (result == null || result.action == DnDConstants.ACTION_NONE)
      {
         dropList.setDropPosition(null);
         dtde.acceptDrag(DnDConstants.ACTION_NONE);
      }
      else
      {
         dropList.setDropPosition(result.pos);
         dtde.acceptDrag(dtde.getDropAction());
      }
   }

   void setDragSource(Object dragSource)
   {
      this.dragSource = dragSource;
   }

   protected int getDestIndex(IListDndEvent e)
   {
      DragDropList list = e.getDropList();
      int size = list.getModel().getSize();
      // An empty list gives -1.
      if (size == 0)
         return -1;
      // Over the last item and closer to its bottom edge, the index becomes size, meaning after
      // the end: with the cell at y 40, height 20 and the pointer at y 55, 5 < 15 gives size.
      int index = list.getItemIndex(location);
      if (index == size - 1)
      {
         Rectangle bounds = list.getCellBounds(index, index);
         if (Math.abs(bounds.y + bounds.height - location.y) < Math.abs(bounds.y - location.y))
         {
            index++;
         }
      }
      return index;
   }

   protected abstract ProcessDropResult processDrop(IListDndEvent e, boolean drop, int dropAction,
         Point location);

   public Object getDragSource()
   {
      return dragSource;
   }
}
