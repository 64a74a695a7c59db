package org.jallerex.utils.swing;

import java.util.List;

/**
 * Combo box model over a List, which stays the caller's and may change in place; fireListChanged
 * then tells the combo.
 */
public class ListComboModel<T> extends ListListModel<T> {
	private Object selectedItem;

	public ListComboModel(List<? extends T> list) {
		super(list);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		selectedItem = anItem;
		// -1, -1 is how a combo box learns that only the selection changed.
		fireItemsChanged(-1, -1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T) selectedItem;
	}
}
