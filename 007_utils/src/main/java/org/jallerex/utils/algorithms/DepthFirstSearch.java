/*
 * Visits every node reachable from the graph's root in depth-first preorder, calling the action
 * once when a node is first reached. It uses an explicit stack and a per-node state map instead of
 * recursion. A missing entry means the node is fresh, a non-negative value is the index of the
 * next follow-up to try, and CLOSED marks a finished node.
 */
package org.jallerex.utils.algorithms;

import java.util.HashMap;
import java.util.Stack;

public class DepthFirstSearch {

    private static final int FRESH = -1;
    private static final int CLOSED = -2;


    public static <T extends GraphNode<T>> void run(ConnectedGraph<T> graph, Action<T> action) {
        T root = graph.getRootNode();
        HashMap<T, Integer> nodeState = new HashMap<T, Integer>();
        Stack<T> stack = new Stack<T>();
        stack.push(root);

        while (stack.size() > 0) {
            T node = stack.peek();
            int state = getState(nodeState, node);

            if (state == FRESH) {
                action.run(node);
                // State 0 means the first follow-up is tried next; the node stays on the stack
                // until all its follow-ups are tried.
                state = 0;
            }

            T[] followUps = node.getFollowUps();
            if (followUps != null && state < followUps.length) {
                T followUp = followUps[state];
                if (getState(nodeState, followUp) == FRESH)
                    stack.push(followUp);
                
                // The index advances even when the follow-up was already seen, so each edge is
                // examined once. Example: a node with follow-ups [B, C] goes 0, 1, 2; since 2 is
                // not below length 2, it is then closed and popped.
                setState(nodeState, node, state + 1);
            } else {
                setState(nodeState, node, CLOSED);
                stack.pop();
            }
        }
    }

    private static <T extends GraphNode> void setState(HashMap<T, Integer> nodeState, T node, int i) {
        nodeState.put(node, i);
    }


    private static <T extends GraphNode> int getState(HashMap<T, Integer> nodeState, T node) {
        Integer state = nodeState.get(node);
        return state != null ? state : FRESH;
    }

}
