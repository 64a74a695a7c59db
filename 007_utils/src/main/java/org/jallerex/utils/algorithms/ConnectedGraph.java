/*
 * Graph given by a single root node, from which DepthFirstSearch follows each node's follow-ups.
 */
package org.jallerex.utils.algorithms;

public interface ConnectedGraph<T extends GraphNode<T>> {
    public T getRootNode();
}
