package com.torlavio.graph;

import com.torlavio.graph.inference.PosteriorAssessor;
import com.torlavio.graph.inference.QueryWorkspace;

import java.util.Arrays;

/**
 * NetworkQuery holds the evidence and beliefs of one user interaction with a network.
 * A NetworkQuery instance is a state holder bound to a specific network.
 */
public final class NetworkQuery {

    /**
     * Node indices of this network address the evidence and belief arrays below.
     */
    private final Network net;
    /** True when this query is the network's default query: only then are evidence changes reported to the network. */
    private final boolean isDefault;
    /**
     * Both arrays are indexed by Node.getIndex(), and a null slot means nothing is recorded. They
     * can be shorter than the network when nodes are added after construction. Readers treat an
     * out-of-range index as "absent"; writers grow the arrays through ensureRoomFor.
     */
    private Evidence[] evidence;
    private Belief[] beliefs;
    /** Workspace for the currently configured assessor, re-allocated if needed. */
    private QueryWorkspace workspace;
    /**
     * This is the assessor the current workspace was created for. workspaceFor compares it by
     * reference, not by equals.
     */
    private PosteriorAssessor workspaceOwner;

    NetworkQuery(Network net) {
        this(net, false);
    }

    NetworkQuery(Network net, boolean isDefault) {
        this.net = net;
        this.isDefault = isDefault;
        // The arrays are sized to the network at construction. Nodes added later get room lazily
        // when they are first written.
        evidence = new Evidence[net.size()];
        beliefs = new Belief[net.size()];
    }

    /**
     * Gets an index of an outcome associated with the node or -1 if no outcome is observed.
     *
     * @param node a network node
     * @return an index of an outcome associated with the node or -1 if no outcome is observed
     * @see #observe(Node, int)
     */
    public int getEvidence(Node node) {
        var e = evidenceOf(node);
        return e == null ? -1 : e.getOutcomeIndex();
    }

    /**
     * The method tests if the evidence index of the node is set.
     *
     * @param node a network node
     * @return true if evidence index is set for the node
     */
    public boolean hasEvidence(Node node) {
        return getEvidence(node) != -1;
    }

    /**
     * Tests whether the node is observed in either form (hard or soft).
     *
     * @param node a network node
     * @return true if evidence is set for the node
     */
    public boolean isObserved(Node node) {
        var e = evidenceOf(node);
        // Hard evidence has an index of 0 or more and a null likelihood; soft evidence has index
        // -1 and a non-null likelihood. A slot with both cleared counts as unobserved.
        return e != null && (e.getOutcomeIndex() != -1 || e.getLikelihood() != null);
    }

    /**
     * Sets an evidence index for the node, that is equivalent to hard evidence. Previous
     * observation is overwritten.
     *
     * @param node a network node
     * @param outcomeIndex evidence index for the node
     */
    public void observe(Node node, int outcomeIndex) {
        // The check runs before evidenceFor, so a rejected index never allocates an empty slot.
        // getOutcomesSize itself throws if the node has no outcomes yet.
        if (outcomeIndex < 0 || outcomeIndex >= node.getOutcomesSize()) {
            throw new IllegalStateException("Invalid outcome idx: " + outcomeIndex);
        }
        var e = evidenceFor(node);
        e.setOutcomeIndex(outcomeIndex);
        // Dropping any likelihood keeps hard and soft evidence mutually exclusive on one node.
        e.setLikelihood(null);
        // The notification comes after the slot is updated, so invalidation sees the new state.
        evidenceChanged(node);
    }

    /**
     * Sets an evidence outcome for the node, that is equivalent to hard evidence. Previous
     * observation is overwritten.
     *
     * @param node a network node
     * @param outcome a node outcome label
     */
    public void observe(Node node, String outcome) {
        int outcomeIdx = node.outcomeIndexOf(outcome);
        if (outcomeIdx == -1) {
            throw new IllegalStateException("Invalid outcome label: " + outcome);
        }
        observe(node, outcomeIdx);
    }

    /**
     * Observes node by {@code label} with specified {@code outcome}.
     *
     * @param label node label
     * @param outcome node's outcome label
     */
    public void observe(String label, String outcome) {
        observe(node(label), outcome);
    }

    /**
     * Observes node by {@code label} with specified {@code outcomeIndex}.
     *
     * @param label node label
     * @param outcomeIndex outcome's index
     */
    public void observe(String label, int outcomeIndex) {
        observe(node(label), outcomeIndex);
    }

