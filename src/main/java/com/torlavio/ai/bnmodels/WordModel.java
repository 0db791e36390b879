/*
 * Declares the contract a word model file must meet: an OR node, an IS_CAPITALIZED node and one
 * two-state root per category in ROOT_IDS. load opens the binding with that contract and requires
 * a positive prior on each root. score applies every root's dictionary score as a prior ratio,
 * floored at EPSILON, then observes OR as true and the capitalisation flag, and reads each root's
 * true belief into a Result. computeResult wraps score for a plain map of scores and returns the
 * input with the supplied categories replaced by their posteriors.
 */
package com.torlavio.ai.bnmodels;

import com.torlavio.ai.binding.ModelCheck;
import com.torlavio.ai.binding.ModelBinding;
import com.torlavio.ai.binding.BoundNode;
import com.torlavio.ai.binding.BoundState;
import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.ai.contract.Contract;
import com.torlavio.ai.contract.FixedListContract;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * One root word model: does this word belong to this category?
 */
public final class WordModel {

    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String OR = "OR";
    private static final String IS_CAPITALIZED = "IS_CAPITALIZED";

    /**
     * Seven categories. Node ids mostly match the enum names, but FIRST_NAME maps to "FIRSTNAME"
     * and LAST_NAME to "LASTNAME".
     */
    private static final Map<WordCategory, String> ROOT_IDS;
    static {
        final Map<WordCategory, String> ids = new EnumMap<>(WordCategory.class);
        ids.put(WordCategory.WORD, "WORD");
        ids.put(WordCategory.FIRST_NAME, "FIRSTNAME");
        ids.put(WordCategory.LAST_NAME, "LASTNAME");
        ids.put(WordCategory.STREET, "STREET");
        ids.put(WordCategory.CITY, "CITY");
        ids.put(WordCategory.REGION, "REGION");
        ids.put(WordCategory.COUNTY, "COUNTY");
        ROOT_IDS = Collections.unmodifiableMap(ids);
    }

    /** The nodes and states the model file must declare. */
    public static final FixedListContract CONTRACT;
    static {
        // ROOT_IDS is filled by the earlier static block, since static initializers run in textual
        // order.
        final FixedListContract.Builder b = FixedListContract.builder("word_model", "1")
                .declareNode(OR, TRUE, FALSE)
                .declareNode(IS_CAPITALIZED, TRUE, FALSE);
        ROOT_IDS.values().forEach(id -> b.declareNode(id, TRUE, FALSE));
        CONTRACT = b.build();
    }

    /** A root node, its true state and the indexes of its two states. */
    private record Root(BoundNode node, BoundState trueState, int trueIndex, int falseIndex) {

        static Root of(final BoundNode node) {
            // Keeps the true state for reading beliefs and the state indexes for building priors,
            // so the file's state order does not matter.
            return new Root(node, node.stateOf(TRUE), node.getStates().indexOf(TRUE), node.getStates().indexOf(FALSE));
        }

        /**
         * A score p becomes [p, 1 - p] in node order, so 0.6 gives true 0.6 and false 0.4.
         */
        double[] prior(final double p) {
            final double[] out = new double[2];
            out[trueIndex] = p;
            out[falseIndex] = 1.0D - p;
            return out;
        }
    }

    private final ModelBinding binding;
    private final Map<WordCategory, Root> roots;
    private final BoundState orTrue;
    private final BoundState capitalised;
    private final BoundState notCapitalised;

    /**
     * Resolves each root, the OR true state and both capitalisation states once, for use by every
     * query.
     */
    private WordModel(final ModelBinding binding) {
        this.binding = binding;
        final Map<WordCategory, Root> r = new EnumMap<>(WordCategory.class);
        ROOT_IDS.forEach((category, id) -> r.put(category, Root.of(binding.node(id))));
        this.roots = Collections.unmodifiableMap(r);
        this.orTrue = binding.node(OR).stateOf(TRUE);
        final BoundNode isCapitalized = binding.node(IS_CAPITALIZED);
        this.capitalised = isCapitalized.stateOf(TRUE);
        this.notCapitalised = isCapitalized.stateOf(FALSE);
    }

    public static WordModel load(final Path file, final String key) throws IOException {
        return new WordModel(ModelBinding.open(file, key, CONTRACT, preconditions()));
    }

    /** The checks the binding runs on the file when it is loaded. */
    public static ModelCheck[] preconditions() {
        // Only the roots are checked for a positive prior; OR and IS_CAPITALIZED get no extra
        // check here.
        return ROOT_IDS.values().stream().map(ModelCheck::rootWithPositivePrior).toArray(ModelCheck[]::new);
    }

    public Contract contract() {
        return binding.getContract();
    }

    public static EvidenceBuilder evidence(final boolean capitalised) {
        return new EvidenceBuilder(capitalised);
    }

