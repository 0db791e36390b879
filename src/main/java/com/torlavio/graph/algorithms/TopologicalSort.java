/*
 * Orders nodes so that each one comes after all of its parents. It repeatedly takes nodes whose
 * count of unprocessed parents has dropped to zero.
 */
package com.torlavio.graph.algorithms;

import com.torlavio.graph.Node;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TopologicalSort {

    private TopologicalSort() {
    }

    /** Kahn's algorithm; returns an empty list if the graph has a cycle. */
    public static List<Node> sort(List<Node> nodes) {

        int n = nodes.size();
        // incoming is filled by list position but decremented through getIndex(), so each node's
        // index must equal its position in the list.
        int[] incoming = new int[n];

        for (int i = 0; i < n; i++) {
            incoming[i] = nodes.get(i).getParentsSize();
        }


        Queue<Node> queue = new LinkedList<>();
        for (int i = 0; i < n; i++) {
            if (incoming[i] == 0) {
                queue.add(nodes.get(i));
            }
        }

        int visited = 0;

        List<Node> additions = new ArrayList<>(nodes.size());

        while (!queue.isEmpty()) {
            Node polledVert = queue.poll();
            additions.add(polledVert);

            for (Node v : polledVert.getChildren()) {
                incoming[v.getIndex()]--;
                if (incoming[v.getIndex()] == 0) {
                    queue.add(v);
                }
            }
            visited++;
        }

        // A node on a cycle never reaches zero incoming, so visited falls short of n.
        return visited == n ? additions : List.of();
    }
}
