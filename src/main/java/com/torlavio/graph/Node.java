/*
 * Holds one network variable: its label, its distribution kind, its parent and child lists and a
 * Distribution built from its outcome labels. Changes to outcomes or parameters are forwarded to
 * the distribution and then reported to the owning Network, which invalidates its posterior
 * assessor. setOutcomes must run first: until then the distribution is null and most accessors
 * throw IllegalStateException. Setting outcomes also invalidates each child's distribution,
 * because a child's table size depends on this node's outcome count. The network reference is
 * transient, so after deserialization it stays null until rebindNetwork supplies it.
 */
package com.torlavio.graph;

import com.torlavio.graph.distributions.Distribution;
import com.torlavio.graph.distributions.DistributionCpt;
import com.torlavio.graph.distributions.DistributionNoisyMax;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node belongs to exactly one Network at a time, through the net field, and its index must equal
 * its position in that network.
 */
public class Node implements BayesianNode, Serializable {

  @Serial
  private static final long serialVersionUID = -8978389050246593815L;

  /**
   * Chooses which Distribution class createDistribution builds: CPT gives DistributionCpt and
   * NOISYMAX gives DistributionNoisyMax.
   */
  public enum DistributionType {
    CPT, NOISYMAX
  }

  @Setter
  @Getter
  protected String label;

  /**
   * Fixed at construction. getDistributionType reports the built distribution's own type instead,
   * so it returns null until outcomes are set.
   */
  protected DistributionType type;

  /**
   * The order matters: getProbability(String[]) maps outcomes[i] to parents.get(i - 1).
   */
  private List<Node> parents;

  /**
   * Kept in step with parents by addParent and removeParent. It is used to check the length of
   * outcome arrays.
   */
  @Getter
  protected int parentsSize;

  @Getter
  private List<Node> children;

  // The node's position in the network's node list
  @Getter
  protected int index;

  /**
   * Null until setOutcomes. It is replaced wholesale on every setOutcomes call, which discards any
   * table set before.
   */
  private Distribution distribution;

  @Getter
  @Setter
  private boolean target = true;

  @Setter
  @Getter
  private HashMap<String, String> properties;

  private Info info;

  /**
   * Transient, so it is not serialized and is null after readObject until rebindNetwork is called.
   */
  private transient Network net;

  /**
   * A null label is rejected. The lists are created empty by initialize.
   */
  Node(String label, DistributionType type, Network net, int index) {
    this.net = net;
    if (label == null) {
      throw new IllegalArgumentException("Label is null");
    }
    this.label = label;
    this.type = type;
    if (index < 0 && index > net.size()) {
      throw new IllegalArgumentException("invalid node index: " + index);
    }
    this.index = index;
    initialize();
  }

  private void initialize() {
    parents = new ArrayList<>();
    parentsSize = 0;
    children = new ArrayList<>();
    info = new Info();
  }

