package org.jallerex.utils.lang;

/**
 * A mutable holder, for values set later or from inner classes.
 */
public class Reference<T> {
	private T value;

	public Reference() {
	}

	public Reference(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
