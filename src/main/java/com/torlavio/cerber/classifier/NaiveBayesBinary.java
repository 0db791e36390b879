/*
 * One binary naive Bayes model for a single document class. Each registered attribute carries the
 * probability of appearing in documents of the class and in other documents. predict adds up
 * base-10 log probabilities from a fixed 0.1/0.9 class prior and turns the two totals into the
 * probability of the class. Attributes are added through addAttribute into a mutable map that
 * predict then reads.
 */
package com.torlavio.cerber.classifier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

public class NaiveBayesBinary implements Serializable {

    @Getter
    private final String classId;
    @Getter
    private final String name;
    /**
     * Maps the outcome names to the row indexes used in the log-probability tables.
     */
    @Getter
    private final Map<String, Integer> stateNames;
    private final double[] logPriors;
    private final int classSize;


    public static final int OUTCOME_POSITION_PRESENT = 0;
    public static final int OUTCOME_POSITION_ABSENT = 1;
    public static final String OUTCOME_PRESENT = "present";
    public static final String OUTCOME_ABSENT = "absent";
    /**
     * Fixed prior for every model: log10(0.1) = -1 for the class and log10(0.9) ≈ -0.046 against
     * it.
     */
    public static final double CLASS_PRIOR = 0.1;

    // attribute name to attribute
    private final Map<String, NaiveBayesBinaryAttribute> attrs = new HashMap<>();


	public NaiveBayesBinary(String id, String name) {
		Objects.requireNonNull(id, "NB class id null");
		Objects.requireNonNull(name, "NB class name null");

		if (id.length() == 0 && !id.matches("^[a-z_-]*$")) {
			throw new IllegalArgumentException("Invalid class id: " + id);
		}

		this.classId = id;
		this.name = name;
		this.stateNames = new HashMap<>();
		this.stateNames.put(OUTCOME_PRESENT, OUTCOME_POSITION_PRESENT);
		this.stateNames.put(OUTCOME_ABSENT, OUTCOME_POSITION_ABSENT);
		// class prior
		double[] classPriors = new double[2];
		classPriors[OUTCOME_POSITION_PRESENT] = CLASS_PRIOR;
		classPriors[OUTCOME_POSITION_ABSENT] = 1 - CLASS_PRIOR;
		// log of class prior
		this.logPriors = new double[classPriors.length];
		// fill in logPriors[] with log(classPriors[i])
		for (int i = 0; i < classPriors.length; i++) {
			logPriors[i] = Math.log10(classPriors[i]);
		}

		// Always 2 here, which is the size NaiveBayesBinaryAttribute requires.
		classSize = stateNames.size();
	}


    public NaiveBayesBinaryAttribute addAttribute(String attr, double presentProb, double absentProb) {
        // Duplicates are rejected, so the first probabilities registered for an attribute stay in
        // place.
        if (attrs.containsKey(attr)) {
            throw new IllegalStateException("Attribute " + attr + " already the the NB " + name);
        }

        NaiveBayesBinaryAttribute naiveBayesBinaryAttribute = new NaiveBayesBinaryAttribute(classSize, presentProb, absentProb);
        attrs.put(attr, naiveBayesBinaryAttribute);

        return naiveBayesBinaryAttribute;
    }


    public double predict(Set<String> presentAttrs) {
        double presentPrediction = logPriors[OUTCOME_POSITION_PRESENT];
        double absentPrediction = logPriors[OUTCOME_POSITION_ABSENT];

        // Only this model's registered attributes count: present names it does not know are
        // ignored, and registered names that are absent add their absence probability.
        for (String attr : attrs.keySet()) {
            NaiveBayesBinaryAttribute naiveBayesBinaryAttribute = attrs.get(attr);

            // Example: with one attribute where presentProb = 0.8 and absentProb = 0.2, and the
            // attribute present, the sums are -1 + log10(0.8) ≈ -1.097 and log10(0.9) + log10(0.2)
            // ≈ -0.745.
            presentPrediction += presentAttrs.contains(attr) ? naiveBayesBinaryAttribute.getLogProb(OUTCOME_POSITION_PRESENT, NaiveBayesBinaryAttribute.PRESENT) : naiveBayesBinaryAttribute.getLogProb(OUTCOME_POSITION_PRESENT, NaiveBayesBinaryAttribute.ABSENT);
            absentPrediction += presentAttrs.contains(attr) ? naiveBayesBinaryAttribute.getLogProb(OUTCOME_POSITION_ABSENT, NaiveBayesBinaryAttribute.PRESENT) : naiveBayesBinaryAttribute.getLogProb(OUTCOME_POSITION_ABSENT, NaiveBayesBinaryAttribute.ABSENT);
        }

        // Back out of log space, the running example gives 0.1·0.8 = 0.08 and 0.9·0.2 = 0.18.
        double presenceValue = Math.pow(10, presentPrediction);
        double absentV = Math.pow(10, absentPrediction);

        // Normalizes the two joint values into a probability of the class: 0.08 / (0.08 + 0.18) ≈
        // 0.308 in the example.
        return presenceValue / (presenceValue + absentV);
    }


    public Set<String> getAllAttributes() {
        // Returns a live key-set view of the map, so later addAttribute calls show through it.
        return attrs.keySet();
    }

}
