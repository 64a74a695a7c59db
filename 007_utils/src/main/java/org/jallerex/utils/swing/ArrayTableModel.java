/*
 * Exposes an array as a table model: each row is one array element, and the column titles are
 * passed to SimpleTableModel.
 */
package org.jallerex.utils.swing;

/**
 * 配列をTableModelとして扱う
 *
 * @param <T>
 */
public class ArrayTableModel<T> extends SimpleTableModel<T>{
	
	protected T[] array;
	
	public ArrayTableModel(T[] array,String... titles){
		super(titles);
		this.array=array;
	}

	@Override
	public T getValueAt(int rowIndex, int columnIndex) {
		// Every column of a row returns the same whole element, because the column index is not
		// used.
		return array[rowIndex];
	}

	@Override
	public int getRowCount() {
		return array.length;
	}
	
	public T[] getArray(){
		return array;
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		array[rowIndex]=(T) aValue;
	}

}
