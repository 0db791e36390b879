/*
 * Adapts the engine's BayesianNetwork to IBayesianNetwork, holding one network object that
 * loadFromFile replaces and every other method reads or edits. Paths ending in .xdsl go through
 * the Smile reader and writer with no key, while writeModel and loadFromFile handle any other path
 * in the native format with the key fixed at construction. Evidence and belief reads go through
 * the network's default query, and a read that finds no posterior fails with a hint to call
 * updateBeliefs. saveModel ties these together: it checks target formats, bakes a contract
 * snapshot into network properties and the provenance description, checks the binding, then writes
 * each file.
 */
package com.torlavio.ai;

import com.torlavio.ai.binding.ModelBinding;
import com.torlavio.ai.binding.ModelCheck;
import com.torlavio.ai.contract.Contract;
import com.torlavio.ai.contract.ContractSnapshot;
import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Info;
import com.torlavio.graph.Network;
import com.torlavio.graph.NetworkQuery;
import com.torlavio.graph.Node;
import com.torlavio.graph.persistence.NativePersistence;
import com.torlavio.graph.persistence.SmileReader;
import com.torlavio.graph.persistence.SmileWriter;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Wraps torlavio-bn-engine's own BN into the {@link IBayesianNetwork} abstraction.
 *
 * The native model format is read and written with the encryption key; the .xdsl format needs no key.
 */
@Slf4j
public class TorlavioBayesianNetwork implements IBayesianNetwork {

    /**
     * Replaced by loadFromFile; a loaded model is only known to be a BayesianNetwork, which is why
     * saveModel checks for Network before binding.
     */
    private BayesianNetwork network;
    private static final String DEFAULT_KEY = "temporarypass";
    private final String encryptionKey;
    /**
     * Appended by load to the base path, e.g. "models/risk" becomes "models/risk.torlavio2".
     */
    public static final String MODEL_EXTENSION = ".torlavio2";
    public static final String XDSL_EXTENSION = ".xdsl";
    /** The encrypted format of pre-2.0 releases, still readable on demand. */
    private static final String LEGACY_EXTENSION = ".torlavio";
    /**
     * Unsupported methods throw IllegalStateException with this message, not the
     * UnsupportedOperationException the interface defaults use, so callers catching the latter
     * will not catch these.
     */
    private static final String UNSUPPORTED_MESSAGE = "This method should not be called for Torlavio engine";
    private static final String NOT_IMPLEMENTED_MESSAGE = "This method is not yet implemented";

    /**
     * Delegates to the keyed constructor with DEFAULT_KEY, so it gets the same empty, compiled
     * network.
     */
    public TorlavioBayesianNetwork() {
        this(DEFAULT_KEY);
    }

    /**
     * @param encryptionKey the key native model files are read and written with.
     *        A model must be loaded with the key it was written with.
     */
    public TorlavioBayesianNetwork(String encryptionKey) {
        if (encryptionKey == null || encryptionKey.isBlank()) {
            throw new IllegalArgumentException(
                "Model encryption key is null or blank; supply the key the model was written with");
        }
        this.encryptionKey = encryptionKey;
        // Starts from an empty network that is compiled at once, so a fresh instance can be
        // queried before any load.
        network = new Network();
        network.compile();
    }

    @Override
    public int getNodeCount() {
        return network.size();
    }

    @Override
    public void setNetworkName(String networkName) {
        // Stored as the predefined NETWORK_NAME info property, which getNetworkName reads back.
        network.getInfo().setProperty(Info.PredefinedProperties.NETWORK_NAME, networkName);
    }

    @Override
    public int addUnnamedNode(IBayesianNetwork.NodeType type) {
        // Returns the index the new node actually gets.
        return network.addNode(type.name()).getIndex();
    }

    @Override
    public void addNode(String nodeId, IBayesianNetwork.NodeType type, String... outcomes) {
        Objects.requireNonNull(nodeId, "Node id is null");
        Objects.requireNonNull(type, "Node type is null");
        // Null outcomes or fewer than two are rejected before the network changes, e.g. a node
        // with only "yes" fails.
        if (outcomes == null || outcomes.length < 2) {
            throw new IllegalArgumentException("Node " + nodeId + " needs at least two outcomes");
        }
        // NodeType is mapped to the engine's DistributionType by enum name, e.g. NOISYMAX to
        // DistributionType.NOISYMAX; a name the engine lacks makes valueOf throw
        // IllegalArgumentException.
        Node node = network.addNode(nodeId, Node.DistributionType.valueOf(type.name()));
        node.setOutcomes(outcomes);
    }

