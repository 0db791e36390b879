/*
 * Flattens a naive Bayes network into arrays: the parentless class node's CPT as prior, and every
 * other node as a child numbered in getAllNodes order, whose CPTs are concatenated into one array
 * at per-child offsets. A second offset table places each child's outcomes in a shared
 * soft-evidence layout of softSize slots. Construction throws IllegalArgumentException unless
 * requireNaiveBayes accepts the network, and newQuery hands this model to a NaiveBayesQuery.
 */
package com.torlavio.graph.algorithms.naivebayes;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Node;
import com.torlavio.graph.algorithms.NetworkTopology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NaiveBayesModel {

   final int classOutcomes;

   final int childCount;

   final String classLabel;

   final String[] childLabels;


   private final Map<String, Integer> childIndexByLabel;

   final double[] prior;


   final double[] cpt;

   final int[] cptOffset;

   final int[] childOutcomeCount;

   final int[] softOffset;

   final int softSize;

   private NaiveBayesModel(final BayesianNetwork net) {
      final Node classNode = requireNaiveBayes(net);
      final List<Node> allNodes = net.getAllNodes();
      classLabel = classNode.getLabel();
      classOutcomes = classNode.getOutcomesSize();
      // Every node except the one class node counts as a child.
      childCount = allNodes.size() - 1;
      prior = classNode.getCpt();

      childLabels = new String[childCount];
      childIndexByLabel = new HashMap<>(childCount * 2);
      childOutcomeCount = new int[childCount];
      cptOffset = new int[childCount];
      softOffset = new int[childCount];

      // lay out the CPT and soft-evidence offsets of each child
      int cptLen = 0;
      int softLen = 0;
      int i = 0;
      for (Node child : allNodes) {
         if (child == classNode) {
            continue;
         }
         childLabels[i] = child.getLabel();
         childIndexByLabel.put(child.getLabel(), i);
         childOutcomeCount[i] = child.getOutcomesSize();
         cptOffset[i] = cptLen;
         softOffset[i] = softLen;
         // Example: a class with 2 outcomes and children A with 3 and B with 2 outcomes give
         // cptOffset [0, 6], softOffset [0, 3], a cpt of 10 entries and softSize 5.
         cptLen += classOutcomes * childOutcomeCount[i];
         softLen += childOutcomeCount[i];
         i++;
      }
      softSize = softLen;

      // concatenate the children's CPTs
      cpt = new double[cptLen];
      // r walks the children in the same order as i above, so each table lands at its own child's
      // offset.
      int r = 0;
      for (Node child : allNodes) {
         if (child == classNode) {
            continue;
         }
         final double[] table = child.getCpt();
         System.arraycopy(table, 0, cpt, cptOffset[r], table.length);
         r++;
      }
   }

   public static NaiveBayesModel of(final BayesianNetwork net) {
      return new NaiveBayesModel(net);
   }

   public NaiveBayesQuery newQuery() {
      return new NaiveBayesQuery(this);
   }

   /**
    * Checks that {@code net} is naive Bayes and that every node carries a CPT.
    *
    * @return the class node - the node without parents
    */
   private static Node requireNaiveBayes(final BayesianNetwork net) {
      if (net == null) {
         throw new IllegalArgumentException("Network is null");
      }
      if (!NetworkTopology.isNaiveBayes(net)) {
         throw new IllegalArgumentException("Network is not naive Bayes, it is " + NetworkTopology.classify(net));
      }
      Node classNode = null;
      for (Node n : net.getAllNodes()) {
         if (n.getDistributionType() != Node.DistributionType.CPT) {
            throw new IllegalArgumentException("Node " + n.getLabel() + " is " + n.getDistributionType()
                    + ", and only CPT nodes have a CPT to read");
         }
         if (n.getParents().isEmpty()) {
            // With no parentless node this returns null; with several, the last one met.
            classNode = n;
         }
      }

      return classNode;
   }

   public int classOutcomes() {
      return classOutcomes;
   }

   public int childCount() {
      return childCount;
   }

   public String classLabel() {
      return classLabel;
   }

   public String childLabel(final int child) {
      return childLabels[child];
   }

   public int childOutcomes(final int child) {
      return childOutcomeCount[child];
   }

   public int childIndex(final String label) {
      final Integer idx = childIndexByLabel.get(label);
      // -1 marks a label that is not a child, which covers the class node and unknown labels.
      return idx == null ? -1 : idx;
   }

}