  /**
   * defaultReadObject restores every field except net. The distribution is then pointed back at
   * this node so that it refers to the deserialized instance.
   */
  @Serial
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Rebind the distribution to this node after deserialization.
    if (distribution != null) {
      distribution.rebind(this);
    }
  }

  /**
   * Direct access to the live parent list.
   */
  public List<Node> getParents() {
    // The caller gets the stored list itself, so edits made through it do not update parentsSize.
    return parents;
  }

  /**
   * Rebinds this node to a new owning {@link Network}. Same package only.
   */
  void rebindNetwork(Network network) {
    this.net = network;
  }

  /**
   * Sets this node's index, which must match its position in the network.
   */
  void reindex(int i) {
    // First a bounds check against the network's size, then an identity check that the network
    // really holds this node at i.
    if (i < 0 || i >= net.size()) {
      throw new IllegalArgumentException("Node index " + i + " out of bounds");
    }
    if (!net.getNode(i).equals(this)) {
      throw new IllegalStateException("Attempt to reindex node " + getLabel() + " to index " + i);
    }
    this.index = i;
  }

  @Override
  public void setOutcomes(String[] outcomes) {
    if (outcomes == null) {
      throw new IllegalArgumentException("Setting null outcomes for node " + getLabel());
    }
    setOutcomes(Arrays.asList(outcomes));
  }

  /**
   * A new distribution replaces the old one, so any table or noisy-MAX parameters set earlier are
   * lost. Children are invalidated because their tables are indexed by this node's outcomes.
   */
  @Override
  public void setOutcomes(List<String> outcomes) {
    distribution = createDistribution(outcomes);
    for (Node node : children) {
      node.onSetParentOutcomes(this);
    }
    net.invalidatePosteriorAssessor();
  }

  /**
   * A null list is passed on as a null array. Otherwise each Double is unboxed, so a null element
   * throws NullPointerException.
   */
  @Override
  public void setCpt(List<Double> cpt) {
    if (cpt == null) {
      setCpt((double[]) null);
    } else {
      setCpt(cpt.stream().mapToDouble(p -> p).toArray());
    }
    net.onDistributionChanged(this);
  }

  /**
   * Requires outcomes to be set. The network is told after the distribution accepts the table, so
   * a table the distribution rejects sends no notification.
   */
  @Override
  public void setCpt(double[] cpt) {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    distribution.setCpt(cpt);
    net.onDistributionChanged(this);
  }

  public double[] getCpt() {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    // The returned copy means callers cannot change the stored table without going through setCpt.
    return Arrays.copyOf(distribution.getCpt(), distribution.getCpt().length);
  }

  @Override
  public List<String> getOutcomes() {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    return distribution.getOutcomes();
  }

  @Override
  public int getOutcomesSize() {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    return distribution.getOutcomesSize();
  }

  /**
   * Assigns the field as a side effect and returns it. It throws only when no branch matched and
   * the field is still null, for example on the first call with a null type.
   */
  private Distribution createDistribution(List<String> outcomes) {
    if (type == DistributionType.CPT) {
      distribution = new DistributionCpt(outcomes, this);
    }
    if (type == DistributionType.NOISYMAX) {
      distribution = new DistributionNoisyMax(outcomes, this);
    }
    if (distribution == null) {
      throw new IllegalStateException("Unsupported distribution type for node: " + getLabel());
    }
    return distribution;
  }

  @Override
  public DistributionType getDistributionType() {
    if (distribution == null) {
      return null;
    }
    return distribution.getType();
  }

  @Override
  public void setDistributionParameters(double[] cpt) {
      setDistributionParameters(cpt, null);
  }

  @Override
  public void setDistributionParameters(List<Double> parameters) {
      if (parameters == null) {
          setDistributionParameters((double[]) null, (int[]) null);
      } else {
          setDistributionParameters(parameters.stream().mapToDouble(p -> p).toArray());
      }
  }

  /**
   * Null parameters clear both arrays, whatever strengths holds.
   */
  @Override
  public void setDistributionParameters(List<Double> parameters, List<Integer> strengths) {
      if (parameters == null) {
          setDistributionParameters((double[]) null, (int[]) null);
          return;
      }
      if (strengths == null) {
        setDistributionParameters(parameters.stream().mapToDouble(p -> p).toArray(), null);
      } else {
          setDistributionParameters(parameters.stream().mapToDouble(p -> p).toArray(),
                                    strengths.stream().mapToInt(p -> p).toArray());
      }
  }

  /**
   * Only noisy-MAX nodes accept parameters. The network is notified after the parameters are
   * stored, and is not notified when an exception is thrown.
   */
  @Override
  public void setDistributionParameters(double[] parameters, int[] strengths) {
      if (distribution == null) {
          throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
      }
      if (distribution instanceof DistributionNoisyMax) {
          DistributionNoisyMax distribution = (DistributionNoisyMax) this.distribution;
          distribution.setNoisyMaxParameters(parameters, strengths);
      } else {
          throw new IllegalStateException("Attempt to set noisy-MAX parameters to a non-noisy-MAX");
      }
      net.onDistributionChanged(this);
  }

  @Override
  public void setBaselineOutcome(int outcomeIdx) {
    if (distribution instanceof DistributionNoisyMax) {
      DistributionNoisyMax distribution = (DistributionNoisyMax) this.distribution;
      distribution.setBaselineOutcome(outcomeIdx);
    } else {
      throw new IllegalStateException("Attempt to set baseline outcome to a non-noisy-MAX");
    }
  }

  /**
   * Returns -1 for any node that is not noisy-MAX, including one with no outcomes, since
   * instanceof is false for null.
   */
  @Override
  public int getBaselineOutcome() {
    int res = -1;
    if (distribution instanceof DistributionNoisyMax) {
      DistributionNoisyMax distribution = (DistributionNoisyMax) this.distribution;
      res = distribution.getBaselineOutcome();
    }
    return res;
  }

  @Override
  public List<Integer> getParentStrengths(int index) {
      List<Integer> strength;
      if (distribution instanceof DistributionNoisyMax) {
          DistributionNoisyMax distribution = (DistributionNoisyMax) this.distribution;
          strength = distribution.getStrengths(index);
      } else {
          throw new IllegalStateException("Attempt to set parent strengths to a non-noisy-MAX");
      }
      return strength;
  }

  /**
   * The copy keeps callers from changing the stored noisy-MAX parameters.
   */
  @Override
  public double[] getDistributionParameters() {
      DistributionNoisyMax distribution;
      if (this.distribution instanceof DistributionNoisyMax) {
        distribution = (DistributionNoisyMax) this.distribution;
        double[] noisyParams = distribution.getNoisyParams();
        return Arrays.copyOf(noisyParams, noisyParams.length);
      } else {
          throw new IllegalStateException("Attempt to get distribution parameters to a non-noisy-MAX");
      }
  }

  @Override
  public double getProbability(int[] indices) {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    return distribution.getProbability(indices);
  }

  /**
   * The array holds this node's outcome label first and then one label per parent, in parent
   * order. For example, with two parents, {"yes", "low", "high"} is turned into three indices and
   * passed to getProbability(int[]).
   */
  @Override
  public double getProbability(String[] outcomes) {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    if (outcomes == null) {
      throw new IllegalStateException("Outcomes array is null");
    }
    if (outcomes.length != parentsSize + 1) {
      throw new IllegalStateException("Outcomes array have incorrect number of values");
    }
    int[] outcomeIndices = new int[outcomes.length];
    if (!distribution.getOutcomes().contains(outcomes[0])) {
      throw new IllegalStateException("Node " + label + "doesn't contain '" + outcomes[0] + "' outcome");
    }
    // The contains check above guarantees that indexOf finds the label, so index 0 is never -1.
    outcomeIndices[0] = getOutcomes().indexOf(outcomes[0]);
    for (int i = 1; i < outcomes.length; i++) {
      int outcomeIdx = parents.get(i - 1).getOutcomes().indexOf(outcomes[i]);
      if (outcomeIdx == -1) {
        throw new IllegalStateException("Parent node " + parents.get(i - 1).getLabel()
            + " doesn't contain '" + outcomes[i] + "' outcome");
      }
      outcomeIndices[i] = outcomeIdx;
    }
    return distribution.getProbability(outcomeIndices);
  }

  @Override
  public double getProbability(int index) {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    return distribution.getProbability(index);
  }

  /**
   * The parent argument is not used: any change to a parent's outcomes resets this node's
   * distribution.
   */
  private void onSetParentOutcomes(Node parent) {
    if (distribution != null) {
      distribution.invalidate();
    }
  }

  /**
   * Nothing happens while this node has no outcomes, because there is no distribution yet to
   * adjust.
   */
  void onParentAdded(Node parent) {
    if (distribution != null) {
      distribution.onAddParent(parent);
    }
  }

  /**
   * Validates that this node can be compiled: outcomes are defined and the distribution is
   * specified.
   */
  public void validateDistribution() {
    // Both conditions are needed before compiling: outcomes first, then a fully specified
    // distribution.
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined."
          + " Call setOutcomes(...) before compiling.");
    }
    if (!distribution.isSpecified()) {
      throw new IllegalStateException("Node " + getLabel() + " has no probability distribution set"
          + expectedDistributionSize() + ". Note that a node's distribution is discarded when an"
          + " arc is added to it, so set it after all of the node's parents.");
    }
  }

  /**
   * Multiplies this node's outcome count by each parent's. For example, 2 outcomes with parents of
   * 3 and 4 outcomes gives ", which needs 24 values". The hint is left empty if any parent lacks
   * outcomes.
   */
  private String expectedDistributionSize() {
    int outcomesSize = distribution.getOutcomesSize();
    for (Node node : parents) {
      if (node.distribution == null) {
        return "";
      }
      outcomesSize *= node.distribution.getOutcomesSize();
    }
    return ", which needs " + outcomesSize + " values";
  }

  @Override
  public String toString() {
    return getLabel() + "(" + getIndex() + ")";
  }

  /**
   * Duplicates are rejected before parentsSize is incremented, so the count stays equal to the
   * list size. Only this node's parent side changes.
   */
  protected void addParent(Node node) {
    if (parents.contains(node)) {
      throw new IllegalStateException(
          "Node " + node.getLabel() + " is already a parent to " + getLabel());
    }
    parents.add(node);
    parentsSize++;
  }

  protected void addChild(Node node) {
    if (children.contains(node)) {
      throw new IllegalStateException(
          "Node " + node.getLabel() + " is already a child to " + getLabel());
    }
    children.add(node);
  }

  /**
   * The membership check runs first, so parentsSize is decremented only when an element is really
   * removed.
   */
  protected void removeParent(Node node) {
    if (!parents.contains(node)) {
      throw new IllegalStateException(
          "Node " + node.getLabel() + " is not a parent to " + getLabel());
    }
    parents.remove(node);
    parentsSize--;
  }

  protected void removeChild(Node node) {
    if (!children.contains(node)) {
      throw new IllegalStateException(
          "Node " + node.getLabel() + " is note a child to " + getLabel());
    }
    children.remove(node);
  }

  /**
   * Validates a soft-evidence likelihood vector for this node. Package-private: called by
   * {@link NetworkQuery} before it stores a soft observation.
   */
  void validateLikelihoodFor(double[] likelihood) {
    validateLikelihood(likelihood);
  }

  /** Index of {@code outcome} within this node, or -1 if absent. Package-private (used by {@link NetworkQuery}). */
  int outcomeIndexOf(String outcome) {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    return distribution.getOutcomeIndex(outcome);
  }

  /**
   * Validates a soft-evidence likelihood vector for this node: the length matches the outcome
   * count, every entry is finite and non-negative, and at least one is positive. Called whenever
   * a node is observed by a likelihood.
   *
   * @throws IllegalArgumentException if the vector is malformed
   */
  private void validateLikelihood(double[] likelihood) {
    if (distribution == null) {
      throw new IllegalStateException("Node " + getLabel() + " has no outcomes defined");
    }
    if (likelihood == null) {
      throw new IllegalArgumentException("Null likelihood for node " + getLabel()
          + ". Clear an observation through NetworkQuery.clearEvidence instead.");
    }
    if (likelihood.length != getOutcomesSize()) {
      throw new IllegalArgumentException("Likelihood for node " + getLabel() + " has "
          + likelihood.length + " entries, but the node has " + getOutcomesSize() + " outcomes");
    }
    boolean anyPositive = false;
    for (int i = 0; i < likelihood.length; i++) {
      if (Double.isNaN(likelihood[i]) || Double.isInfinite(likelihood[i]) || likelihood[i] < 0) {
        throw new IllegalArgumentException("Likelihood for node " + getLabel()
            + " has an invalid entry at " + i + ": " + likelihood[i]
            + ". Entries must be finite and non-negative.");
      }
      // Any single positive entry is enough, so that at least one outcome stays possible.
      anyPositive |= likelihood[i] > 0;
    }
    if (!anyPositive) {
      throw new IllegalArgumentException("Likelihood for node " + getLabel()
          + " is zero for every outcome, so no outcome is possible");
    }
  }

  /** Stores posteriors in the default query. */
  void setBeliefs(double[] posteriors) {
    net.defaultQuery().setBeliefs(this, posteriors);
  }

  @Override
  public Info getInfo() {
    return info;
  }

  /**
   * The label is resolved to an index first, so an unknown label is reported as
   * IllegalArgumentException rather than passed on.
   */
  @Override
  public Info getOutcomeInfo(String outcome) {
    if (distribution == null) {
      throw new IllegalStateException("Distribution not initialized.");
    }
    int outcomeIndex = distribution.getOutcomeIndex(outcome);
    if (outcomeIndex == -1) {
      throw new IllegalArgumentException("No such outcome: " + outcome);
    }
    return distribution.getOutcomeInfo(outcomeIndex);
  }

  @Override
  public Info getOutcomeInfo(int outcomeIndex) {
    if (distribution == null) {
      throw new IllegalStateException("Distribution not initialized.");
    }
    if (outcomeIndex < 0 || outcomeIndex >= distribution.getOutcomesSize()) {
      throw new IllegalArgumentException("Invalid outcome index: " + outcomeIndex);
    }
    return distribution.getOutcomeInfo(outcomeIndex);
  }

  @Override
  public void setOutcomeInfo(String outcome, Info info) {
    if (distribution == null) {
      throw new IllegalStateException("Distribution not initialized.");
    }
    int outcomeIndex = distribution.getOutcomeIndex(outcome);
    if (outcomeIndex == -1) {
      throw new IllegalArgumentException("No such outcome: " + outcome);
    }
    distribution.setOutcomeInfo(outcomeIndex, info);
  }

  /**
   * The index is checked against the outcome count before the distribution is touched.
   */
  @Override
  public void setOutcomeInfo(int outcomeIndex, Info info) {
    if (distribution == null) {
      throw new IllegalStateException("Distribution not initialized.");
    }
    if (outcomeIndex < 0 || outcomeIndex >= distribution.getOutcomesSize()) {
      throw new IllegalArgumentException("Invalid outcome index: " + outcomeIndex);
    }
    distribution.setOutcomeInfo(outcomeIndex, info);
  }
}
