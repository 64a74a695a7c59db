/*
 * Callback that receives one value of type T; DepthFirstSearch calls it for each node it visits.
 */
package org.jallerex.utils.algorithms;

public interface Action<T> {
    public void run(T param);
}
