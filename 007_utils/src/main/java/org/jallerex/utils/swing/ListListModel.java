/*
 * List model backed by a java.util.List, whose mutators change the list and fire the matching add,
 * remove or change events. Every method reaches the list through getList, so overriding it swaps
 * the backing list; writes cast it to List<T>, so it must accept T.
 */
package org.jallerex.utils.swing;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;

public class ListListModel<T> extends SimpleListModel<T>
{

   private List<? extends T> list;

   public ListListModel()
   {
   }

   public ListListModel(List<? extends T> list)
   {
      this.list = list;
   }

   public ListListModel(Iterable<? extends T> iterable)
   {
      this.list = CollectionUtils.createList(iterable);
   }

   @Override
   public int getSize()
   {
      return getList().size();
   }

   protected List<? extends T> getList()
   {
      return list;
   }

   @Override
   public T getElementAt(int index)
   {
      return getList().get(index);
   }

   public List<T> deleteItems(int[] items)
   {
      IntRange[] ranges = ArrayUtils.getContinuousRanges(items);
      LinkedList<T> deleted = new LinkedList<T>();
      if (ranges.length > 0)
      {
         // Ranges are removed last first so earlier removals do not shift later ones, and each
         // removed run is prepended so the result keeps list order.
         for (IntRange range : ArrayUtils.reverse(ranges))
         {
            List<? extends T> subList = getList().subList(range.getFrom(), range.getTo());
            deleted.addAll(0, subList);
            subList.clear();
            fireItemsRemoved(range);
         }
      }
      return deleted;
   }

   public void addItem(T item)
   {
      int index = getList().size();
      ((List<T>) getList()).add(item);
      fireItemAdded(index);
   }

   public void addItem(int index, T item)
   {
      ((List<T>) getList()).add(index, item);
      fireItemAdded(index);
   }

   public void setItem(int index, T item)
   {
      ((List<T>) getList()).set(index, item);
      fireItemChanged(index);
   }

   public void addItems(T[] items)
   {
      addItems(getList().size(), items);
   }

   public void addItems(int index, T[] items)
   {
      ((List<T>) getList()).addAll(index, Arrays.asList(items));
      fireItemsAdded(index, index + items.length - 1);
   }

   public void addItems(T[] items, int[] indices)
   {
      IntRange[] ranges = ArrayUtils.getContinuousRanges(indices);
      List<T> addList = Arrays.asList(items);
      int offset = 0;
      if (ranges.length > 0)
      {
         // Items are consumed in order, each range taking the next getWidth items at its start.
         // Indices are positions after insertion, so items [x, y, z] with indices {0, 1, 4} end up
         // at 0, 1 and 4 when the ranges come in ascending order.
         for (IntRange range : ranges)
         {
            ((List<T>) getList()).addAll(range.getFrom(), addList.subList(offset, offset + range.getWidth()));
            offset += range.getWidth();
            fireItemsAdded(range);
         }
      }
   }

   public void fireItemChanged(T item)
   {
      // Finds the item by indexOf, so the first equal element is reported.
      int index = getList().indexOf(item);
      for (ListDataListener listener : getListenersCopy())
         listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED,
               index, index));
   }
}
