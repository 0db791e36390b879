/*
 * Declares the contract a search model file must meet: PII, SENSITIVE, ADDRESS and FULL_NAME nodes
 * plus one true/false/blocked root per scored SearchWordType. load opens the binding with that
 * contract and requires a positive prior on each root; the constructor resolves each root's node,
 * its state indexes and the five headline states once. Callers fill an EvidenceBuilder with
 * per-type score triples, and build() copies them into Evidence. score turns each triple into a
 * ratio on its root inside one binding query and reads five beliefs into a Score. writeDebugModel
 * hands the binding the same per-node arrays, built by priorsOf, to write a copy of the model.
 */
package com.torlavio.ai.bnmodels;

import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;

import com.torlavio.ai.Outcomes;
import com.torlavio.ai.binding.ModelCheck;
import com.torlavio.ai.binding.ModelBinding;
import com.torlavio.ai.binding.BoundNode;
import com.torlavio.ai.binding.BoundState;
import com.torlavio.ai.contract.Contract;
import com.torlavio.ai.contract.FixedListContract;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The search model: one root node per scored {@link SearchWordType}, and beliefs for PII,
 * sensitivity, address and full name.
 */
public final class SearchModel {

    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String BLOCKED = "blocked";

    private static final String PII = "PII";
    private static final String SENSITIVE = "SENSITIVE";
    private static final String ADDRESS = "ADDRESS";
    private static final String FULL_NAME = "FULL_NAME";

    private static final String MULTIPLE = "multiple";
    private static final String SINGLE = "single";
    private static final String NO = "no";

    /**
     * Twenty-one scored types, each mapped to a node id equal to its enum name (EMAIL to "EMAIL");
     * EnumMap iterates in enum declaration order, not list order. Types outside this map are
     * refused by requireScored.
     */
    private static final Map<SearchWordType, String> ROOT_IDS;
    static {
        final Map<SearchWordType, String> ids = new EnumMap<>(SearchWordType.class);
        for (final SearchWordType type : List.of(SearchWordType.LASTNAME, SearchWordType.SECOND_LASTNAME,
                SearchWordType.FIRSTNAME, SearchWordType.MIDDLE_NAME, SearchWordType.CITY, SearchWordType.STREET,
                SearchWordType.POSTAL_CODE, SearchWordType.APARTMENT_NUMBER, SearchWordType.BUILDING_NUMBER,
                SearchWordType.EMAIL, SearchWordType.NATIONAL_ID, SearchWordType.PHONE_NUMBER, SearchWordType.TAX_ID,
                SearchWordType.DRIVING_LICENSE, SearchWordType.PASSPORT, SearchWordType.DOCUMENT_ID,
                SearchWordType.PAYMENT_CARD, SearchWordType.IBAN, SearchWordType.NRB, SearchWordType.IP,
                SearchWordType.DATE)) {
            ids.put(type, type.name());
        }
        ROOT_IDS = Collections.unmodifiableMap(ids);
    }

    /** The nodes and states the model file must declare. */
    public static final FixedListContract CONTRACT;
    static {
        // Static initializers run in textual order, so ROOT_IDS is already filled when this block
        // declares one node per root. SENSITIVE is the only node with four states.
        final FixedListContract.Builder b = FixedListContract.builder("search_model", "1")
                .declareNode(PII, TRUE, FALSE)
                .declareNode(SENSITIVE, MULTIPLE, SINGLE, NO, BLOCKED)
                .declareNode(ADDRESS, TRUE, FALSE, BLOCKED)
                .declareNode(FULL_NAME, TRUE, FALSE, BLOCKED);
        // Every root gets exactly "true", "false" and "blocked", the three names Root.of looks up.
        ROOT_IDS.values().forEach(id -> b.declareNode(id, TRUE, FALSE, BLOCKED));
        CONTRACT = b.build();
    }

    private final ModelBinding binding;
    private final Map<SearchWordType, Root> roots;
    /**
     * Only these five states are read into a Score; the other states of SENSITIVE, ADDRESS and
     * FULL_NAME are never queried.
     */
    private final BoundState pii;
    private final BoundState sensitiveSingle;
    private final BoundState sensitiveMultiple;
    private final BoundState address;
    private final BoundState fullName;

    /** A root node and the indexes of its three states. */
    private record Root(BoundNode node, int trueIndex, int falseIndex, int blockedIndex) {

