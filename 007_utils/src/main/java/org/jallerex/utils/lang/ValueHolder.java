package org.jallerex.utils.lang;

/**
 * A mutable holder, for values that an inner class reads after they are set.
 */
public class ValueHolder<T> {
	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
