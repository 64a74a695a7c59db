/*
 * Holds two values, set at construction and read back by getFirst and getSecond.
 */
package org.jallerex.utils.lang;

public class Pair<A, B> {
	private A first;
	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
