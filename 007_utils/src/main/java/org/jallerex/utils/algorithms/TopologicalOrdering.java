/*
 * Orders nodes so that, in an acyclic graph, each node comes after every node it points to. It
 * runs an iterative depth-first search over wrappers that track each node's state and next edge,
 * and appends a node once all its edges are done. Reaching a node that is still open means a
 * cycle: the edge is kept for getCycleEdge, and failureAction decides whether run throws, returns
 * null or continues. Edges to nodes not in the input array are skipped.
 */
package org.jallerex.utils.algorithms;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

public class TopologicalOrdering<T extends GraphNode<T>> {

    private enum State {
        FRESH, OPEN, CLOSED
    }

    public enum FailureAction {
        EXCEPTION, NULL, IGNORE
    }

    /**
     * NULL by default, so a cycle makes run return null unless this is changed.
     */
    private FailureAction failureAction = FailureAction.NULL;

    /**
     * Null until a cycle is found; holds [from, to] of the cycle-closing edge, and under IGNORE
     * the last such edge.
     */
    private T[] cycleEdge;


    public void setFailureAction(FailureAction failureAction) {
        this.failureAction = failureAction;
    }

    public T[] getCycleEdge() {
        return cycleEdge;
    }


    static private class NodeWrapper<TT extends GraphNode<TT>> {
        private State state = State.FRESH;
        private int edgeIndex = 0;
        public TT innerNode;
        private TT[] edges;

        /**
         * Follow-ups are fetched on first use and cached.
         */
        public TT[] getEdges() {
            if(edges == null)
                edges = innerNode.getFollowUps();
            return edges;
        }

        /**
         * Null when there are no edges or all have been tried, which tells run the node is
         * finished.
         */
        public GraphNode getCurrentDest() {
            TT[] e = getEdges();
            return e != null && edgeIndex < e.length ? e[edgeIndex] : null;
        }

        public void advance() {
            edgeIndex++;
        }

        public NodeWrapper(TT innerNode) {
            this.innerNode = innerNode;
        }

        public String toString() {
            return innerNode.toString();
        }
    }

    public T[] run(T[] nodes, Class<T> clazz) {
        ArrayList<NodeWrapper<T>> outerNodes = new ArrayList<NodeWrapper<T>>();
        ArrayList<T> result = new ArrayList<T>();
        Hashtable<T,NodeWrapper<T>> innerToOuter = new Hashtable<T,NodeWrapper<T>>();

        for(int i = 0; i < nodes.length; i++) {
            NodeWrapper<T> outerNode = new NodeWrapper<T>(nodes[i]);
            outerNodes.add(outerNode);
            innerToOuter.put(nodes[i], outerNode);
        }

        Stack<NodeWrapper<T>> nodeStack = new Stack<NodeWrapper<T>>();
        for(NodeWrapper<T> outerNode : outerNodes) {
            
            // Nodes already closed from an earlier start are skipped.
            if(outerNode.state != State.FRESH)
                continue;
            
            nodeStack.push(outerNode);
            while(!nodeStack.isEmpty()) {
                NodeWrapper<T> top = nodeStack.peek();
                // A finished node is appended, so it follows every node it reaches. Example: with
                // A pointing to B, starting at A pushes B; B closes first and the result is [B,
                // A].
                if(top.getCurrentDest() == null) {
                    top.state = State.CLOSED;
                    result.add(top.innerNode);
                    nodeStack.pop();
                    continue;
                }

                if(top.state == State.FRESH) {
                    top.state = State.OPEN;
                }

                // Lookup uses the follow-up itself; a node not in the input array maps to null and
                // its edge is skipped.
                NodeWrapper<T> destNode = innerToOuter.get(top.getCurrentDest());
            
                if(destNode == null) {
                    // ignore
                } else if(destNode.state == State.FRESH) {
                    nodeStack.push(destNode);
                } else if(destNode.state == State.OPEN) {
                    // cycle
                    cycleEdge = (T[])Array.newInstance(clazz, 2);
                    cycleEdge[0] = top.innerNode;
                    cycleEdge[1] = destNode.innerNode;
                    // Under IGNORE the edge is not followed and the search goes on, so the order
                    // need not hold for that edge.
                    switch(failureAction) {
                        case EXCEPTION:
                            throw new IllegalArgumentException();
                        case NULL:
                            return null;
                        case IGNORE:
                            break;
                    }
                } else {
                    // closed: ignore
                }

                // The current edge is consumed in every case, including right after pushing its
                // target, so on returning to this node the search resumes at its next edge.
                top.advance();
            }
        }
        // The class token is needed to create a T array at run time, as Java cannot create a
        // generic array directly.
        return result.toArray((T[])Array.newInstance(clazz, 0));
    }

}
