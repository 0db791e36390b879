/*
 * Triangulates a graph by greedy vertex elimination and keeps the cliques this produces.
 * triangulate copies the graph's adjacency into Vertex objects and loads them into a BinaryHeap
 * ordered by Vertex.compareTo. It then repeatedly takes the heap's next vertex, makes it and its
 * current neighbours a complete cluster, stores that cluster as a Clique, removes the vertex and
 * rescores the vertices affected. Each new edge is also added to the passed Graph as an arc, and
 * cliques stays null until triangulate has run.
 */
package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.algorithms.graph.BinaryHeap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Triangulates a graph and collects the cliques used to build a junction tree.
 */
@Slf4j
class Triangulation {

   private final Graph original;

   @Getter
   private List<Clique> cliques;

   public Triangulation(Graph graph) {
      super();
      if (graph == null) {
         throw new IllegalArgumentException("Graph is null");
      }

      this.original = graph;
   }

   public void triangulate() {


      // Create heap
      final BinaryHeap<Vertex> heap = populateHeap(createTmpGraph(original));
      this.cliques = new ArrayList<>();

      while (!heap.isEmpty()) {
         final Vertex next = heap.remove();
         addClique(addClusterLinks(original, next));
         deleteVertex(next); // Delete the node
         // Scores were changed in place by deleteVertex, so heap order must be restored before the
         // next remove.
         heap.heapify();
      }
   }

   private void addClique(Clique clique) {

      for (final Clique c : this.cliques) {
         // A cluster is not stored when isSubset on an already stored clique returns true for it.
         if (c.isSubset(clique)) {
            return;
         }
      }

      this.cliques.add(clique);

   }

   private void deleteVertex(Vertex vertex) {

      // Gathered before unlinking and including the vertex itself, so every vertex whose score may
      // have changed gets rescored.
      final Set<Vertex> updateScore = getRelatedVertices(vertex);

      for (final Vertex linked : vertex.links) {
         linked.links.remove(vertex);
      }

      for (final Vertex v : updateScore) {
         v.computeScore();
      }

   }

   private Set<Vertex> getRelatedVertices(Vertex vertex) {

      final Set<Vertex> result = new HashSet<>(vertex.links.size() + 1);

      result.add(vertex);
      result.addAll(vertex.links);

      final Map<Vertex, Integer> count2hops = new HashMap<>();
      // A vertex two hops away is kept only when reached through at least two neighbours, since
      // only then can two of its neighbours have been newly joined; e.g. o linked to neighbours a
      // and b counts 2 and is kept, p linked only to a counts 1.
      for (Vertex n : vertex.links) {
         for (Vertex o : n.links) {
            if (result.contains(o)) {
               continue;
            }

            if (!count2hops.containsKey(o)) {
               count2hops.put(o, 0);
            }
            count2hops.put(o, count2hops.get(o) + 1);
         }
      }

      for (Map.Entry<Vertex, Integer> o : count2hops.entrySet()) {
         if (o.getValue() > 1) {
            result.add(o.getKey());
         }
      }

      return result;

   }

   /**
    * Adds edges to neighbours and return a clique object that includes that vertex and its neighbours
    */
   private Clique addClusterLinks(Graph graph, Vertex next) {
      final List<Vertex> cluster = new ArrayList<>(next.links.size() + 1);
      cluster.add(next);
      cluster.addAll(next.links);

      // Create links
      for (int i = 0; i < cluster.size() - 1; i++) {
         for (int j = i + 1; j < cluster.size(); j++) {
            // addEdge returns true only for an edge that did not exist, so only fill-in edges
            // become arcs in the graph.
            if (cluster.get(i).addEdge((cluster.get(j)))) {
               graph.addArc(cluster.get(i).id, cluster.get(j).id);
            }
         }
      }


      final Integer[] mem = new Integer[cluster.size()];
      long weight = 1;
      int i = 0;
      final Set<Integer> nodeIds = new HashSet<>();

      for (final Vertex n : cluster) {
         // Clique weight is the product of the members' node weights, e.g. 2, 3 and 4 give 24.
         weight *= graph.getNodeWeight(n.id);
         mem[i] = n.id;
         i++;
      }
      Arrays.sort(mem);
      Collections.addAll(nodeIds, mem);

      return new Clique(nodeIds, weight);

   }

