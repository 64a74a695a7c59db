/*
 * Test that decides true or false for a given argument of type T.
 */
package org.jallerex.utils.algorithms;

public interface ArgConditional<T> {
    boolean evaluate(T arg);
}
