/*
 * Represents the separator between two join-tree cliques: its ids come from x.createSepset(y),
 * mass is how many ids that gives, and cost is the sum of both clique weights. compareTo ranks
 * sepsets by these, and buildShape lazily turns the ids into a PotentialShape.
 */
package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SepSet implements JoinTreeNode, Serializable, Comparable<SepSet> {

   private static final long serialVersionUID = -3426504381506997866L;

   private final Set<Integer> nodes;

   private final Clique x, y;

   private final int mass;

   private final long cost;

   @Getter
   private  PotentialShape shape;

   @Setter
   private int id;

   public SepSet(Clique x, Clique y) {
      super();
      this.x = x;
      this.y = y;
      nodes = x.createSepset(y);
      mass = nodes.size();
      cost = x.getWeight() + y.getWeight();
   }

   @Override
   public Set<Integer> getNodes() {
      return nodes;
   }

   void buildShape(final JoinTreeAlgorithm joinForrest) {
      // Only the first call builds the shape; later calls keep it, whatever forest they pass.
      if (shape != null) {
         return;
      }
      final List<Node> nodeList = new ArrayList<>();

      final Integer[] sortedNodes = new Integer[nodes.size()];
      int idx = 0;
      for (final Integer n : nodes) {
         sortedNodes[idx] = n;
         idx++;
      }
      // Sorting fixes the shape's node order by ascending id, not by the set's iteration order.
      Arrays.sort(sortedNodes);

      for (final Integer n : sortedNodes) {
         nodeList.add(joinForrest.getNode(n));
      }
      this.shape = new PotentialShape(nodeList);
   }

   @Override
   public int compareTo(SepSet o) {
      // Larger mass sorts first; equal masses put lower cost first, e.g. cost 14 before cost 20.
      if (mass > o.mass) return -1;
      if (mass < o.mass) return 1;

      return Long.compare(cost, o.cost);

   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Sepset : ");
      for (final Integer n : nodes) {
         sb.append(n).append(" ");
      }

      return sb.toString();
   }
}