   /**
    * Populates heap with new nodes. Provides a copy of the vertices list so the neighbours can be modified
    */
   private BinaryHeap<Vertex> populateHeap(final List<Vertex> source) {
      final BinaryHeap<Vertex> result = new BinaryHeap<>(Vertex.class, source.size());

      final List<Vertex> copy = new ArrayList<>(source.size());

      for (final Vertex n : source) {
         Vertex tmp = null;
         if (n != null) {
            tmp = new Vertex();
            tmp.id = n.id;
            tmp.clusterWeight = n.clusterWeight;
            tmp.nodeWeight = n.nodeWeight;
            tmp.links = new HashSet<>();
         }
         copy.add(tmp);
      }

      // Links are rebuilt between copies by indexing copy with each neighbour's id, which relies
      // on every vertex sitting at the index equal to its id.
      for (int i = 0; i < source.size(); i++) {
         if (source.get(i) == null) {
            continue;
         }
         final Vertex current = source.get(i);
         for (final Vertex o : current.links) {
            copy.get(i).links.add(copy.get(o.id));
         }
      }

      for (int i = 0; i < source.size(); i++) {
         if (source.get(i) == null) {
            continue;
         }
         // Each copy is scored against its copied links before insertion, so the heap starts from
         // current scores.
         copy.get(i).computeScore();
         result.insert(copy.get(i));
      }

      return result;
   }

   private List<Vertex> createTmpGraph(final Graph original) {

      // Slots are indexed by node id; ids with no node stay null and later loops skip them.
      final List<Vertex> result = new ArrayList<>(Collections.<Vertex>nCopies(original.vertices.size(), null));

      for (final int n : original.getNodes()) {
         final Vertex tmp = new Vertex();
         tmp.id = n;
         tmp.links = new HashSet<>(original.getNodeCount());
         tmp.nodeWeight = original.nodeWeights.get(n);
         result.set(n, tmp);
      }

      for (final int k : original.getNodes()) {
         final Set<Integer> value = original.vertices.get(k);
         for (final int n : value) {
            result.get(k).links.add(result.get(n));
         }
      }

      for (final Vertex n : result) {
         if (n == null) {
            continue;
         }

         n.clusterWeight = updateClusterWeight(n);
      }

      return result;
   }

   private long updateClusterWeight(Vertex n) {
      // Multiplying by 1L makes the product long from the start; e.g. weight 2 with neighbours of
      // weight 3 and 5 gives 30.
      long v = 1L * n.nodeWeight;

      for (final Vertex x : n.links) {
         v *= x.nodeWeight;
      }

      return v;
   }

   public static class Vertex implements Comparable<Vertex> {

      private int id;
      private Set<Vertex> links;
      private Long score = 0L;
      private Integer nodeWeight;
      private Long clusterWeight;

      @Override
      public int compareTo(Vertex v) {
         // Ties in score are broken by clusterWeight, so the smaller weight product ranks lower.
         final int result = score.compareTo(v.score);
         if (result != 0) {
            return result;
         }

         return clusterWeight.compareTo(v.clusterWeight);
      }

      public void computeScore() {
         final List<Vertex> tmp = new ArrayList<>(links);

         score = 0L;

         // Counts unordered neighbour pairs that are not linked, i.e. the edges eliminating this
         // vertex would add; e.g. three neighbours with one edge among them give 3 - 1 = 2.
         for (int i = 0; i < tmp.size() - 1; i++) {
            for (int j = i + 1; j < tmp.size(); j++) {
               if (!(tmp.get(i).links.contains(tmp.get(j)))) {
                  score++;
               }
            }
         }

         clusterWeight = nodeWeight.longValue();
         for (final Vertex n : tmp) {
            clusterWeight = clusterWeight * n.nodeWeight;
         }

      }

      /**
       * Adds bidirectional edge between this vertex and the specified node.
       *
       * @param toMe node to which this vertex links.
       * @return true if the edge was added and false otherwise
       */
      public boolean addEdge(Vertex toMe) {
         // Only this vertex's links are checked, relying on edges always being stored in both
         // directions as below.
         if (links.contains(toMe)) {
            return false;
         }

         links.add(toMe);
         toMe.links.add(this);
         return true;
      }

   }

}
