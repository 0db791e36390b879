package com.torlavio.ai.binding;

import com.torlavio.ai.contract.Contract;
import com.torlavio.ai.contract.ContractSnapshot;
import com.torlavio.ai.contract.FixedListContract;
import com.torlavio.ai.contract.ShapeContract;
import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Network;
import com.torlavio.graph.Node;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * A model file opened against a contract, with every handle the binding needs.
 */
public final class ModelBinding {

    static final String EXTENSION_XDSL = ".xdsl";
    static final String EXTENSION_TORLAVIO2 = ".torlavio2";

    private final Path path;
    private final Contract contract;
    private final Network network;
    private final LikelihoodCombiner combiner;
    private final Map<String, BoundNode> nodesByLabel;
    private final Map<String, String> properties;

    private ModelBinding(Path path, Contract contract, Network network, LikelihoodCombiner combiner,
            Collection<Node> nodes) {
        this.path = path;
        this.contract = contract;
        this.network = network;
        this.combiner = combiner;
        Map<String, BoundNode> bound = new LinkedHashMap<>();
        // Sorting by label makes the map built here independent of the order the network returns
        // its nodes in.
        nodes.stream().sorted(Comparator.comparing(Node::getLabel))
                .forEach(node -> bound.put(node.getLabel(), new BoundNode(this, node)));
        // Map.copyOf has no iteration order, so nodeNames() sorts again.
        nodesByLabel = Map.copyOf(bound);
        // Copied at bind time and read-only, so later changes to the network's properties do not
        // show here.
        properties = Collections.unmodifiableMap(new LinkedHashMap<>(network.getNetworkProperties()));
    }
    /**
     * Reads and compiles the file, then refuses anything that does not match the contract.
     *
     * @param path model file to bind
     * @param encryptionKey key for the encrypted container format; may be {@code null} for XDSL
     * @param contract contract the file must match at its evidence/prediction surface
     * @param extraChecks checks the file must pass besides the contract
     * @return bound model
     * @throws ModelFileRefusedException when the file has an unsupported format, violates the contract or fails a check
     * @throws IOException when the file cannot be read or is not a {@link Network}
     */
    public static ModelBinding open(Path path, String encryptionKey, Contract contract, ModelCheck... extraChecks)
            throws IOException {
        return open(path, encryptionKey, contract, LikelihoodCombiner.DEFAULT_COMBINER, extraChecks);
    }

    /**
     * Reads and compiles the file, then refuses anything that does not match the contract.
     *
     * @param path model file to bind
     * @param encryptionKey key for the encrypted container format; may be {@code null} for XDSL
     * @param contract contract the file must match at its evidence/prediction surface
     * @param combiner combines the likelihoods put on each node inside one score() call
     * @param contractChecks checks the file must pass besides the contract
     * @return bound model
     * @throws ModelFileRefusedException when the file has an unsupported format, violates the contract or fails a check
     * @throws IOException when the file cannot be read or is not a {@link Network}
     */
    public static ModelBinding open(Path path, String encryptionKey, Contract contract, LikelihoodCombiner combiner,
            ModelCheck... contractChecks) throws IOException {
        Objects.requireNonNull(path, "File is null");
        Objects.requireNonNull(contract, "Contract is null");
        Objects.requireNonNull(combiner, "Likelihood combiner is null");
        // This refuses an unsupported extension, and a missing key for the encrypted format,
        // before anything is read.
        Network network = readNetwork(path, encryptionKey);
        /* Compiled once here; every query() call starts a new query on it. */
        network.compile();
        // Returns only the surface nodes. Nodes outside the surface cannot be reached through
        // node().
        Collection<Node> nodes = enforceChecks(path, network, contract, contractChecks);
        return new ModelBinding(path, contract, network, combiner, nodes);
    }
    /**
     * Runs the checks of {@link #open(Path, String, Contract, ModelCheck...)} on an already-read
     * network, without binding it.
     *
     * @param path model file path (for reporting)
     * @param network network to validate in place
     * @param contract contract the network must match at its evidence/prediction surface
     * @param contractChecks checks the network must pass besides the contract
     */
    public static void checkBinding(Path path, Network network, Contract contract, ModelCheck... contractChecks) {
        Objects.requireNonNull(path, "File is null");
        Objects.requireNonNull(network, "Network is null");
        Objects.requireNonNull(contract, "Contract is null");
        enforceChecks(path, network, contract, contractChecks);
    }

