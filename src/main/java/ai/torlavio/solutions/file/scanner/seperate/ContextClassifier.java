/*
 * Scores the word type of each token in a document from its surrounding context and, when
 * available, dictionary evidence, using a typed context model loaded from disk. Callers obtain an
 * instance through load, annotate the token list once, and then call posteriorAt or classify for
 * each index, passing the same annotations and content each time. Construction precomputes the
 * month words, the state list, the posterior with no evidence, and the model geometry's offsets
 * and marker zones, and every later call reuses them. The array getters return copies, while the
 * lists are returned as they are.
 */
package ai.torlavio.solutions.file.scanner.seperate;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import com.torlavio.ai.bnmodels.context.ContextGeometry;
import com.torlavio.ai.bnmodels.context.TypedContextModel;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerber.dictionary.context.ContextAnnotation;
import com.torlavio.cerber.dictionary.context.ContextEvidence;
import com.torlavio.cerber.dictionary.context.ContextFeatureExtractor;
import com.torlavio.cerber.dictionary.context.ContextFeatures;
import com.torlavio.cerber.dictionary.context.ContextPatterns;
import com.torlavio.cerber.dictionary.context.ContextToken;
import com.torlavio.cerber.dictionary.context.MarkerZone;
import com.torlavio.cerber.dictionary.context.WordType;
import com.torlavio.cerbers.scanner.ModelPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ContextClassifier {

    private final TypedContextModel model;

    private final ContextFeatureExtractor featureExtractor;
    private final WordDictionary dictionary;
    private final Set<String> monthWords;
    private final List<WordType> states;
    /**
     * This is the model's posterior with no evidence observed, computed once at construction.
     */
    private final double[] basePosterior;
    /**
     * These are relative token offsets from the model geometry. The same array, together with the
     * marker zones, feeds feature extraction and evidence building for every token.
     */
    private final int[] offsets;
    private final List<MarkerZone> markerZones;

    private ContextClassifier(TypedContextModel model, ContextFeatureExtractor featureExtractor,
                              WordDictionary dictionary) {
        this.model = model;

        this.featureExtractor = featureExtractor;
        this.dictionary = dictionary;
        this.monthWords = ContextEvidence.monthWords(dictionary);
        // Each state name goes through WordType.valueOf, so a name with no matching constant
        // throws, and load wraps that in an IllegalStateException. Entry i of this list names
        // entry i of every posterior.
        this.states = model.targetStates().stream().map(WordType::valueOf).toList();
        this.basePosterior = model.score(model.evidence().build()).posterior();
        ContextGeometry geometry = model.requireGeometry();
        this.offsets = geometry.offsetArray();
        this.markerZones = geometry.zones();

    }

    /**
     * Loads the trained model at {@code path}, using the key resolved by {@link ModelPaths}. A missing file is
     * non-fatal and yields no classifier ({@code null}); any failure while loading throws an
     * {@link IllegalStateException}.
     */
    public static ContextClassifier load(Path path, WordDictionary dictionary, DictionaryLanguage language) {
        // These null checks sit outside the try, so a null path or dictionary surfaces as a
        // NullPointerException rather than an IllegalStateException.
        Objects.requireNonNull(path, "Model path is null");
        Objects.requireNonNull(dictionary, "Dictionary is null");
        if (!Files.exists(path)) {
            log.info("No context type model at {}; the context type model will not run", path);
            return null;
        }
        try {
            TypedContextModel model = TypedContextModel.load(path, ModelPaths.resolveModelKey(),
                    TypedContextModel.WORD_STAR);
            ContextFeatureExtractor featureExtractor = new ContextFeatureExtractor(dictionary,
                    ContextPatterns.forLanguage(language));
            ContextClassifier classifier = new ContextClassifier(model, featureExtractor, dictionary);
            log.info("Context type model {} loaded: states {}, offsets {}, {} marker zones",
                    path, classifier.states, classifier.offsets.length, classifier.markerZones.size());
            return classifier;
        } catch (Exception e) {
            log.error("Failed to load context type model from {}: {}", path, e.getMessage());
            throw new IllegalStateException("Failed to load context type model from " + path + ": " + e.getMessage(), e);
        }
    }

    public List<WordType> getStates() {
        return states;
    }

    public double[] getBasePosterior() {
        // Returns a copy, so a caller's change never reaches the stored array.
        return basePosterior.clone();
    }

    public int[] getOffsets() {
        // Returns a copy for the same reason, since the stored array is reused by every
        // posteriorAt call.
        return offsets.clone();
    }

    public List<MarkerZone> getMarkerZones() {
        return markerZones;
    }

    /** Annotates the document's tokens; the annotations are then passed to {@link #posteriorAt}. */
    public ContextAnnotation[] annotate(List<ContextToken> content) {
        return featureExtractor.annotate(content);
    }

    /**
     * Returns the posterior over the model's states for the token at {@code index}, built from the context
     * evidence and, when available, the dictionary likelihood of the token.
     */
    public double[] posteriorAt(ContextAnnotation[] annotations, List<ContextToken> content, int index) {
        // The annotations must come from annotate over this same content, and index must lie
        // inside content, or the lookups fail.
        ContextFeatures features = ContextFeatureExtractor.featuresAt(annotations, content, index, offsets, markerZones);
        // A fresh builder for each call keeps the evidence of one token out of the next.
        TypedContextModel.EvidenceBuilder evidence = model.evidence();
        ContextEvidence.observe(evidence, features, offsets, markerZones);
        // The lookup uses the lower-cased token text. A null result adds no dictionary evidence,
        // which leaves the posterior resting on context alone.
        double[] likelihood = ContextEvidence.likelihood(dictionary, monthWords,
                content.get(index).lower(), states);
        if (likelihood != null) {
            evidence.targetLikelihood(likelihood);
        }
        return model.score(evidence.build()).posterior();
    }

    /** Convenience form of {@link #posteriorAt} that also returns the argmax state and its probability. */
    public ContextPrediction classify(ContextAnnotation[] annotations, List<ContextToken> content, int index) {
        double[] posterior = posteriorAt(annotations, content, index);
        int best = 0;
        for (int i = 1; i < posterior.length; i++) {
            // Strict comparison keeps the lowest index on ties. For 0.2, 0.5, 0.3, state 1 wins
            // with 0.5; for 0.4, 0.4, 0.2, state 0 wins.
            if (posterior[i] > posterior[best]) {
                best = i;
            }
        }
        // The prediction holds the same posterior array that was scored here, not a copy.
        return new ContextPrediction(states.get(best), posterior[best], posterior);
    }

    /** {@code wordType} is the most likely state, {@code probability} its posterior, {@code posteriors} the full posterior. */
    public record ContextPrediction(WordType wordType, double probability, double[] posteriors) {
    }
}
