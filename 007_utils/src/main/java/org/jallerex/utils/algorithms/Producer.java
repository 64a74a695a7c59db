/*
 * Source of values of type T, each obtained by calling produce.
 */
package org.jallerex.utils.algorithms;

public interface Producer<T> {
    T produce();
}