    /** Score the evidence; unscored categories get the smallest prior. */
    public Result score(final Evidence evidence) {
        Objects.requireNonNull(evidence, "Evidence is null");
        // Priors, observations and belief reads all happen in one scoring session.
        return binding.query(s -> {
            roots.forEach((category, root) -> {
                // A category with no score reads as 0 and is raised to 1e-10, as is an explicit 0,
                // so its prior becomes [1e-10, 1 - 1e-10] rather than zero.
                final double dictionary = Math.max(
                        evidence.dictionaryScores.getOrDefault(category, 0.0D), EPSILON);
                s.applyRatio(root.node(), root.prior(dictionary));
            });
            // OR is observed as true, capitalisation as seen.
            s.observe(orTrue);
            s.observe(evidence.capitalised ? capitalised : notCapitalised);

            final Map<WordCategory, Double> probabilities = new EnumMap<>(WordCategory.class);
            // Every root gets a probability, including the ones that had no dictionary score.
            roots.forEach((category, root) -> probabilities.put(category, s.belief(root.trueState())));
            return new Result(probabilities);
        });
    }

    /** Scores in, scores out: the scored categories of {@code input} are replaced by their posteriors. */
    public Map<WordCategory, Double> computeResult(final Map<WordCategory, Double> input, final boolean capitalised) {
        // Scores outside [0, 1] in the input are refused by dictionaryScore.
        Objects.requireNonNull(input, "Scores are null");
        final EvidenceBuilder builder = evidence(capitalised);
        // Categories without a score are left out of the evidence.
        ROOT_IDS.keySet().forEach(category -> {
            final Double score = input.get(category);
            if (score != null) {
                builder.dictionaryScore(category, score);
            }
        });
        final Result result = score(builder.build());
        // Every input entry is kept; only the categories handed in get a posterior.
        final Map<WordCategory, Double> output = new EnumMap<>(WordCategory.class);
        // Categories outside ROOT_IDS are copied to the output unchanged.
        output.putAll(input);
        ROOT_IDS.keySet().forEach(category -> {
            // containsKey is true for a category mapped to null. Such a category was left out of
            // the evidence, yet it still gets a posterior here, computed from the EPSILON floor.
            if (input.containsKey(category)) {
                output.put(category, result.probability(category));
            }
        });
        return output;
    }

    /** Collects a dictionary score per root word. */
    public static final class EvidenceBuilder {

        private final boolean capitalised;
        /**
         * One score per category; scoring a category again replaces its earlier score.
         */
        private final Map<WordCategory, Double> dictionaryScores = new EnumMap<>(WordCategory.class);

        private EvidenceBuilder(final boolean capitalised) {
            this.capitalised = capitalised;
        }

        public EvidenceBuilder dictionaryScore(final WordCategory category, final double score) {
            requireScored(category);
            // The negated range test also rejects NaN.
            if (!(score >= 0.0D && score <= 1.0D)) {
                throw new IllegalArgumentException("Dictionary score for " + category + " is " + score + ", expected [0, 1]");
            }
            dictionaryScores.put(category, score);
            return this;
        }

        public Evidence build() {
            return new Evidence(capitalised, dictionaryScores);
        }
    }

    /** An immutable statement of what is known about the word. */
    public static final class Evidence {

        private final boolean capitalised;
        private final Map<WordCategory, Double> dictionaryScores;

        private Evidence(final boolean capitalised, final Map<WordCategory, Double> dictionaryScores) {
            this.capitalised = capitalised;
            // Copied, so later builder calls do not change this Evidence.
            this.dictionaryScores = copy(dictionaryScores);
        }

        @Override
        public String toString() {
            return "WordModel.Evidence[capitalised=" + capitalised + ", " + dictionaryScores + "]";
        }
    }

    /** A probability per root word, for every root word the model knows. */
    public static final class Result {

        private final Map<WordCategory, Double> probabilities;

        private Result(final Map<WordCategory, Double> probabilities) {
            this.probabilities = copy(probabilities);
        }

        /**
         * Unboxing cannot fail for a category that passes requireScored, because score stores a
         * value for every root.
         */
        public double probability(final WordCategory category) {
            requireScored(category);
            return probabilities.get(category);
        }

        @Override
        public String toString() {
            return "WordModel.Result" + probabilities;
        }
    }

    private static Map<WordCategory, Double> copy(final Map<WordCategory, Double> values) {
        // An EnumMap keeps the map in category order for toString and iteration.
        final Map<WordCategory, Double> out = new EnumMap<>(WordCategory.class);
        out.putAll(values);
        return Collections.unmodifiableMap(out);
    }

    private static void requireScored(final WordCategory category) {
        Objects.requireNonNull(category, "Category is null");
        // Used both when building evidence and when reading results, so neither side accepts a
        // category the model has no root for.
        if (!ROOT_IDS.containsKey(category)) {
            throw new IllegalArgumentException("A word model does not score " + category + "; it scores " + ROOT_IDS.keySet());
        }
    }

    /** Floor for dictionary scores, so that no root prior is zero. */
    private static final double EPSILON = 1e-10;
}
