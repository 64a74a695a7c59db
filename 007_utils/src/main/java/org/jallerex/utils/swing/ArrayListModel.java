/*
 * Backs a JList or JComboBox with a java.util.List and one selected item, and notifies registered
 * ListDataListeners each time setSelectedItem is called. The list is used as given, wrapped around
 * an array, or built from an Iterable, and is only read here.
 */
package org.jallerex.utils.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jallerex.utils.lang.CollectionUtils;

/**
 * ListやComboBoxで列挙可能項目を選択させるための汎用モデル
 */
public class ArrayListModel<T> implements ListModel, ComboBoxModel {
	/**  列挙可能項目を保持するリスト */
	private List<T> list;
	
	private T selectedItem=null;

	public ArrayListModel(ArrayList<T> list) {
		this.list = list;
	}

	public ArrayListModel(T[] items) {
		// Arrays.asList is backed by the given array, so later writes to that array show up in the
		// model.
		list = Arrays.asList(items);
	}
	
	/**
	 * @param items
	 */
	public ArrayListModel(Iterable<T> items) {
		list = CollectionUtils.createList(items);
	}

	public int getSize() {
		return list.size();
	}

	public Object getElementAt(int index) {
		return list.get(index);
	}

    ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
    ArrayList<ListDataListener> listenersCopy;

    /**
     * Notification walks this snapshot, which is rebuilt only after an add or remove, so listeners
     * that change the listener list mid-loop don't disturb it.
     */
    private ArrayList getListenersCopy() {
        if (listenersCopy == null) {
            listenersCopy = new ArrayList<ListDataListener>(listeners);
        }
        return listenersCopy;
    }
	
    public void addListDataListener(ListDataListener l) {
        listenersCopy = null;
        listeners.add(l);
    }

    public void removeListDataListener(ListDataListener l) {
        listenersCopy = null;
        listeners.remove(l);
    }
    
	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setSelectedItem(Object anItem) {
		this.selectedItem = (T) anItem;
		// CONTENTS_CHANGED with indices -1,-1 is how a combo box is told that the selection
		// changed.
		ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
		for (Object l : getListenersCopy()) {
			((ListDataListener) l).contentsChanged(e);
		}
	}
}
