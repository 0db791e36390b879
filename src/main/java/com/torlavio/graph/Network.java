/*
 * Stores a Bayesian network as a list of nodes in topological order, where each node's index
 * equals its position, plus a label-to-node map over the same nodes. Structural edits reset the
 * compiled state; compile() then builds a posterior assessor, the naive Bayes one under AUTO when
 * it applies and a join tree otherwise, and updateBeliefs() runs it and passes each posterior to
 * its node. The observation methods all edit a default query that is created on first use. addArc
 * re-sorts the nodes and moves that query's evidence to the new indices. Distribution and evidence
 * changes are forwarded to an existing assessor without clearing it.
 */
package com.torlavio.graph;

import com.torlavio.graph.algorithms.TopologicalSort;
import com.torlavio.graph.algorithms.jointree.JoinTreeAlgorithm;
import com.torlavio.graph.algorithms.naivebayes.NaiveBayesAssessor;
import com.torlavio.graph.inference.JoinTreeConstruction;
import com.torlavio.graph.inference.PosteriorAssessor;
import com.torlavio.graph.persistence.NativePersistence;
import com.torlavio.graph.persistence.SmileWriter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Network implements BayesianNetwork, Serializable {

    @Serial
    private static final long serialVersionUID = -8513382881289023403L;

    /// each node's index is its position in this list
    private List<Node> nodes;
    /**
     * Holds the same nodes as the list, keyed by label; addNode writes both together.
     */
    private Map<String, Node> nodeIds;

    /// False until compile(), and again after every structural change.
    private transient boolean isCompiled = false;

    /**
     * Null before compile() and after each invalidation or deserialization.
     */
    transient PosteriorAssessor posteriorAssessor;
    /**
     * Transient and not restored by readObject, so after deserialization defaultQuery() builds a
     * fresh one with no evidence.
     */
    private transient NetworkQuery defaultQuery;
    @Getter
    private Info info;
    @Setter
    private String version = null;

    /**
     * Creates an empty network.
     */
    public Network() {
        initialize();
    }

    /**
     * Called only from the constructor; a deserialized network gets these fields from the stream
     * instead.
     */
    private void initialize() {
    	this.isCompiled = false;
        nodes = new ArrayList<>();
        nodeIds = new HashMap<>();
        info = new Info();
    }

    /// Restores the serialized nodes, arcs and info; the compiled state is not serialized and has to
    /// be built again by compile().
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The node list is read back first, so the loop below can walk it.
        in.defaultReadObject();
        // bind each deserialized node to this network
        for (Node node : nodes) {
            node.rebindNetwork(this);
        }
		isCompiled = false; // structure persisted, compiled state not
		posteriorAssessor = null;
    }

    @Override
    public int size() {
        return nodes.size();
    }

    @Override
	public List<String> getAllNodeLabels() {
		List<String> labels = new ArrayList<>();
		for (Node node : nodes) {
			// Labels come out in index order, which is also topological order.
			labels.add(node.label);
		}
		return labels;
	}

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Node getNode(String label) {
        if (label == null) {
            throw new IllegalArgumentException("Label is null");
        }
        // An unknown label yields null here, while a null label throws.
        return nodeIds.get(label);
    }

    @Override
    public Node getNode(int idx) {
        // Valid indices run from 0 to size() - 1.
        if (idx < 0 || idx >= size()) {
            throw new IllegalArgumentException("Node index " + idx + " out of bounds");
        }
        return nodes.get(idx);
    }

    @Override
    public int getNodeIndex(String label) {
        if (label == null) {
            throw new IllegalArgumentException("Label is null");
        }
        // Returns -1 for an unknown label, so callers can test for a node without catching an
        // exception.
        if (nodeIds.containsKey(label)) {
            return getNode(label).index;
        } else {
            return -1;
        }
    }

    @Override
    public String getNodeLabel(int idx) {
        Node node = getNode(idx);
        // getNode(int) already throws on a bad index, so this fires only for a null entry in the
        // list.
        if (node == null) {
            throw new IllegalStateException("Node with index " + idx + " is null");
        }
        return node.getLabel();
    }

    @Override
    public List<Node> getAllNodes() {
        return nodes;
    }

    @Override
    public String[] getParentLabels(String label) {
        Node node = getNode(label);
        String[] strings = new String[node.getParents().size()];
        // Labels follow the order of the node's parent list.
        for (int i = 0; i < node.getParentsSize(); i++) {
            strings[i] = node.getParents().get(i).label;
        }
        return strings;
    }

    @Override
    public Node addNode(String label) {
    	return addNode(label, Node.DistributionType.CPT);
    }

    @Override
    public Node addNode(String label, Node.DistributionType type) {
    	// The label must be valid and unused; the check runs a second time only to build the error
    	// message.
    	if (validateLabel(label, true) != null) {
            throw new IllegalArgumentException("Failed to add node: " + validateLabel(label, true));
        }
        // Index nodes.size() keeps index equal to list position, and a node with no arcs can sit
        // last without breaking topological order.
        Node node = new Node(label, type, this, nodes.size());
        nodeIds.put(label, node);
        nodes.add(node);
        // A new node changes the structure, so compile() is needed again.
        invalidatePosteriorAssessor();
        return node;
    }

    /**
     * Returns null when the label passes, else the reason; newLabel true requires the label to be
     * unused, false requires a node with it to exist.
     */
    private String validateLabel(String label, boolean newLabel) {
        String check = Utils.validateLabel(label);
        if (check != null) {
            return check;
        }
        if (newLabel) {
            if (nodeIds.containsKey(label)) {
                return "label " + label + " already in use";
            }
        } else {
            if (!nodeIds.containsKey(label)) {
                return "no node with label " + label;
            }
        }
        return null;
    }

    /// Discards the compiled state after a structural change.
    void invalidatePosteriorAssessor() {
        this.isCompiled = false;
        this.posteriorAssessor = null;
    }

    /// Created on first use; the network's own observation methods edit this query.
    @Override
    public NetworkQuery defaultQuery() {
        if (defaultQuery == null) {
            defaultQuery = new NetworkQuery(this, true);
        }
        return defaultQuery;
    }

    /// A new query over this network, with its own evidence.
    public NetworkQuery newQuery() {
        return new NetworkQuery(this, false);
    }

    /// The compiled assessor; throws when compile() has not run since the last structural change.
    PosteriorAssessor assessorOrThrow() {
        // Checks both the flag and the assessor, so a set flag with no assessor is refused as
        // well.
        if (!isCompiled || posteriorAssessor == null) {
            throw new IllegalStateException("This network is not compiled. Call compile() first, and again after"
                    + " any structural change — adding a node or an arc, or setting a node's outcomes —"
                    + " since those discard the compiled join tree. Editing a CPT does not, and needs no recompile.");
        }
        return posteriorAssessor;
    }

    /// Forwards a distribution change to the assessor, if there is one.
    void onDistributionChanged(Node n) {
        // With no assessor the change goes nowhere, and isCompiled is left as it is, which is why
        // a CPT edit needs no recompile.
        if (posteriorAssessor != null) {
            posteriorAssessor.distributionUpdated(n);
        }
    }

    /// Forwards an evidence change to the assessor, if there is one.
    void onEvidenceChanged(Node n) {
        if (posteriorAssessor != null) {
            posteriorAssessor.evidenceChanged(n);
        }
    }

    @Override
    public void addArc(String parent, String child) {
        if (validateLabel(parent, false) != null) {
            throw new IllegalStateException("Unable to add arc: " + validateLabel(parent, false));
        }
        if (validateLabel(child, false) != null) {
            throw new IllegalStateException("Unable to add arc: " + validateLabel(child, false));
        }
        if (parent.equals(child)) {
            throw new IllegalStateException("Unable to add arc to itself: " + parent);
        }
        Node parentNode = nodeIds.get(parent);
        Node childNode = nodeIds.get(child);
        // A second identical arc is refused before anything is linked.
        if (parentNode.getChildren().contains(childNode)) {
            throw new IllegalStateException("Link " + parent + "->" + child + " already exists");
        }

        // make link
        parentNode.addChild(childNode);
        childNode.addParent(parentNode);

        // try sort
        List<Node> sorted = TopologicalSort.sort(nodes);
        if (sorted.isEmpty()) {
            parentNode.removeChild(childNode);
            childNode.removeParent(parentNode);
            throw new IllegalStateException("Adding " + parent + " to " + child + " will make graph cyclic");
        }

        // reindex in topological order; oldIndices[i] is the former index of the node now at i
        int[] oldIndices = new int[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            oldIndices[i] = sorted.get(i).getIndex();
        }
        this.nodes = sorted;
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).reindex(i);
        }
        // Only the default query is moved to the new indices here.
        if (defaultQuery != null) { // carry observations over to the new indices
            defaultQuery.permute(oldIndices);
        }

        // let the node that gained a parent adjust to it
        childNode.onParentAdded(parentNode);

        // reset posterior assessor as necessary
        invalidatePosteriorAssessor();
    }

    // --------------------------------------------------------------
    // ---------------------  PROBABILITIES  ------------------------
    // --------------------------------------------------------------

    @Override
    public void compile() {
        compile(JoinTreeConstruction.AUTO);
    }

    @Override
    public void compile(JoinTreeConstruction construction) {
    	// With AUTO, the naive Bayes assessor is used wherever it applies.
    	if (construction == JoinTreeConstruction.AUTO && NaiveBayesAssessor.isApplicable(this)) {
    		posteriorAssessor = NaiveBayesAssessor.of(this);
    		isCompiled = true;
    		return;
    	}
        posteriorAssessor = new JoinTreeAlgorithm(this, construction).create();
        isCompiled = true;
    }

    @Override
    public void updateBeliefs() {
        // Checking the flag alone is enough, since each path that clears it also clears the
        // assessor.
        if (!isCompiled) {
            throw new IllegalStateException("This network is not compiled. Call compile() first, and again after"
                    + " any structural change — adding a node or an arc, or setting a node's outcomes —"
                    + " since those discard the compiled join tree. Editing a CPT does not, and needs no recompile.");
        }
        posteriorAssessor.updateBeliefs();
       	// The assessor computes first, then each posterior it yields is handed to
       	// Node::setBeliefs.
       	posteriorAssessor.forEachPosterior(Node::setBeliefs);
    }

    // --------------------------------------------------------------
    // -------------------  EVIDENCE PROPAGATION  -------------------
    // --------------------------------------------------------------

    @Override
    public void setObservation(String label, String outcome) {
        // Observations edit the default query, created here if needed; compile() is not required
        // for them.
        defaultQuery().observe(label, outcome);
    }

    @Override
    public void setObservation(String label, int outcomeIdx) {
        defaultQuery().observe(label, outcomeIdx);
    }

    @Override
    public void setVirtualEvidence(String label, double[] likelihood) {
        defaultQuery().observeLikelihood(label, likelihood);
    }

    @Override
    public double getProbabilityOfEvidence() {
    	// Only compilation is checked here, not whether updateBeliefs() has run since the evidence
    	// last changed.
    	requireUpdatedForEvidence();
        return posteriorAssessor.getProbabilityOfEvidence();
    }

    @Override
    public double getLogProbabilityOfEvidence() {
        requireUpdatedForEvidence();
        return posteriorAssessor.getLogProbabilityOfEvidence();
    }

    private void requireUpdatedForEvidence() {
        if (!isCompiled) {
            throw new IllegalStateException("This network is not compiled, so nothing has been observed of it"
                    + " yet. Call compile() and updateBeliefs() first.");
        }
    }

    @Override
    public void clearObservation(String label) {
        defaultQuery().clearEvidence(label);
    }

    @Override
    public void clearAllObservations() {
        defaultQuery().clearAllEvidence();
    }

    @Override
    public void setTargets(Collection<String> labels) {
        // Every node's flag is set, so nodes missing from the collection lose target status, and
        // labels matching no node are ignored.
        if (labels == null) {
            throw new IllegalArgumentException("Target labels are null");
        }
        for (Node n : nodes) {
            n.setTarget(labels.contains(n.getLabel()));
        }
    }

    @Override
    public Set<String> getTargets() {
        // A fresh set on each call; changing it does not touch the nodes.
        Set<String> targets = new HashSet<>();
        for (Node n : nodes) {
            if (n.isTarget()) {
                targets.add(n.getLabel());
            }
        }
        return targets;
    }

    @Override
    public Set<Node> getEvidences() {
        // Observed status is read from the default query only, not from queries made by
        // newQuery().
        Set<Node> evidences = new HashSet<>();
        NetworkQuery query = defaultQuery();
        for (Node n : nodes) {
        	if (query.isObserved(n)) {
        		evidences.add(n);
        	}
        }
        return evidences;
    }

    // --------------------------------------------------------------
    // --------------------  READ/WRITE NETWORK  --------------------
    // --------------------------------------------------------------

    @Override
    public void writeToFile(Path fileName, String password) {
        // The writer is chosen by file name alone: a name ending in .xdsl in any letter case goes
        // to SmileWriter, which is not given the password; a null path or any other name goes to
        // NativePersistence with the password.
        if (fileName != null && fileName.toString().toLowerCase().endsWith(".xdsl")) {
            SmileWriter.writeToFile(fileName, this);
        } else { // any other file name
            NativePersistence.writeToFile(fileName, password, this);
        }
    }

	@Override
	public String toString() {
		// Nodes in index order, then each arc as parent->child; nodes a and b with arc a->b give a
		// second part of [ a->b ].
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		for (Node n : nodes) {
			sb.append(n.toString()).append(" ");
		}
		sb.append("]");
		// print arcs as well
		sb.append(" [ ");
		for (Node n : nodes) {
			for (Node child : n.getChildren()) {
				sb.append(n.getLabel()).append("->").append(child.getLabel()).append(" ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
