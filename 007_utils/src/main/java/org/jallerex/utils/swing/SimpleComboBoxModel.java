package org.jallerex.utils.swing;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Convenience class for a {@link ComboBoxModel}.
 * 
 */
public abstract class SimpleComboBoxModel implements ComboBoxModel
{
	/**
	 * Constructor.
	 */
	public SimpleComboBoxModel() {
		super();
	}

	private ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
	/**
	 * Snapshot of the listener list, reused by every fire until an add or remove clears it. A
	 * listener that registers or unregisters while being notified does not disturb the loop in
	 * progress.
	 */
	private ArrayList<ListDataListener> listenersCopy;

	private ArrayList<ListDataListener> getListenersCopy()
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
		// Every change is reported as one CONTENTS_CHANGED event with indices 0 through getSize()-1.
		for (ListDataListener listener : getListenersCopy())
			listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED,
					0, getSize()-1));
	}
}