    /**
     * Observes a node by {@code label} in soft (virtual-evidence) form using a likelihood vector.
     * See {@link #observeLikelihood(Node, double[])}.
     *
     * @param label node label
     * @param likelihood non-negative weights, one per outcome
     */
    public void observeLikelihood(String label, double[] likelihood) {
        observeLikelihood(node(label), likelihood);
    }

    /**
     * Clears evidence from an already added node by {@code label}.
     *
     * @param label node label
     */
    public void clearEvidence(String label) {
        clearEvidence(node(label));
    }

    /**
     * Clears evidence from all nodes of the network.
     */
    public void clearAllEvidence() {
        // Slots are nulled but the arrays keep their length.
        Arrays.fill(evidence, null);
        evidenceChangedEverywhere();
    }

    /**
     * Observes a node in soft (virtual-evidence) form: a non-negative likelihood vector with one
     * weight per outcome. A copy of the vector is stored. Replaces any prior observation
     * of this node.
     *
     * @param node a network node
     * @param likelihood non-negative weights, one per outcome
     * @throws IllegalArgumentException if the length does not match the outcome count, any weight
     *         is negative or non-finite, or all weights are zero
     */
    public void observeLikelihood(Node node, double[] likelihood) {
        // Validation runs first, so a rejected vector leaves the previous observation untouched.
        node.validateLikelihoodFor(likelihood);
        var e = evidenceFor(node);
        // Index -1 marks the observation as soft, so getEvidence and hasEvidence report no hard
        // outcome.
        e.setOutcomeIndex(-1);
        // The vector is copied, so later changes to the caller's array do not alter the stored
        // evidence.
        e.setLikelihood(Arrays.copyOf(likelihood, likelihood.length));
        evidenceChanged(node);
    }

    /**
     * This returns the stored vector itself, without copying. likelihood(Node) is the copying
     * variant.
     */
    public double[] getLikelihood(Node node) {
        var e = evidenceOf(node);
        return e == null ? null : e.getLikelihood();
    }

    /**
     * Returns a defensive copy of the soft-evidence likelihood vector asserted on the node, or null
     * if the node carries no soft evidence.
     *
     * @param node a network node
     * @return copy of the likelihood vector, or null
     */
    public double[] likelihood(Node node) {
        var l = getLikelihood(node);
        return l == null ? null : Arrays.copyOf(l, l.length);
    }

    /**
     * The {@code label} version of {@link #likelihood(Node)}.
     *
     * @param label node label
     * @return copy of the likelihood vector, or null
     */
    public double[] likelihood(String label) {
        return likelihood(node(label));
    }

    /**
     * Returns true if the node is observed by soft evidence (a likelihood vector is set).
     *
     * @param node a network node
     * @return true if soft evidence is asserted on the node
     */
    public boolean hasLikelihood(Node node) {
        return getLikelihood(node) != null;
    }

    /**
     * Removes evidence (either hard or soft) from a node.
     *
     * @param node a network node
     */
    public void clearEvidence(Node node) {
        int index = node.getIndex();
        // An index outside the arrays means nothing was stored, but the change is still reported.
        if (index >= 0 && index < evidence.length) {
            evidence[index] = null;
        }
        evidenceChanged(node);
    }

    /**
     * Associates updated beliefs with a network node.
     *
     * @param node a network node
     * @param posteriors distribution of beliefs over node outcomes conditionally on evidence
     */
    void setBeliefs(Node node, double[] posteriors) {
        int index = node.getIndex();
        // A node added after this query was created may need the arrays grown before its first
        // belief is stored.
        ensureRoomFor(index);
        if (beliefs[index] == null) {
            beliefs[index] = new Belief();
        }
        beliefs[index].setBeliefs(posteriors);
    }

    double[] getBeliefs(Node node) {
        int index = node.getIndex();
        return index < 0 || index >= beliefs.length || beliefs[index] == null
                ? null
                : beliefs[index].getBeliefs();
    }

    /**
     * Tests if the node beliefs are set and up to date. Note: the beliefs might not be valid in
     * case evidence or the model is changed while not calling
     * {@link #updateBeliefs()}. This method detects this condition and returns false.
     *
     * @param node a network node
     * @return true if node beliefs are set
     */
    public boolean hasBeliefs(Node node) {
        int index = node.getIndex();
        // Stored beliefs that have gone stale make this return false instead of throwing, unlike
        // currentPosteriors.
        return index >= 0
                && index < beliefs.length
                && beliefs[index] != null
                && isCurrent();
    }

