/*
 * Builds an undirected graph as adjacency sets indexed by network node index. It can take the
 * network's arcs directly, or moralise them by also linking every pair of parents of each node.
 * splitIntoGraphs divides the graph into connected components. Each component is a copy that keeps
 * its members' adjacency sets and null at every other index, so indices stay aligned with the
 * network. The list of node weights (outcome counts) is shared between a graph and its components,
 * not copied.
 */
package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

class Graph {

    protected List<Set<Integer>> vertices;
    protected List<Integer> nodeWeights;
    /**
     * -1 until set; size() recounts whenever the cached value is not positive.
     */
    protected int size = -1;

    public Graph(BayesianNetwork bayesnet) {

        initialize(bayesnet.size());

        for (Node node : bayesnet.getAllNodes()) {

            // Weights are appended in getAllNodes order, so getNodeWeight(i) relies on that order
            // matching node indices.
            nodeWeights.add(node.getOutcomesSize());

            // Only child arcs are walked, but addArc stores both directions, so each arc appears
            // in both adjacency sets.
            for (Node n : node.getChildren()) {
                addArc(node.getIndex(), n.getIndex());
            }
        }
    }

    public Graph(Graph toCopy, Set<Integer> indices) {
        vertices = new ArrayList<>(toCopy.vertices.size());

        size = 0;

        for (int i = 0; i < toCopy.vertices.size(); i++) {
            if (indices.contains(i)) {
                // Adjacency sets are copied without filtering. When the index set comes from
                // splitIntoGraphs, every neighbour of a member is itself a member.
                vertices.add(new HashSet<>(toCopy.vertices.get(i)));
                size++;
            } else {
                vertices.add(null);
            }
        }
        nodeWeights = toCopy.nodeWeights;
    }

    public int getNodeCount() {
        return size;
    }

    public static Graph createMoral(BayesianNetwork bayensnet) {
        Graph g = new Graph(bayensnet);

        for (Node node : bayensnet.getAllNodes()) {
            // Example: parents p0, p1, p2 give arcs p0-p1, p0-p2 and p1-p2. The outer loop stops
            // one parent early because the last parent has no later partner.
            for (int i = 0; i < node.getParentsSize() - 1; i++) {
                int iNode = node.getParents().get(i).getIndex();

                for (int j = i + 1; j < node.getParentsSize(); j++) {
                    g.addArc(iNode, node.getParents().get(j).getIndex());
                }
            }
        }
        return g;
    }

    public List<Graph> splitIntoGraphs() {
        List<Graph> result = new ArrayList<>();

        LinkedList<Integer> queue = new LinkedList<>();
        boolean[] visited = new boolean[vertices.size()];

        for (int i = 0; i < vertices.size(); i++) {
            // A null slot is an index outside this graph and is skipped.
            if (visited[i] || vertices.get(i) == null) {
                continue;
            }
            Set<Integer> nodes = new HashSet<>();
            queue.clear();

            nodes.add(i);
            visited[i] = true;
            queue.add(i);

            while (!queue.isEmpty()) {

                Integer index = queue.poll();

                vertices.get(index).forEach(idx -> {
                    if (!visited[idx]) {
                        queue.add(idx);
                        nodes.add(idx);
                        visited[idx] = true;
                    }
                });
            }
            // The component becomes a graph whose non-member slots are null but which keeps the
            // full index range.
            result.add(new Graph(this, nodes));
        }
        return result;
    }

    private void initialize(int nodeCount) {
        vertices = new ArrayList<>(nodeCount);
        nodeWeights = new ArrayList<>(nodeCount);

        for (int i = 0; i < nodeCount; i++) {
            vertices.add(new HashSet<>());
        }

        size = nodeCount;
    }

    public void addArc(int nodeId1, int nodeId2) {
        vertices.get(nodeId1).add(nodeId2);
        vertices.get(nodeId2).add(nodeId1);
    }

    public int getNodeWeight(int node) {
        return nodeWeights.get(node);
    }

    public int size() {
        // A cached count of zero is recounted on every call, so an empty graph never caches its
        // size.
        if (size > 0) {
            return size;
        }
        size = 0;
        for (Set<Integer> i : vertices) {
            if (i != null) {
                size++;
            }
        }

        return size;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[ ");
        for (int i = 0; i < vertices.size(); i++) {
            b.append(i).append(" (");

            if (Optional.ofNullable(vertices.get(i)).isEmpty()) {
                b.append("null");
            } else {
                for (int j = 0; j < vertices.get(i).size(); j++) {
                    b.append(i).append("-").append(vertices.get(i).toArray()[j]).append(" ");
                }
            }
            b.append(") ");
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Returns the indices of non-null slots, which are exactly the nodes belonging to this graph.
     */
    public Set<Integer> getNodes() {
        Set<Integer> nodes = new HashSet<>();
        for (int i = 0; i < vertices.size(); i++) {
            if (vertices.get(i) != null) {
                nodes.add(i);
            }
        }
        return nodes;
    }
}