    private static Collection<Node> enforceChecks(Path path, Network network, Contract contract,
            ModelCheck... contractChecks) {
        // The stamp and surface are always checked before any extra check, so their refusal wins.
        Collection<Node> nodes = validateSurface(path, network, contract);
        /* Checks run in reason order, so a partial spec is reported before a failed precondition. */
        List<ModelCheck> checks = new ArrayList<>(List.of(contractChecks));
        // This is a stable sort on the enum order, so checks with equal reasons keep the order
        // they were given in. Only the first failing check is reported.
        checks.sort(Comparator.comparing(ModelCheck::getReason));
        for (ModelCheck check : checks) {
            Optional<String> problem = check.check(network);
            if (problem.isPresent()) {
                throw new ModelFileRefusedException(path, check.getReason(),
                        "expected " + check + ", found " + problem.get());
            }
        }
        return nodes;
    }

    public Contract getContract() {
        return contract;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Network properties as read; {@link #open(Path, String, Contract, ModelCheck...)} has already
     * checked the {@code torlavio_contract*} stamp triple against the contract.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** The surface node with {@code label}. */
    public BoundNode node(String label) {
        BoundNode boundNode = nodesByLabel.get(label);
        if (boundNode == null) {
            // The lookup covers surface nodes only. A node that exists in the file but is off the
            // surface is refused here as well.
            throw new IllegalArgumentException("Node " + label + " is not on the surface of " + contract.id());
        }
        return boundNode;
    }
    /** Labels of the surface nodes, sorted. */
    public Set<String> nodeNames() {
        // A fresh sorted copy on each call, so callers may change it.
        return new TreeSet<>(nodesByLabel.keySet());
    }

    /** Runs {@code query} on a fresh scoring session, which is closed when it returns. */
    public <R> R query(Function<ScoringSession, R> query) {
        // Each call gets its own query and factor set, so evidence never carries over between
        // calls.
        ScoringSession scoringSession = new ScoringSession(this, network.newQuery(), combiner);
        try {
            return query.apply(scoringSession);
        } finally {
            // This runs even if the query throws, so a session that escapes the function cannot be
            // used afterwards.
            scoringSession.close();
        }
    }
    /**
     * Writes a debug copy of the model with the given root priors replaced.
     *
     * <p>The bound network is written to {@code path}, read back as a new {@link Network}, and the
     * priors are set on that copy, so the bound model is not changed.
     *
     * @param path target {@code .xdsl} debug-copy path
     * @param priorsByNode node to new prior vector (an entry per state, in node state order); a non-root target is rejected
     * @param noteExtra stored as the description of the copy, or {@code null} to leave it as is
     * @throws IllegalArgumentException when a path is not {@code .xdsl}, a node belongs to another binding,
     *                                  or a target is not a root / a vector does not match its states
     * @throws IOException when the debug copy cannot be written or read back
     */
    public void writeDebugCopy(Path path, Map<BoundNode, double[]> priorsByNode, String noteExtra)
            throws IOException {
        Objects.requireNonNull(path, "File is null");
        Objects.requireNonNull(priorsByNode, "Priors are null");
        // Only the file name's suffix is checked.
        if (!path.getFileName().toString().endsWith(EXTENSION_XDSL)) {
            throw new IllegalArgumentException("A debug copy is written as " + EXTENSION_XDSL + ", not " + path);
        }
        /* Validate every request first, so a bad request writes nothing. */
        priorsByNode.forEach((boundNode, prior) -> {
            // setPrior only checks the vector: that the node is a root and the length matches. It
            // stores nothing. An exception thrown here leaves the target file untouched.
            if (boundNode.getBinding() != this) {
                throw new IllegalArgumentException("Node " + boundNode.getLabel() + " belongs to a different model binding");
            }
            boundNode.setPrior(prior);
        });
        try {
            /* The bound network is written as is; the priors go on a copy read back from that file. */
            com.torlavio.graph.persistence.SmileWriter.writeToFile(path, network);
            Network serialized = com.torlavio.graph.persistence.SmileReader.loadXdsl(path);
            // Each prior is cloned, so later changes to the caller's arrays do not reach the copy.
            priorsByNode.forEach((boundNode, prior) -> serialized.getNode(boundNode.getLabel()).setCpt(prior.clone()));
            if (noteExtra != null) {
                serialized.getInfo().setProperty(com.torlavio.graph.Info.PredefinedProperties.DESCRIPTION, noteExtra);
            }
            // The file is written twice. If the second write fails, the file holds the unmodified
            // network.
            com.torlavio.graph.persistence.SmileWriter.writeToFile(path, serialized);
        } catch (IllegalStateException error) {
            throw new IOException("Failed to write debug copy " + path + " (" + error.getMessage() + ")", error);
        }
    }

    @Override
    public String toString() {
        return "ModelBinding[" + contract.id() + ", " + path + "]";
    }

    /**
     * Refuses anything but {@code .xdsl} and {@code .torlavio2} files.
     */
    public static void checkFormat(Path path) {
        Objects.requireNonNull(path, "File is null");
        String name = path.getFileName().toString();
        // The check is only on the file name's suffix and is case-sensitive, so ".XDSL" is
        // refused.
        if (!name.endsWith(EXTENSION_XDSL) && !name.endsWith(EXTENSION_TORLAVIO2)) {
            throw new ModelFileRefusedException(path, ModelFileRefusedException.Reason.UNSUPPORTED_FORMAT,
                    "expected a " + EXTENSION_XDSL + " or " + EXTENSION_TORLAVIO2 + " file");
        }
    }

    /** An XDSL file is read as plain text; the encrypted container format requires the key it was written with. */
    private static Network readNetwork(Path path, String encryptionKey) throws IOException {
        checkFormat(path);
        boolean plaintext = path.getFileName().toString().endsWith(EXTENSION_XDSL);
        // A blank key counts as missing. An XDSL file ignores the key entirely.
        if (!plaintext && (encryptionKey == null || encryptionKey.isBlank())) {
            throw new IllegalArgumentException("Model encryption key is null or blank; supply the key "
                    + path + " was written with");
        }
        BayesianNetwork loaded;
        try {
            loaded = plaintext
                    ? com.torlavio.graph.persistence.SmileReader.loadXdsl(path)
                    : BayesianNetwork.readFromFile(path, encryptionKey);
        } catch (Exception e) {
            throw new IOException("Failed to read model file " + path + " (" + e.getMessage() + ")", e);
        }
        if (loaded instanceof Network network) {
            return network;
        }
        throw new IOException("Model file " + path + " read as " + loaded.getClass().getName()
                + ", expected " + Network.class.getName());
    }

    /** Checks the stamp, then the contract's surface; returns the surface nodes. */
    private static Collection<Node> validateSurface(Path path, Network network, Contract contract) {
        checkStamp(path, network, contract);
        // A contract that is neither kind fails the cast with ClassCastException.
        if (contract instanceof FixedListContract fixedList) {
            return surfaceByStates(path, network, fixedList);
        }
        return surfaceByShape(path, network, (ShapeContract) contract);
    }

    /**
     * The {@code torlavio_contract} stamp must name the contract id this candidate was opened
     * against, {@code torlavio_contract_fingerprint} must be its fingerprint, and
     * {@code torlavio_contract_text} must hash to that fingerprint.
     */
    private static void checkStamp(Path path, Network network, Contract contract) {
        String foundId = network.getNetworkProperty("torlavio_contract");
        String foundFingerprint = network.getNetworkProperty("torlavio_contract_fingerprint");
        String foundText = network.getNetworkProperty("torlavio_contract_text");
        /* All missing properties are named in one refusal. */
        List<String> absent = new ArrayList<>();
        // Each absent property is collected first, so a file missing all three names all three.
        if (foundId == null) {
            absent.add("torlavio_contract");
        }
        if (foundFingerprint == null) {
            absent.add("torlavio_contract_fingerprint");
        }
        if (foundText == null) {
            absent.add("torlavio_contract_text");
        }
        if (!absent.isEmpty()) {
            throw new ModelFileRefusedException(path, ModelFileRefusedException.Reason.NO_STAMP,
                    "expected a stamp for " + contract.id() + ", found no " + String.join(", ", absent)
                            + ModelFileRefusedException.RESTAMP_HINT);
        }
        // Each check runs only after the previous one passed: id, then fingerprint, then text
        // hash. The refusal reason therefore names the first mismatch.
        if (!foundId.equals(contract.id())) {
            throw new ModelFileRefusedException(path, ModelFileRefusedException.Reason.FOREIGN_CONTRACT,
                    "expected contract " + contract.id() + ", found " + foundId);
        }
        if (!foundFingerprint.equals(contract.fingerprint())) {
            throw new ModelFileRefusedException(path, ModelFileRefusedException.Reason.FINGERPRINT_MISMATCH,
                    "expected fingerprint " + contract.fingerprint() + " for " + contract.id()
                            + ", found " + foundFingerprint + "; the contract changed without a version bump"
                            + " or the stamp is stale" + ModelFileRefusedException.RESTAMP_HINT);
        }
        /* The stamped text must hash to the stamped fingerprint. */
        ContractSnapshot stamped = new ContractSnapshot(foundId, foundFingerprint, foundText);
        if (!stamped.matchesFingerprint()) {
            throw new ModelFileRefusedException(path, ModelFileRefusedException.Reason.STAMP_TEXT_MISMATCH,
                    "expected torlavio_contract_text to hash to " + foundFingerprint + ", found "
                            + ContractSnapshot.fingerprint(stamped.lines()) + " for text '" + foundText + "'"
                            + ModelFileRefusedException.RESTAMP_HINT);
        }
    }

    private static Collection<Node> surfaceByStates(Path path, Network network, FixedListContract contract) {
        List<Node> found = new ArrayList<>();
        contract.nodes().forEach((label, expectedStates) -> {
            Node node = network.getNode(label);
            if (node == null) {
                throw refusal(path, "expected node " + label + " with states " + expectedStates
                        + ", found no such node");
            }
            // This compares states as sets. Their order and duplicates in the file are ignored,
            // but the bound state indices still follow the file's order.
            Set<String> foundStates = new TreeSet<>(node.getOutcomes());
            if (!foundStates.equals(expectedStates)) {
                throw refusal(path, "expected node " + label + " with states " + expectedStates
                        + ", found " + foundStates);
            }
            found.add(node);
        });
        // Only the contract's nodes are returned. Other nodes in the file are allowed unless a
        // surfaceCovered check refuses them.
        return found;
    }

    private static Collection<Node> surfaceByShape(Path path, Network network, ShapeContract contract) {
        String rootId = contract.targetId();
        Node root = network.getNode(rootId);
        if (root == null) {
            throw refusal(path, "expected target " + rootId + ", found no such node");
        }
        if (root.getParentsSize() != 0) {
            throw refusal(path, "expected target " + rootId + " to be a root, found parents "
                    + labelsOf(root.getParents()));
        }
        // Every non-target node counts as a child, so the file must be a star: the target, and
        // nodes whose only parent is the target.
        List<Node> children = network.getAllNodes().stream()
                .filter(node -> !node.getLabel().equals(rootId))
                .sorted(Comparator.comparing(Node::getLabel))
                .toList();
        if (children.isEmpty()) {
            throw refusal(path, "expected children of target " + rootId + ", found none");
        }
        for (Node child : children) {
            List<String> parents = labelsOf(child.getParents());
            if (!parents.equals(List.of(rootId))) {
                throw refusal(path, "expected node " + child.getLabel()
                        + " to have only parent " + rootId + ", found parents " + parents);
            }
            if (!contract.vocabulary().produces(child.getLabel())) {
                throw refusal(path, "expected child ids from vocabulary "
                        + contract.vocabulary().name() + "/" + contract.vocabulary().version()
                        + ", found " + child.getLabel());
            }
        }
        List<Node> surface = new ArrayList<>(children);
        // The target is added last, after the children sorted by label.
        surface.add(root);
        return surface;
    }

    private static List<String> labelsOf(List<Node> nodes) {
        return nodes.stream().map(Node::getLabel).toList();
    }

    private static ModelFileRefusedException refusal(Path path, String detail) {
        return new ModelFileRefusedException(path, ModelFileRefusedException.Reason.SURFACE_MISMATCH, detail);
    }
}
