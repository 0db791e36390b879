/*
 * Stores base-10 log probabilities for one attribute being present or absent, with row 0 for
 * documents in the class and row 1 for documents outside it.
 */
package com.torlavio.cerber.classifier;

import java.io.Serializable;

class NaiveBayesBinaryAttribute implements Serializable {
    private final double[][] logProbs = new double[2][2];
    public static final int PRESENT = 0;
    public static final int ABSENT = 1;

    protected NaiveBayesBinaryAttribute(int classSize, double presentProb, double absentProb) {
        if (classSize != 2) {
            throw new IllegalArgumentException("Invalid class size: " + classSize);
        }
        // A probability of exactly 0 or 1 leaves negative infinity in one cell of its row.
        logProbs[0][0] = Math.log10(presentProb);
        logProbs[0][1] = Math.log10(1.0 - presentProb);
        logProbs[1][0] = Math.log10(absentProb);
        logProbs[1][1] = Math.log10(1.0 - absentProb);
    }

    public double getLogProb(int classOutcome, int attrOutcome) {
        return logProbs[classOutcome][attrOutcome];
    }

}
