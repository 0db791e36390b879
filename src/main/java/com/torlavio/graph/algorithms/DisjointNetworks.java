/*
 * Decides whether every node of a network is linked to node 0 when arc direction is ignored. It
 * does this with a depth-first flood fill over parents and children, keyed by label.
 */
package com.torlavio.graph.algorithms;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisjointNetworks {

    private DisjointNetworks() { }
    /**
     * An empty network counts as one cluster. Nodes are keyed by label, so the reachable count
     * matches bn.size() only when labels are distinct.
     */
    public static boolean isSingleCluster(BayesianNetwork bn) {
        if (bn.size() == 0) {
            return true;
        }
        Node n = bn.getNode(0);
        Map<String, Node> nodes = reachableFrom(n);
        return nodes.size() == bn.size();
    }

    private static Map<String, Node> reachableFrom(Node n) {
        Map<String, Node> result = new HashMap<>();
        Deque<Node> queue = new ArrayDeque<>();

        result.put(n.getLabel(), n);
        queue.push(n);

        while (!queue.isEmpty()) {
            Node current = queue.pop();

            for (Node c : neighbours(current)) {
                // putIfAbsent returns null only for an unseen label. That one call both records
                // the node and decides whether to push it, so each node is expanded once.
                if (result.putIfAbsent(c.getLabel(), c) == null) {
                    queue.push(c);
                }
            }
        }

        return result;
    }

    private static List<Node> neighbours(Node node) {
        List<Node> children = new ArrayList<>(node.getParents().size() + node.getChildren().size());
        children.addAll(node.getParents());
        children.addAll(node.getChildren());
        return children;
    }


}