        /**
         * State indexes are looked up by name, so the file may list the three states in any order.
         */
        static Root of(final BoundNode node) {
            final List<String> states = node.getStates();
            return new Root(node, states.indexOf(TRUE), states.indexOf(FALSE), states.indexOf(BLOCKED));
        }

        /**
         * Reorders a caller's [true, false, blocked] triple into the node's state order; with
         * states [blocked, true, false], [0.7, 0.2, 0.1] becomes [0.1, 0.7, 0.2].
         */
        double[] prior(final double[] trueFalseBlocked) {
            final double[] out = new double[3];
            out[trueIndex] = trueFalseBlocked[0];
            out[falseIndex] = trueFalseBlocked[1];
            out[blockedIndex] = trueFalseBlocked[2];
            return out;
        }
    }

    private SearchModel(final ModelBinding binding) {
        this.binding = binding;
        final Map<SearchWordType, Root> r = new EnumMap<>(SearchWordType.class);
        // One Root per scored type, resolved once so score and priorsOf do no lookups by id.
        ROOT_IDS.forEach((type, id) -> r.put(type, Root.of(binding.node(id))));
        this.roots = Collections.unmodifiableMap(r);
        this.pii = binding.node(PII).stateOf(TRUE);
        final BoundNode sensitive = binding.node(SENSITIVE);
        this.sensitiveSingle = sensitive.stateOf(SINGLE);
        this.sensitiveMultiple = sensitive.stateOf(MULTIPLE);
        this.address = binding.node(ADDRESS).stateOf(TRUE);
        this.fullName = binding.node(FULL_NAME).stateOf(TRUE);
    }

    public static SearchModel load(final Path file, final String key) throws IOException {
        return new SearchModel(ModelBinding.open(file, key, CONTRACT, preconditions()));
    }

    /** The checks the binding runs on the file when it is loaded. */
    public static ModelCheck[] preconditions() {
        // Only the roots are checked for a positive prior; the four headline nodes get no extra
        // check here.
        return ROOT_IDS.values().stream().map(ModelCheck::rootWithPositivePrior).toArray(ModelCheck[]::new);
    }

    public Contract contract() {
        return binding.getContract();
    }

    public static EvidenceBuilder evidence() {
        return new EvidenceBuilder();
    }

    /** Score the evidence; unscored root words get no evidence. */
    public Score score(final Evidence evidence) {
        Objects.requireNonNull(evidence, "Evidence is null");
        // Only the types present in the evidence get a ratio, and all beliefs are read in the same
        // session after those ratios are applied.
        return binding.query(s -> {
            priorsOf(evidence).forEach(s::applyRatio);
            return new Score(
                    s.belief(pii),
                    s.belief(sensitiveSingle),
                    s.belief(sensitiveMultiple),
                    s.belief(address),
                    s.belief(fullName));
        });
    }

    /** Writes a copy of the model with this evidence applied, for inspection. */
    public void writeDebugModel(final Path file, final Evidence evidence, final String description) throws IOException {
        Objects.requireNonNull(evidence, "Evidence is null");
        // The copy receives exactly the arrays score would apply, so the written model shows the
        // evidence as score uses it.
        binding.writeDebugCopy(file, priorsOf(evidence), description);
    }

    private Map<BoundNode, double[]> priorsOf(final Evidence evidence) {
        final Map<BoundNode, double[]> priors = new LinkedHashMap<>();
        // roots.get cannot return null here, because the builder only accepts types that pass
        // requireScored.
        evidence.priors.forEach((type, p) -> {
            final Root root = roots.get(type);
            priors.put(root.node(), root.prior(p));
        });
        return priors;
    }

    /** Collects a score per root word, in truth, falsity and blockedness. */
    public static final class EvidenceBuilder {

        /**
         * One triple per type; scoring a type again replaces its earlier triple.
         */
        private final Map<SearchWordType, double[]> priors = new EnumMap<>(SearchWordType.class);

        private EvidenceBuilder() {
        }

        /** Scores need not sum to one. */
        public EvidenceBuilder score(final SearchWordType type, final double valueTrue, final double valueFalse,
                final double valueBlocked) {
            requireScored(type);
            final double[] p = {valueTrue, valueFalse, valueBlocked};
            // The negated range test also rejects NaN.
            for (final double v : p) {
                if (!(v >= 0.0D && v <= 1.0D)) {
                    throw new IllegalArgumentException("Score for " + type + " is " + v + ", expected [0, 1]");
                }
            }
            // All-zero scores describe no distribution.
            if (valueTrue + valueFalse + valueBlocked == 0.0D) {
                throw new IllegalArgumentException("Score for " + type + " is all zeros");
            }
            priors.put(type, p);
            return this;
        }

