package com.torlavio.graph;

import com.torlavio.graph.inference.JoinTreeConstruction;
import com.torlavio.graph.persistence.NativePersistence;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A discrete Bayesian network whose inference runs on a compiled join tree.
 *
 * <p>
 * A structural change (adding a node or an arc, or setting a node's outcomes) discards the compiled
 * state; call {@link #compile()} again before {@link #updateBeliefs()}. The observation methods of
 * this interface edit the {@link #defaultQuery() default query}.
 */
public interface BayesianNetwork extends Serializable {

	/**
	 * A constant in an interface is implicitly public static final; it does not fix the serial id
	 * of implementing classes.
	 */
	long serialVersionUID = -8513382881289023303L;

	Node addNode(String nodeL);

	Node addNode(String nodeL, Node.DistributionType nodeT);

	/**
	 * A structural change; it discards the compiled state.
	 */
	void addArc(String parentLabel, String childLabel);

	void setVersion(String version);

	Node getNode(String nodeL);

	Node getNode(int i);

	/**
	 * Returns -1 for an unknown label.
	 */
	int getNodeIndex(String label);

	String getNodeLabel(int i);

	List<Node> getAllNodes();

	/**
	 * Labels in the order of the node's parent list.
	 */
	String[] getParentLabels(String nodeLabels);

	int size();

	List<String> getAllNodeLabels();

	/// The query this network's own observation methods edit.
	NetworkQuery defaultQuery();

	/// Compiles with {@link JoinTreeConstruction#AUTO AUTO}.
	void compile();

	/// Compiles with the given join tree construction.
	void compile(JoinTreeConstruction construction);

	void updateBeliefs();

	/**
	 * Observes an outcome in the {@link #defaultQuery() default query}.
	 */
	void setObservation(String nodeLabel, String outcomeLabel);

	void setObservation(String nodeLabel, int outcomeIdx);

	/// Virtual evidence in the default query: a likelihood per outcome.
	void setVirtualEvidence(String nodeLabel, double[] likelihood);

	/**
	 * P(evidence) of the current evidence; requires a compiled network.
	 */
	double getProbabilityOfEvidence();

	/**
	 * P(evidence) as a logarithm; requires a compiled network.
	 */
	double getLogProbabilityOfEvidence();

	void clearObservation(String nodeLabels);

	void clearAllObservations();

	void setTargets(Collection<String> nodeLabels);

	Set<String> getTargets();

	Set<Node> getEvidences();

	/**
	 * The file name chooses the format in the implementation.
	 */
	void writeToFile(Path path, String protectionPassword) throws IOException;

	/**
	 * Reads the native format only.
	 */
	static BayesianNetwork readFromFile(Path fileName, String password) throws IOException {
		return NativePersistence.readFromFile(fileName, password);
	}

	Info getInfo();

	String getVersion();

	/**
	 * Stores a user property of the network; a null value removes it.
	 */
	default void setNetworkProperty(String id, String value) {
		getInfo().setUserProperty(id, value);
	}

	default String getNetworkProperty(String id) {
		return getInfo().getUserProperty(id);
	}

	/** Unmodifiable; iterates in the order the properties were put in. */
	default Map<String, String> getNetworkProperties() {
		return getInfo().getUserProperties();
	}
}
