/*
 * Contract for classifiers that score a document from the set of attribute names it contains,
 * giving either one best label or per-label scores judged against a baseline.
 */
package com.torlavio.cerber.classifier;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Document classifier prediction model.
 */
public interface DocumentClassifier extends Serializable {

    String predict(Set<String> presentAttrs);

    Map<String, Double> predictMultiple(Set<String> presentAttrs);

    Map<String, Double> predictAll(Set<String> presentAttrs);

    double getBaseline();

    List<DocumentClassInfo> getAllClasses();

    int matchedFeatures(Set<String> presentAttrs);
    
}