        /** Scores {@code valueTrue} as truth; the remaining mass reads as falsity. */
        public EvidenceBuilder scoreTrue(final SearchWordType type, final double valueTrue) {
            // For example, 0.8 becomes (0.8, 0.2, 0). A valueTrue outside [0, 1], such as 1.5,
            // gives a falsity of -0.5 and is refused by score.
            return score(type, valueTrue, 1.0D - valueTrue, 0.0D);
        }

        public EvidenceBuilder scoreFalse(final SearchWordType type, final double valueFalse) {
            // The mirror of scoreTrue: 0.8 becomes (0.2, 0.8, 0).
            return score(type, 1.0D - valueFalse, valueFalse, 0.0D);
        }

        /** Scores the type as blocked. */
        public EvidenceBuilder blocked(final SearchWordType type) {
            return score(type, 0.0D, 0.0D, 1.0D);
        }

        /** Scores the type with certainty for the given outcome. */
        public EvidenceBuilder observe(final SearchWordType type, final Outcomes value) {
            Objects.requireNonNull(value, "Outcome is null");
            // This switch has no default, so it compiles only while these cases cover every
            // Outcomes constant; a new constant needs a case here.
            return switch (value) {
                case TRUE -> score(type, 1.0D, 0.0D, 0.0D);
                case FALSE -> score(type, 0.0D, 1.0D, 0.0D);
                case BLOCKED -> score(type, 0.0D, 0.0D, 1.0D);
            };
        }

        public Evidence build() {
            // The builder passes its live map, and Evidence copies it.
            return new Evidence(priors);
        }
    }

    /** An immutable copy of the scored priors. */
    public static final class Evidence {

        private final Map<SearchWordType, double[]> priors;

        private Evidence(final Map<SearchWordType, double[]> priors) {
            final Map<SearchWordType, double[]> copy = new EnumMap<>(SearchWordType.class);
            // Each array is cloned, so later writes to the builder's arrays do not reach this
            // Evidence.
            priors.forEach((type, p) -> copy.put(type, p.clone()));
            this.priors = Collections.unmodifiableMap(copy);
        }

        @Override
        public String toString() {
            // Arrays.toString prints each triple's values; the default array toString would print
            // only an identity string.
            return priors.entrySet().stream()
                    .map(e -> e.getKey() + "=" + Arrays.toString(e.getValue()))
                    .collect(Collectors.joining(", ", "SearchModel.Evidence[", "]"));
        }
    }

    /** The headline beliefs {@link SearchModel} produced. */
    public static final class Score {

        /**
         * Beliefs read once at query time; the getters return these stored values.
         */
        private final double pii;
        private final double sensitiveSingle;
        private final double sensitiveMultiple;
        private final double address;
        private final double fullName;

        private Score(final double pii, final double sensitiveSingle, final double sensitiveMultiple,
                final double address, final double fullName) {
            this.pii = pii;
            this.sensitiveSingle = sensitiveSingle;
            this.sensitiveMultiple = sensitiveMultiple;
            this.address = address;
            this.fullName = fullName;
        }

        public double getPii() {
            return pii;
        }

        public double getSensitiveSingle() {
            return sensitiveSingle;
        }

        public double getSensitiveMultiple() {
            return sensitiveMultiple;
        }

        public double getAddress() {
            return address;
        }

        public double getFullName() {
            return fullName;
        }

        @Override
        public String toString() {
            return "SearchModel.Score[pii=" + pii + ", sensitiveSingle=" + sensitiveSingle
                    + ", sensitiveMultiple=" + sensitiveMultiple + ", address=" + address + ", fullName="
                    + fullName + "]";
        }
    }

    private static void requireScored(final SearchWordType type) {
        Objects.requireNonNull(type, "Search word type is null");
        // Runs before any triple is stored, so every key in Evidence is a key of ROOT_IDS.
        if (!ROOT_IDS.containsKey(type)) {
            throw new IllegalArgumentException(
                    "A search model does not score " + type + "; it scores " + ROOT_IDS.keySet());
        }
    }
}
