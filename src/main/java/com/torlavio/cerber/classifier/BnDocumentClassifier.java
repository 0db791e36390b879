/*
 * Combines several binary naive Bayes models, one per document class, into one classifier. Each
 * model scores a document's set of attribute names on its own, and the scores are compared with a
 * fixed baseline of 0.1. The constructor also derives class metadata, linking each model to its
 * parent name and to the models that name it as parent. predict returns the single best name,
 * predictMultiple keeps the scores above the baseline, and predictAll keeps every score.
 */
package com.torlavio.cerber.classifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * Binary Naive Bayes document classifier.
 */
@Getter
public class BnDocumentClassifier implements DocumentClassifier, Serializable {
    public static final long serialVersionUID = 7628226751057023211L;

    /**
     * Scored in list order, and that order decides ties in predict.
     */
    private final List<NaiveBayesBinary> models;
    /**
     * Built once in the constructor, with one entry per model in the same order as models.
     */
    private final List<DocumentClassInfo> documentClasses;
    /**
     * Vocabulary of known attribute names, read only by matchedFeatures.
     */
    private final Set<String> allAttributes;
    private final String version;
    
	/**
	 * Constructor.
	 * 
	 * @param models	 Naive Bayesian features, not null
	 * @param attrsList  Document features, not null
	 * @param parents	 Parent names, one per model, not null; a null entry means no parent
	 * @param locale	 Locale of the document featring, not null
	 */
    public BnDocumentClassifier(List<NaiveBayesBinary> models, Set<String> attrsList, List<String> parents, Locale locale, String version) {
    	
		Objects.requireNonNull(models, "Models are null");
		Objects.requireNonNull(attrsList, "Attributes are null");
		Objects.requireNonNull(parents, "Parents are null");
		Objects.requireNonNull(locale,"Locale are null");
		// parents is read by index alongside models, so the two lists must be the same size.
		if (models.size() != parents.size()) {
			throw new IllegalArgumentException("Models and parents do not match in size");
		}
		
    	this.models = models;
    	this.allAttributes = attrsList;
    	this.version = version;
    	
		this.documentClasses = new ArrayList<>();
		// Maps a parent name to the names of the models that list it as parent; parent entries are
		// matched against model names from getName, not against class ids.
		Map<String, Set<String>> childrenByParent = new HashMap<>(); 
		for (int i=0;i<parents.size();i++) {
			String id = models.get(i).getName();
			String parentId = parents.get(i);
			if (parentId != null) {
				// The set is created the first time a parent is seen, and a child name added twice
				// is kept only once.
				if (!childrenByParent.containsKey(parentId)) { 
					childrenByParent.put(parents.get(i), new HashSet<>());
				};
				childrenByParent.get(parentId).add(id);
			}
		}
		
		for (int i=0;i<models.size();i++) {
			String id = models.get(i).getName();
			// childrenNames stays null for a model that no other model names as parent.
			DocumentClassInfo dci = DocumentClassInfo.builder()
				.id(id)
				.parentName(parents.get(i))
				.childrenNames(childrenByParent.get(id))
				.locale(locale)
				.build();
			this.documentClasses.add(dci);
		}
		
    }

    @Override
    public String predict(Set<String> presentAttributes) {
        String bestPredicted = null;
        // Returns null if no model scores above the baseline, including when there are no models.
        double bestPrediction = getBaseline();

        for (NaiveBayesBinary mainNB : models) {
            double prediction = mainNB.predict(presentAttributes);
            // The comparison is strict, so a score equal to the current best or to the baseline
            // does not win: for scores 0.05, 0.3 and 0.3, the first 0.3 model is returned.
            if (prediction > bestPrediction) {
                bestPredicted = mainNB.getName();
                bestPrediction = prediction;
            }
        }
        return bestPredicted;
    }

    @Override
    public Map<String, Double> predictMultiple(Set<String> presentAttributes) {
    	
        Map<String, Double> ret = new HashMap<>();

        for (NaiveBayesBinary mainNB : models) {
            double prediction = mainNB.predict(presentAttributes);
            // Scores exactly at the baseline are left out, and models that share a name overwrite
            // each other so that the later one is kept.
            if (prediction > getBaseline()) {
                ret.put(mainNB.getName(), prediction);
            }
        }
        
        return ret;
    }

    @Override
    public Map<String, Double> predictAll(Set<String> presentAttributes) {
    	
        Map<String, Double> ret = new HashMap<>();

        for (NaiveBayesBinary mainNB : models) {
            double prediction = mainNB.predict(presentAttributes);
            // No baseline filter is applied here, so every model appears, again keyed by name.
            ret.put(mainNB.getName(), prediction);
        }
        
        return ret;
    }

    @Override
    public double getBaseline() {
        // A model with no attributes scores about this value, because its result is just the class
        // prior 0.1 from NaiveBayesBinary.
        return 0.1;
    }

    @Override
    public List<DocumentClassInfo> getAllClasses() {
        // Read-only view over the list built in the constructor, so any attempt to modify it
        // throws.
        return new UnmodifiableList<>(documentClasses);
    }

    @Override
    public int matchedFeatures(Set<String> presentAttributes) {
    	int ret = 0;
    	// Counts the present attributes found in the vocabulary: present {a, b, x} against
    	// vocabulary {a, b, c} gives 2.
    	for (String attrName : presentAttributes) {
    		ret += allAttributes.contains(attrName) ? 1 : 0;
    	}
    	return ret;
    }

}
