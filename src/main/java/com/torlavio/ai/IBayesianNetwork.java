/*
 * Defines what a Bayesian network backend offers: building nodes, arcs and CPTs, naming and
 * describing them, reading and writing model files, and setting evidence to read posterior
 * beliefs. Nodes are reached by string id or by int handle, with getNodeIndex linking the two.
 * Each default method throws UnsupportedOperationException naming the implementing class, so a
 * backend gains that feature only by overriding it.
 */
package com.torlavio.ai;

import com.torlavio.ai.binding.ModelCheck;
import com.torlavio.ai.contract.Contract;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IBayesianNetwork {

    String TRUE_STRING = "true";
    String FALSE_STRING = "false";

    /**
     * TorlavioBayesianNetwork maps each constant to the engine distribution type of the same name,
     * so a new constant needs a matching engine value.
     */
    enum NodeType {
        CPT,
        NOISYMAX
    }

    int[] getParentIndices(String handle);
    int[] getParentIndicesWithLimit(String handle, int maxParents);

    void saveToFile(Path modelFile);

    void setNodeDescription(int nodeHandle, String description);

    void setNodeDescription(String nodeId, String description);

    /**
     * getClass() here is the runtime class, so the message names the concrete backend rather than
     * this interface.
     */
    default String getNodeDescription(String nodeHandle) {
        throw new UnsupportedOperationException("getNodeDescription(String) not supported by " + getClass().getName());
    }

    void compile();

    void setVersion(String version);

    String getVersion();

    String[] getParentLabels(String id);

    String getNetworkName();

    Collection<String> getNodeLabels();

    String getNodeName(String id);

    String[] getOutcomes(String id);

    Rectangle getNodePosition(String nodeId);

    NodeType getNodeType(String nodeId);

    int getNodeCount();

    void setNetworkName(String networkName);

    /**
     * Returns the new node's handle, for use with the index-based methods.
     */
    int addUnnamedNode(NodeType type);

    default void addNode(String nodeId, NodeType type, String... outcomes) {
        throw new UnsupportedOperationException("addNode(String, NodeType, String...) not supported by " + getClass().getName());
    }

    void setNodeLabel(int nodeHandle, String nodeId);

    void addArc(String parentId, String nodeId);

    void setOutcomeLabel(String id, int stateId, String stateName);

    void setParentLabel(String stateId, String parentId);

    void setCpt(String stateId, double[] probabilities);

    void setCptByIndex(int stateId, double[] probabilities);

    void setNodeName(String id, String name);

    void setNodePosition(String id, Rectangle box);

    void setNodeParentIndices(String id, int maxParents, int[] minParentStates);

    /**
     * loadFromFile replaces this instance's network, while load returns a separate network;
     * TorlavioBayesianNetwork's load appends the model extension to the given path itself.
     */
    void loadFromFile(Path bayesFlieName) throws IOException;

    IBayesianNetwork load(Path file) throws IOException;

    void writeModel(Path file) throws IOException;

    /**
     * TorlavioBayesianNetwork applies the given checks against the first file only, then writes
     * every file.
     */
    default void saveModel(Contract contract, List<Path> files, ModelCheck... check) throws IOException {
        throw new UnsupportedOperationException("saveModel(ModelContract, List, LoadPrecondition...) not supported by " + getClass().getName());
    }

    int getNodeIndex(String id);

    /**
     * TorlavioBayesianNetwork looks stateId up as a node index and returns that node's CPT.
     */
    double[] getCptByIndex(int stateId);

    double[] getCpt(String id);

    /**
     * TorlavioBayesianNetwork turns a handle into the node's label before applying evidence.
     */
    void observeByIndex(int nodeHandle, int stateId);

    void observe(String id, int stateId);

    /**
     * Applies a likelihood vector to a node as soft evidence, one value per outcome.
     * Call before {@link #updateBeliefs()}.
     */
    default void setVirtualEvidence(String id, double[] likelihood) {
        throw new UnsupportedOperationException("setVirtualEvidence(String, double[]) not supported by " + getClass().getName());
    }

    void clearEvidenceByIndex(int nodeHandle);

    void clearEvidence(String id);

    void clearAllEvidence();

    /**
     * TorlavioBayesianNetwork's belief reads throw IllegalStateException, pointing to this call,
     * when no posterior exists yet.
     */
    void updateBeliefs();

    double[] getBeliefsByIndex(int nodeHandle);

    double[] getBeliefs(String id);

    /**
     * The description also carries the provenance block from ModelProvenance, so writing a new
     * text drops that block.
     */
    void setNetworkDescription(String text);
    default String getNetworkDescription() {
        throw new UnsupportedOperationException("getNetworkDescription() not supported by " + getClass().getName());
    }

    default void setNetworkProperty(String id, String value) {
        throw new UnsupportedOperationException("setNetworkProperty(String, String) not supported by " + getClass().getName());
    }

    default String getNetworkProperty(String id) {
        throw new UnsupportedOperationException("getNetworkProperty(String) not supported by " + getClass().getName());
    }

    default Map<String, String> getNetworkProperties() {
        throw new UnsupportedOperationException("getNetworkProperties() not supported by " + getClass().getName());
    }
}
