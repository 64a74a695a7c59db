/*
 * Adapts a List to a table model where each row is one list element; every change goes straight to
 * the list and then fires the matching SimpleTableModel row event.
 */
package org.jallerex.utils.swing;

import java.util.List;

public class ListTableModel<T> extends SimpleTableModel<T>{
	protected List<T> list;

	public ListTableModel(List<? extends T> list,String...titles) {
		super(titles);
		this.list = (List<T>)list;
	}

	public T getValueAt(int rowIndex, int columnIndex) {
		// columnIndex is ignored: every column returns the whole element.
		return list.get(rowIndex);
	}

	public int getRowCount() {
		return list.size();
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		list.set(rowIndex, (T)aValue);
	}

	/**
	 * Удаляет строки, задаваемые индексами
	 * @param rows
	 */
	public void removeRows(int[] rows) {
		// Removing from the highest index down keeps the lower indices valid, which relies on rows
		// being in ascending order; {1,3} removes 3, then 1.
		for(int i=rows.length-1;i>=0;i--)
			list.remove(rows[i]);
		fireRowsDeleted(rows);
	}

	/**
	 * Удаляет строку и возвращает удаленный из модели объект
	 * @param row
	 * @return
	 */
	public T removeRow(int row) {
		T item=list.remove(row);
		fireRowDeleted(row);
		return item;
	}

	public void clear() {
		if(!list.isEmpty()){
			int size=list.size();
			list.clear();
			// With 3 rows this reports rows 0 to 2; the empty check avoids reporting a range of 0
			// to -1.
			fireRowsDeleted(0, size-1);
		}
	}

	public void add(int index, T value) {
		list.add(index, value);
		fireRowInserted(index);
	}

	public void add(T value) {
		add(list.size(), value);
	}

	@Override
	public ListTableModel<T> setEditable(int... editableColumns) {
		return (ListTableModel<T>)super.setEditable(editableColumns);
	}

	public List<T> getList() {
		return list;
	}
}