    /**
     * setNodeLabel, setOutcomeLabel and setParentLabel all throw unconditionally; labels and
     * outcomes are given to addNode instead.
     */
    @Override
    public void setNodeLabel(int nodeHandle, String nodeId) {
        throw new IllegalStateException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public void loadFromFile(Path bayesFlieName) throws IOException {
        Objects.requireNonNull(bayesFlieName, NOT_IMPLEMENTED_MESSAGE);
        try {
            // The format is chosen from the path suffix alone, e.g. "risk.xdsl" goes to the Smile
            // reader without the key and "risk.torlavio2" to the native reader with it.
            if (bayesFlieName.toString().endsWith(XDSL_EXTENSION)) {
                network = SmileReader.loadXdsl(bayesFlieName);
            } else {
                // Also reads models in the pre-2.0 encrypted format.
                network = BayesianNetwork.readFromFile(bayesFlieName, encryptionKey);
            }
        } catch (Exception e) {
            log.error("Failed to read BN model {}", bayesFlieName);
            // Any engine exception becomes an IOException carrying only its message, without the
            // original exception as cause.
            throw new IOException("Failed to read BN model " + bayesFlieName + " (" + e.getMessage() + ")");
        }
        // A failed read never reaches the assignment, so the previous network stays in place; only
        // a successfully read network is compiled here.
        network.compile();
    }

    @Override
    public IBayesianNetwork load(Path file) throws IOException {
        // Builds a fresh instance with the same key and leaves this instance's network untouched;
        // the caller must use the returned network.
        Objects.requireNonNull(file, NOT_IMPLEMENTED_MESSAGE);
        // Prefer the 2.0 format; fall back to a model in the pre-2.0 encrypted format.
        IBayesianNetwork network = new TorlavioBayesianNetwork(encryptionKey);
        // Extensions are appended to the path text, so a base path without extension is expected,
        // e.g. "risk" gives "risk.torlavio2" and "risk.torlavio".
        Path modelFile = Path.of(file + MODEL_EXTENSION);
        Path legacyFile = Path.of(file + LEGACY_EXTENSION);
        // The legacy file is used only when the 2.0 file is absent and the legacy one exists;
        // otherwise, including when both are missing, the 2.0 path is loaded and its failure
        // surfaces as the IOException from loadFromFile.
        if (!Files.exists(modelFile) && Files.exists(legacyFile)) {
            log.warn("Model {} is in the pre-2.0 encrypted format; regenerate it as {}",
                    legacyFile, modelFile.getFileName());
            network.loadFromFile(legacyFile);
        } else {
            network.loadFromFile(modelFile);
        }
        return network;
    }

    @Override
    public void writeModel(Path file) throws IOException {
        Objects.requireNonNull(file, NOT_IMPLEMENTED_MESSAGE);
        try {
            // Same suffix rule as loadFromFile, so an .xdsl file is written without the key and
            // any other name needs the key to read back.
            if (file.toString().endsWith(XDSL_EXTENSION)) {
                SmileWriter.writeToFile(file, network);
            } else {
                NativePersistence.writeToFile(file, encryptionKey, network);
            }
        } catch (Exception e) {
            // As in loadFromFile, only the message of the engine exception is kept.
            throw new IOException("Failed to write BN model " + file + " (" + e.getMessage() + ")");
        }
    }

    @Override
    public void saveModel(Contract contract, List<Path> files, ModelCheck... check) throws IOException {
        Objects.requireNonNull(contract, "Contract is null");
        Objects.requireNonNull(files, "Files are null");
        // An empty list fails before anything changes, naming the contract id.
        if (files.isEmpty()) {
            throw new IllegalArgumentException("No model file to write for " + contract.id());
        }
        // Check every target file before touching the network.
        files.forEach(ModelBinding::checkFormat);
        // checkBinding needs a Network, while the field may hold any BayesianNetwork after a load.
        if (!(network instanceof Network domainNetwork)) {
            throw new IllegalStateException("Network is a " + network.getClass().getName()
                + ", expected " + Network.class.getName());
        }
        // One snapshot supplies the id, fingerprint and text, so the three properties come from
        // the same state of the contract.
        ContractSnapshot snapshot = contract.snapshot();
        // Bake the contract into the network properties.
        network.setNetworkProperty("torlavio_contract", snapshot.id());
        network.setNetworkProperty("torlavio_contract_fingerprint", snapshot.fingerprint());
        network.setNetworkProperty("torlavio_contract_text", snapshot.text());
        // Record the contract in the provenance header of the description.
        setNetworkDescription(ModelProvenance.updateContract(getNetworkDescription(), contract));
        // The binding is checked against the first path only and after the contract is baked in,
        // so a failed check writes no file but leaves the in-memory properties and description
        // already changed.
        ModelBinding.checkBinding(files.get(0), domainNetwork, contract, check);
        // Each path goes through writeModel in turn, so a list mixing .xdsl and native paths
        // yields one file per format; a failure midway leaves the earlier files written.
        for (Path file : files) {
            writeModel(file);
        }
    }

    @Override
    public void addArc(String firstNodeId, String secondNodeId) {
        network.addArc(firstNodeId, secondNodeId);
    }

    @Override
    public void setOutcomeLabel(String nodeHandle, int stateId, String stateName) {
        throw new IllegalStateException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public void setParentLabel(String nodeHandle, String parentId) {
        throw new IllegalStateException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public void setCpt(String nodeHandle, double[] probabilities) {
        // Looks the node up by label; setCptByIndex does the same by index, and both hand the
        // array to Node.setCpt unchanged.
        Node node = network.getNode(nodeHandle);
        node.setCpt(probabilities);
    }

    @Override
    public void setCptByIndex(int nodeHandle, double[] probabilities) {
        Node node = network.getNode(nodeHandle);
        node.setCpt(probabilities);
    }

    @Override
    public void setNodeName(String nodeHandle, String name) {
        Node node = network.getNode(nodeHandle);
        node.getInfo().setProperty(Info.PredefinedProperties.NODE_NAME, name);
    }

    @Override
    public void setNodePosition(String nodeId, Rectangle box) {
        Objects.requireNonNull(box, "Node position is null");
        // Stored as left, top, right, bottom, with right and bottom computed from width and
        // height, e.g. Rectangle(10, 20, 30, 40) is saved as "10 20 40 60".
        network.getNode(nodeId).getInfo().setProperty(
                Info.PredefinedProperties.NODE_VISUAL_POSITION,
                box.x + " " + box.y + " " + (box.x + box.width) + " " + (box.y + box.height));
    }

    @Override
    public void setNodeParentIndices(String nodeHandle, int maxParents, int[] minParentStates) {
        throw new IllegalStateException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public String[] getOutcomes(String nodeHandle) {
        return network.getNode(nodeHandle).getOutcomes().toArray(String[]::new);
    }

    @Override
    public Rectangle getNodePosition(String nodeId) {
        String position = network.getNode(nodeId).getInfo().getProperty(
                Info.PredefinedProperties.NODE_VISUAL_POSITION);
        // A missing position gives null rather than an exception, as do the malformed values
        // handled below, each logged as a warning.
        if (position == null || position.isBlank()) {
            return null;
        }
        // Trimming and splitting on whitespace runs lets " 10  20 40 60" still yield four parts.
        String[] parts = position.trim().split("\\s+");
        if (parts.length != 4) {
            log.warn("Unexpected position {} for node {}", position, nodeId);
            return null;
        }
        try {
            int left = Integer.parseInt(parts[0]);
            int top = Integer.parseInt(parts[1]);
            int right = Integer.parseInt(parts[2]);
            int bottom = Integer.parseInt(parts[3]);
            // Converts corners back, e.g. "10 20 40 60" gives x 10, y 20, width 30, height 40, the
            // rectangle setNodePosition started from.
            return new Rectangle(left, top, right - left, bottom - top);
        } catch (NumberFormatException e) {
            log.warn("Unparsable position {} for node {}", position, nodeId);
            return null;
        }
    }

    @Override
    public IBayesianNetwork.NodeType getNodeType(String nodeHandle) {
        throw new IllegalStateException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public double[] getCpt(String nodeHandle) {
        return network.getNode(nodeHandle).getCpt();
    }

    // Configuration queries (evidence, soft evidence, beliefs) run on the network's default query.

    private NetworkQuery defaultQuery() {
        return network.defaultQuery();
    }

    @Override
    public void observeByIndex(int nodeHandle, int stateId) {
        // The query addresses nodes by label, so the index is first turned into its label through
        // the network.
        defaultQuery().observe(network.getNodeLabel(nodeHandle), stateId);
    }

    @Override
    public void observe(String nodeHandle, int stateId) {
        defaultQuery().observe(nodeHandle, stateId);
    }

    @Override
    public void setVirtualEvidence(String nodeHandle, double[] likelihood) {
        defaultQuery().observeLikelihood(nodeHandle, likelihood);
    }

    @Override
    public void clearEvidenceByIndex(int nodeHandle) {
        // Same index-to-label conversion as observeByIndex.
        defaultQuery().clearEvidence(network.getNodeLabel(nodeHandle));
    }

    @Override
    public void clearEvidence(String nodeHandle) {
        defaultQuery().clearEvidence(nodeHandle);
    }

    @Override
    public void clearAllEvidence() {
        defaultQuery().clearAllEvidence();
    }

    @Override
    public int[] getParentIndices(String nodeHandle) {
        // Sized from the parent count, then filled in the order getParents returns, e.g. parents
        // at index 0 and 2 give [0, 2].
        int[] index = new int[network.getNode(nodeHandle).getParents().size()];
        int indexIdx = 0;
        for (Node node : network.getNode(nodeHandle).getParents()) {
            index[indexIdx++] = node.getIndex();
        }
        return index;
    }

    @Override
    public int[] getParentIndicesWithLimit(String nodeHandle, int maxParents) {
        throw new IllegalStateException("Method not implemented");
    }

    @Override
    public void saveToFile(Path modelFile) {
        // Always writes the native keyed format, even for an .xdsl path, unlike writeModel, which
        // picks by suffix.
        if (modelFile == null) {
            log.error("File name is null");
            throw new IllegalArgumentException("File name is null");
        }
        try {
            NativePersistence.writeToFile(modelFile, encryptionKey, network);
        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller knows the file was not written.
            log.error("Failed to write BN model " + modelFile + " (" + e.getMessage() + ")");
            // The cause is kept here, and the exception is unchecked because the interface method
            // declares no IOException.
            throw new IllegalStateException("Failed to write BN model " + modelFile, e);
        }
    }

    @Override
    public void setNodeDescription(int nodeHandle, String description) {
        // Node descriptions use the same DESCRIPTION key as the network description but sit on the
        // node's own Info, so the two never overwrite each other.
        network.getNode(nodeHandle).getInfo().setProperty(Info.PredefinedProperties.DESCRIPTION, description);
    }

    @Override
    public void setNodeDescription(String nodeHandle, String description) {
        network.getNode(nodeHandle).getInfo().setProperty(Info.PredefinedProperties.DESCRIPTION, description);
    }

    @Override
    public String getNodeDescription(String nodeHandle) {
        Node node = network.getNode(nodeHandle);
        // An unknown id is reported as IllegalArgumentException naming it, instead of failing on
        // the null node.
        if (node == null) {
            throw new IllegalArgumentException("Invalid node id " + nodeHandle);
        }
        return node.getInfo().getProperty(Info.PredefinedProperties.DESCRIPTION);
    }

    @Override
    public String[] getParentLabels(String nodeHandle) {
        return network.getParentLabels(nodeHandle);
    }

    @Override
    public String getNetworkName() {
        return network.getInfo().getProperty(Info.PredefinedProperties.NETWORK_NAME);
    }

    @Override
    public Collection<String> getNodeLabels() {
        return network.getAllNodeLabels();
    }

    @Override
    public String getNodeName(String nodeHandle) {
        return network.getNode(nodeHandle).getInfo().getProperty("NODE_NAME");
    }

    @Override
    public int getNodeIndex(String id) {
        return network.getNodeIndex(id);
    }

    @Override
    public double[] getCptByIndex(int stateId) {
        // stateId is used as the node index; an unknown index gives IllegalArgumentException.
        Node node = network.getNode(stateId);
        if (node == null) {
            throw new IllegalArgumentException("Invalid node handle " + stateId);
        }
        return node.getCpt();
    }

    @Override
    public void updateBeliefs() {
        network.updateBeliefs();
    }

    @Override
    public double[] getBeliefsByIndex(int nodeHandle) {
        Node node = network.getNode(nodeHandle);
        if (node == null) {
            throw new IllegalArgumentException("Invalid node handle " + nodeHandle);
        }
        return computeBeliefs(node);
    }

    @Override
    public double[] getBeliefs(String id) {
        Node node = network.getNode(id);
        if (node == null) {
            throw new IllegalArgumentException("Invalid node id " + id);
        }
        return computeBeliefs(node);
    }

    private double[] computeBeliefs(Node node) {
        // A null posterior means the default query holds no result for this node, which the
        // message attributes to updateBeliefs not having run.
        double[] posterior = defaultQuery().beliefs(node);
        if (posterior == null) {
            throw new IllegalStateException("No beliefs for node " + node.getLabel()
                    + "; call updateBeliefs() first");
        }
        return posterior;
    }

    @Override
    public void setNetworkDescription(String text) {
        // Replaces the whole text, provenance block included; saveModel passes the old text
        // through ModelProvenance.updateContract first so the block survives.
        network.getInfo().setProperty(Info.PredefinedProperties.DESCRIPTION, text);
    }

    @Override
    public String getNetworkDescription() {
        return network.getInfo().getProperty(Info.PredefinedProperties.DESCRIPTION);
    }

    @Override
    public void setNetworkProperty(String id, String value) {
        // These are the engine's own key-value properties, separate from the Info properties;
        // saveModel stores the contract id, fingerprint and text here.
        network.setNetworkProperty(id, value);
    }

    @Override
    public String getNetworkProperty(String id) {
        return network.getNetworkProperty(id);
    }

    @Override
    public Map<String, String> getNetworkProperties() {
        return network.getNetworkProperties();
    }

    @Override
    public void compile() {
        network.compile();
    }

    @Override
    public void setVersion(String version) {
        network.setVersion(version);
    }

    @Override
    public String getVersion() {
        return network.getVersion();
    }
}