    private boolean isCurrent() {
        var assessor = net.posteriorAssessor;
        // workspaceFor may replace the workspace if the assessor changed. The assessor then judges
        // a fresh workspace.
        return assessor != null && !assessor.isInvalid(workspaceFor(assessor));
    }

    /**
     * Returns the posterior vector of {@code node}, with the current state validated. Backs every
     * accessor that returns beliefs.
     */
    private double[] currentPosteriors(Node node) {
        int index = node.getIndex();
        // The checks run in a fixed order: membership in the network, then presence of beliefs,
        // then currency. Each failure gets its own message.
        if (index < 0 || index >= beliefs.length) {
            throw new IllegalArgumentException(
                    "Node " + node.getLabel() + " is not a node of this query's network");
        }
        if (beliefs[index] == null) {
            throw new IllegalStateException(
                    "No beliefs for node " + node.getLabel() + "; call updateBeliefs() first");
        }
        if (!isCurrent()) {
            throw new IllegalStateException(
                    "Beliefs are not valid: evidence or the model changed since this query last"
                        + " propagated; call updateBeliefs() again");
        }
        return beliefs[index].getBeliefs();
    }

    /**
     * Entry point of belief updating. The method runs the network's posterior assessor on this
     * query's evidence and stores the resulting posteriors for the nodes. Belief updating should
     * be performed explicitly; by default, beliefs are not valid.
     */
    public void updateBeliefs() {
        var assessor = net.assessorOrThrow();
        // Both calls get the same workspace instance as long as the network's assessor does not
        // change in between.
        assessor.updateBeliefs(this, workspaceFor(assessor));
        // setBeliefs grows the arrays for nodes created after this query.
        assessor.forEachPosterior(workspaceFor(assessor), this::setBeliefs);
    }

    /**
     * Returns the posterior probability of one outcome of {@code node} from the last
     * {@link #updateBeliefs()}. No propagation is triggered; the state is validated.
     *
     * @param node a network node
     * @param outcome outcome index within {@code node}
     * @return posterior probability of the outcome
     * @throws IllegalStateException if beliefs are not current (propagate first)
     */
    public double belief(Node node, int outcome) {
        double[] posteriors = currentPosteriors(node);
        // The bound comes from the stored posterior length, not from the node's current outcome
        // count.
        if (outcome < 0 || outcome >= posteriors.length) {
            throw new IllegalArgumentException(
                    "Outcome " + outcome + " is not an outcome of node " + node.getLabel()
                            + ", which has " + posteriors.length);
        }
        return posteriors[outcome];
    }

    /**
     * The {@code label} version of {@link #belief(Node, int)}.
     *
     * @param label node label
     * @param outcome outcome index within the node
     * @return posterior probability of the outcome
     * @throws IllegalStateException if beliefs are not current (propagate first)
     */
    public double belief(String label, int outcome) {
        return belief(node(label), outcome);
    }

    /**
     * Copies the node's posterior distribution into a caller-owned buffer, without allocating - the
     * allocation-free counterpart of {@link #beliefs(Node)}. No propagation is triggered. The buffer
     * may be larger than the outcome count.
     *
     * @param node a network node
     * @param dest destination buffer, at least as long as the node's outcome count
     * @return number of values written (the node's outcome count)
     * @throws IllegalArgumentException if {@code dest} is null or shorter than the outcome count
     * @throws IllegalStateException if beliefs are not current (propagate first)
     */
    public int beliefsInto(Node node, double[] dest) {
        double[] posteriors = currentPosteriors(node);
        // dest may be longer than needed; entries past the outcome count are left as they were.
        if (dest == null || dest.length < posteriors.length) {
            throw new IllegalArgumentException(
                    "Buffer of " + (dest == null ? "null" : String.valueOf(dest.length))
                            + " is too short for node " + node.getLabel() + ", which has "
                            + posteriors.length + " outcomes");
        }
        System.arraycopy(posteriors, 0, dest, 0, posteriors.length);
        return posteriors.length;
    }

    /**
     * Returns a defensive copy of the node's full posterior marginal. No propagation is
     * triggered; the state is validated.
     *
     * @param node a network node
     * @return posterior marginal of the node
     * @throws IllegalStateException if beliefs are not current (propagate first)
     */
    public double[] beliefs(Node node) {
        double[] posteriors = currentPosteriors(node);
        return Arrays.copyOf(posteriors, posteriors.length);
    }

