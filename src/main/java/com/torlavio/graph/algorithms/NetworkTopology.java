/*
 * Classifies a network's shape from its arcs: empty, a single root that is every other node's sole
 * parent, a polytree with no undirected cycle, or multiply connected. The polytree test compares
 * arc and component counts over a chosen set of node indices. That lets it judge one component on
 * its own, as JoinTree does. The overloads without a set first build the set of all node indices.
 */
package com.torlavio.graph.algorithms;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NetworkTopology {

    public enum Shape { EMPTY, NAIVE_BAYES, POLYTREE, MULTIPLY_CONNECTED }

    private NetworkTopology() {
    }

    /**
     * The checks run in this order, so a naive Bayes network, which also passes the polytree test,
     * is reported as NAIVE_BAYES.
     */
    public static Shape classify(BayesianNetwork bn) {
        if (bn.size() == 0) {
            return Shape.EMPTY;
        }
        if (isNaiveBayes(bn)) {
            return Shape.NAIVE_BAYES;
        }
        if (isPolytree(bn)) {
            return Shape.POLYTREE;
        }
        return Shape.MULTIPLY_CONNECTED;
    }

    /**
     * Example: root A with children B and C passes. Adding arc B->C gives C two parents and fails
     * in the first loop. Fewer than two nodes never counts.
     */
    public static boolean isNaiveBayes(BayesianNetwork bn) {
        if (bn.size() < 2) {
            return false;
        }

        Node root = null;
        for (Node node : bn.getAllNodes()) {
            if (node.getParents().isEmpty()) {
                if (root != null) {
                    return false;
                }
                root = node;
            } else if (node.getParents().size() > 1) {
                return false;
            }
        }

        if (root == null) {
            return false;
        }
        // Every non-root node was shown in the first loop to have exactly one parent, so get(0) is
        // that parent.
        for (Node node : bn.getAllNodes()) {
            if (node != root && node.getParents().get(0) != root) {
                return false;
            }
        }

        return true;
    }

    public static boolean isPolytree(BayesianNetwork bn) {
        return isPolytree(bn, allIndices(bn));
    }

    /** A forest over the given nodes has exactly (nodes - components) arcs. */
    public static boolean isPolytree(BayesianNetwork bn, Set<Integer> nodeIndices) {
        // Example: nodes {1,2,3} with arcs 1->3 and 2->3 form one component, and 2 arcs = 3 - 1,
        // so this is a polytree. Adding 1->2 makes 3 arcs and fails.
        return arcCount(bn, nodeIndices) == nodeIndices.size() - componentCount(bn, nodeIndices);
    }

    public static int arcCount(BayesianNetwork bn) {
        return arcCount(bn, allIndices(bn));
    }

    public static int arcCount(BayesianNetwork bn, Set<Integer> nodeIndices) {
        int arcs = 0;
        for (Integer idx : nodeIndices) {
            for (Node parent : bn.getNode(idx).getParents()) {
                // Only arcs with both ends in the set are counted, so a subset is measured as its
                // own induced subgraph.
                if (nodeIndices.contains(parent.getIndex())) {
                    arcs++;
                }
            }
        }
        return arcs;
    }

    public static int componentCount(BayesianNetwork bn) {
        return componentCount(bn, allIndices(bn));
    }

    public static int componentCount(BayesianNetwork bn, Set<Integer> nodeIndices) {
        Set<Node> seen = new HashSet<>();
        int components = 0;

        for (Integer idx : nodeIndices) {
            Node start = bn.getNode(idx);
            // A node already reached from an earlier start belongs to a component that was already
            // counted.
            if (!seen.add(start)) {
                continue;
            }

            components++;
            Deque<Node> queue = new ArrayDeque<>();
            queue.push(start);

            while (!queue.isEmpty()) {
                for (Node n : neighbours(queue.pop())) {
                    // The traversal stays inside the index set, so the components counted are
                    // those of the induced subgraph.
                    if (nodeIndices.contains(n.getIndex()) && seen.add(n)) {
                        queue.push(n);
                    }
                }
            }
        }

        return components;
    }

    private static Set<Integer> allIndices(BayesianNetwork bn) {
        Set<Integer> nodeIndices = new HashSet<>(bn.size() * 2);
        for (Node node : bn.getAllNodes()) {
            nodeIndices.add(node.getIndex());
        }
        return nodeIndices;
    }

    /**
     * Returns 0 for an empty network.
     */
    public static int maxParents(BayesianNetwork bn) {
        int cardinalidade = 0;
        for (Node n : bn.getAllNodes()) {
            cardinalidade = Math.max(cardinalidade, n.getParents().size());
        }
        return cardinalidade;
    }

    private static List<Node> neighbours(Node node) {
        List<Node> nodesAround = new ArrayList<>(node.getParents().size() + node.getChildren().size());
        nodesAround.addAll(node.getParents());
        nodesAround.addAll(node.getChildren());
        return nodesAround;
    }
}
