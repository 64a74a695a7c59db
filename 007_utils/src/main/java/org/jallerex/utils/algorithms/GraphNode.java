/*
 * Node whose outgoing edges are the array from getFollowUps; both searches here treat null as no
 * edges.
 */
package org.jallerex.utils.algorithms;

public interface GraphNode<T extends GraphNode> {
    T[] getFollowUps();
}