    /**
     * The {@code label} version of {@link #beliefs(Node)}.
     *
     * @param label node label
     * @return posterior marginal of the node
     * @throws IllegalStateException if beliefs are not current (propagate first)
     */
    public double[] beliefs(String label) {
        return beliefs(node(label));
    }

    /**
     * Returns P(evidence): the probability of this query's evidence, as computed by the
     * network's {@link PosteriorAssessor}.
     *
     * @return probability of evidence
     */
    public double getProbabilityOfEvidence() {
        var assessor = net.assessorOrThrow();
        return assessor.getProbabilityOfEvidence(workspaceFor(assessor));
    }

    /**
     * Returns log P(evidence): the log-probability of this query's evidence, as computed by the
     * network's {@link PosteriorAssessor}.
     *
     * @return log probability of evidence
     */
    public double getLogProbabilityOfEvidence() {
        var assessor = net.assessorOrThrow();
        return assessor.getLogProbabilityOfEvidence(workspaceFor(assessor));
    }

    /**
     * Returns the workspace this query keeps for {@code assessor}, re-creating it if the assessor changed.
     */
    public QueryWorkspace workspaceFor(PosteriorAssessor assessor) {
        // Switching to a different assessor instance discards the old workspace and anything it
        // had computed.
        if (workspace == null || workspaceOwner != assessor) {
            workspace = assessor.newWorkspace();
            workspaceOwner = assessor;
        }
        return workspace;
    }

    /**
     * Records an evidence change on this query's workspace and, for the default query, on the network.
     */
    private void evidenceChanged(Node node) {
        // With no workspace yet there is nothing to invalidate; the first workspaceFor call
        // creates a fresh one.
        if (workspace != null) {
            workspace.invalidate(); // keep this query's workspace aligned with the change
        }
        // Only the default query forwards evidence changes to the network; other queries affect
        // only their own workspace.
        if (isDefault) {
            net.onEvidenceChanged(node);
        }
    }

    private void evidenceChangedEverywhere() {
        if (workspace != null) {
            workspace.invalidate();
        }
        if (isDefault) {
            // A null node tells the network that evidence changed on every node.
            net.onEvidenceChanged(null); // evidence cleared everywhere
        }
    }

    private Node node(String label) {
        var node = net.getNode(label);
        if (node == null) {
            throw new IllegalArgumentException("Invalid node label: " + label);
        }
        return node;
    }

    /**
     * Reindexes the per-node evidence/belief arrays to match a node reorder: {@code newArray[i]
     * = oldArray[oldIndexByNewIndex[i]]}.
     */
    void permute(int[] oldIndexByNewIndex) {
        // The new arrays take the mapping's length, so a permutation can also shrink or grow them.
        evidence = reorder(evidence, oldIndexByNewIndex, new Evidence[oldIndexByNewIndex.length]);
        beliefs = reorder(beliefs, oldIndexByNewIndex, new Belief[oldIndexByNewIndex.length]);
    }

    private static <T> T[] reorder(T[] from, int[] oldIndexByNewIndex, T[] into) {
        for (int i = 0; i < into.length; i++) {
            int oldIndex = oldIndexByNewIndex[i];
            // A negative or out-of-range old index leaves an empty slot. For example, with from of
            // length 2, the mapping {1, 0, -1} gives [from[1], from[0], null].
            into[i] = oldIndex < 0 || oldIndex >= from.length ? null : from[oldIndex];
        }
        return into;
    }

    /**
     * Grows the per-node evidence/belief arrays to cover an index past the construction-time size, for nodes
     * added after the query was created.
     */
    private void ensureRoomFor(int index) {
        // Only the evidence length is checked; this relies on both arrays always being grown
        // together to equal length.
        if (index < evidence.length) {
            return;
        }
        // The arrays grow to at least the network size to avoid copying once per added node. For
        // example, index 5 with net.size() of 8 gives length 8.
        int max = Math.max(index + 1, net.size());
        evidence = Arrays.copyOf(evidence, max);
        beliefs = Arrays.copyOf(beliefs, max);
    }

    // Read-only accessor: null when no evidence is recorded (does not allocate).
    private Evidence evidenceOf(Node node) {
        int index = node.getIndex();
        return index < 0 || index >= evidence.length ? null : evidence[index];
    }

    // Mutating accessor: lazily allocates the per-node slot.
    private Evidence evidenceFor(Node node) {
        int index = node.getIndex();
        ensureRoomFor(index);
        if (evidence[index] == null) {
            evidence[index] = new Evidence();
        }
        return evidence[index];
    }

}
