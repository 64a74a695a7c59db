package org.jallerex.utils.swing;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jallerex.utils.lang.IntRange;

/**
 * Convenience class for simple list models whith modifiable items.
 * 
 * @param <T> list item type
 */
public abstract class SimpleListModel<T> implements ListModel, ComboBoxModel
{
	/**
	 * Snapshot of the listener list, rebuilt lazily after any add or remove. A listener that
	 * changes registration during a fire does not affect the loop in progress.
	 */
	private ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
	private ArrayList<ListDataListener> listenersCopy;

	/**
	 * Constructor.
	 */
	public SimpleListModel() {
		super();
	}

	/**
	 * Returns list of {@link ListDataListener}s.
	 * 
	 * @return list of {@link ListDataListener}s
	 */
	protected ArrayList<ListDataListener> getListenersCopy()
	{
		if (listenersCopy == null)
			listenersCopy = new ArrayList<ListDataListener>(listeners);
		return listenersCopy;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
	 */
	public void addListDataListener(ListDataListener l)	{
		listenersCopy = null;
		listeners.add(l);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
	 */
	public void removeListDataListener(ListDataListener l)	{
		listenersCopy = null;
		listeners.remove(l);
	}
	
	/**
	 * Inform listeners about list changes.
	 */
	public void fireListChanged()	{
		// Reports the whole list as changed: indices 0 through getSize()-1.
		for (ListDataListener listener : getListenersCopy())
			listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()-1));
	}

	/**
	 * Inform listeners about list items removal.
	 * 
	 * @param firstItem first removed item
	 * @param lastItem last removed item
	 */
	public void fireItemsRemoved(int firstItem, int lastItem) {
		for (ListDataListener listener : getListenersCopy())
			listener.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, firstItem, lastItem));
	}

	/**
	 * Inform listeners about removed list items.
	 * 
	 * @param range items
	 */
	public void fireItemsRemoved(IntRange range) {
		// The range end is treated as exclusive, while events use inclusive bounds. A range from 2
		// to 5 reports items 2 to 4.
		fireItemsRemoved(range.getFrom(), range.getTo()-1);
	}

	/**
	 * Inform listeners about added list items.
	 * 
	 * @param firstItem first added item
	 * @param lastItem last added item
	 */
	public void fireItemsAdded(int firstItem, int lastItem) {
		for (ListDataListener listener : getListenersCopy())
			listener.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, firstItem, lastItem));
	}

	/**
	 * Inform listeners about added list items.
	 * 
	 * @param range items
	 */
	public void fireItemsAdded(IntRange range) {
		// Same conversion as for removal: a range from 0 to 3 reports items 0 to 2 as added.
		fireItemsAdded(range.getFrom(), range.getTo()-1);
	}

	/**
	 * Inform listeners about item change.
	 * 
	 * @param item item changed
	 */
	public void fireItemChanged(int item)	{
		fireItemsChanged(item, item);
	}

	/**
	 * Inform listeners about items change.
	 * 
	 * @param firstItem first changed item
	 * @param lastItem last changed item
	 */
	public void fireItemsChanged(int firstItem, int lastItem)	{
		for (ListDataListener listener : getListenersCopy())
			listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, firstItem, lastItem));
	}

	/**
	 * Inform listeners about added item.
	 * 
	 * @param item item added
	 */
	public void fireItemAdded(int item)	{
		// A single item is reported as the interval item..item.
		fireItemsAdded(item, item);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public abstract T getElementAt(int index);

	/**
	 * Setting selected item is not supported.
	 */
	public void setSelectedItem(Object anItem) {
		// Selection is not supported. A subclass used as a combo box model must override this and
		// getSelectedItem.
		throw new UnsupportedOperationException();
	}

	/**
	 * Selected item is not supported.
	 */
	public T getSelectedItem() {
		throw new UnsupportedOperationException();
	}
}
