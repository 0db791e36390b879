package com.torlavio.graph.distributions;

import com.torlavio.graph.Node;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Generated;

/*
Noisy Max needs to operate on an input parent -> output child level.  That is, for each parent outcome we need to define
a probability for each output outcome.

In addition to one distribution per parent outcome there is a leak distribution, stored last, so the parameter
count is (sum of parent outcome counts + 1) * child outcome count.

 */
public class DistributionNoisyMax extends DistributionCpt implements Serializable {

    @Serial
    private static final long serialVersionUID = -1427435577255717044L;
    protected boolean baselineOutcomeZero;
    private static final double PARAMETER_SUM_EPSILON = 1e-9;

    private double [] noisyParams;
    private List<ParentDefinition> parentDefinitions;

    public DistributionNoisyMax(List<String> outcomes, Node node) {
        this(outcomes, node, true);
        this.parentDefinitions = new ArrayList<>();
    }

    protected DistributionNoisyMax(List<String> outcomes, Node node, boolean baselineOutcomeZero) {
        super(outcomes, node);
        this.baselineOutcomeZero = baselineOutcomeZero;
    }

    @Override
    public Node.DistributionType getType() {
        return Node.DistributionType.NOISYMAX;
    }

    @Override
    public void setCpt(double[] cpt) {
        //Inappropriate method for this distribution type
        throw new IllegalStateException("Attempt to set CPT for noisy-MAX node.");
    }

    public void setNoisyMaxParameters(double [] parameters, int [] strengths) {
        if (parameters == null) {
            invalidate();
            return;
        }

        if (strengths != null) {
            validateStrengths(strengths);
        }

        this.parentDefinitions = new ArrayList<>();
        int outcomeCount = this.getOutcomes().size();

        int startIdx = 0;
        int strengthOffset = 0;
        for (Node node : this.node.getParents()) {
            int outcomesSize = node.getOutcomesSize();
            ParentDefinition definition = new ParentDefinition();
            definition.startingIdx = startIdx;

            definition.outcomeStrengths = new ArrayList<>(outcomesSize);
            for (int k = 0; k < outcomesSize; k++) {
                int strength = strengths != null ? strengths[strengthOffset + k] : k;
                definition.outcomeStrengths.add(strength);
            }
            strengthOffset += outcomesSize;
            parentDefinitions.add(definition);
            startIdx += outcomesSize * outcomeCount; // Note that the number of parameters needed includes for leak
        }

        validateNoisyMaxParameters(parameters);

        noisyParams = parameters;
        computeCptFromNoisyMax();
    }

    private void validateStrengths(int[] strengths) {
        if (strengths == null) {
            throw new IllegalArgumentException("Noisy-MAX strengths are null");
        }

        int totalStrengths = 0;
        int maxOutcomes = 0;
        for (Node node : this.node.getParents()) {
            totalStrengths += node.getOutcomesSize();
            maxOutcomes = Math.max(maxOutcomes, node.getOutcomesSize());
        }
        if (strengths.length != totalStrengths) {
            throw new IllegalArgumentException("Invalid strengths size: " + strengths.length +
                " expected " + totalStrengths);
        }

        boolean [] used = new boolean[maxOutcomes];
        int strengthIndex = 0;
        for (Node node : this.node.getParents()) {
            int outcomesSize = node.getOutcomesSize();
            for (int s = 0; s < outcomesSize; s++) {
                int strength = strengths[strengthIndex++];
                if (strength < 0 || strength > outcomesSize - 1 || used[strength]) {
                    throw new IllegalArgumentException("Invalid parent strength at index " + (strengthIndex - 1) +
                        " for parent " + node.getLabel() + ": " + strength);
                }
                used[strength] = true;
            }
            Arrays.fill(used, false);
        }
    }

    private void validateNoisyMaxParameters(double[] parameters) {
        int outcomeCount = this.getOutcomes().size();
        int totalParents = 0;
        for (Node parent : this.node.getParents()) {
            totalParents += parent.getOutcomesSize();
        }
        int expectedLength = (totalParents + 1) * outcomeCount;
        if (parameters.length != expectedLength) {
            throw new IllegalArgumentException("Invalid noisy-MAX parameter size for node " + this.node.getLabel() +
                ": " + parameters.length + " expected " + expectedLength +
                " (" + (totalParents + 1) + " distributions over " + outcomeCount + " outcomes, including the leak)");
        }
        for (int distIndex = 0; distIndex < parameters.length / outcomeCount; distIndex++) {
            double sum = 0;
            for (int k = distIndex * outcomeCount; k < (distIndex + 1) * outcomeCount; k++) {
                if (parameters[k] < 0 || parameters[k] > 1) {
                    throw new IllegalArgumentException("Invalid noisy-MAX probability at index " + k +
                        " for node " + this.node.getLabel() + ": " + parameters[k]);
                }
                sum += parameters[k];
            }
            if (Math.abs(sum - 1.0) > PARAMETER_SUM_EPSILON) {
                throw new IllegalArgumentException("Noisy-MAX distribution " + distIndex +
                    " for node " + this.node.getLabel() + " sums to " + sum + ", expected 1.0");
            }
        }
    }

    private void computeCptFromNoisyMax() {
        // Stack successive parameters to get upwards probabilities.
        // Note there is a leak distribution stored as the last
        double [] cumulative = new double[this.noisyParams.length];
        int outcomeCount = this.getOutcomes().size();
        int distCount = this.noisyParams.length / outcomeCount;
        int startOutcome = this.baselineOutcomeZero ? 0 : outcomeCount - 1;
        int endOutcome = this.baselineOutcomeZero ? outcomeCount : -1;
        int step = this.baselineOutcomeZero ? 1 : -1;
        int index = 0;

        // Simply cumulate the parameters for each distribution, starting from the baseline.
        for (int dist = 0; dist < distCount; dist++) {
            double running = 0.0;
            for (int outcome = startOutcome; outcome != endOutcome; outcome += step) {
                index = (dist * outcomeCount) + outcome;
                running += this.noisyParams[index];
                cumulative[index] += running;
                index++;
            }

            // Force the last cumulative value of the distribution to exactly 1 to absorb rounding
            if (cumulative[index - 1] != 1.0) {
                cumulative[index - 1] = 1.0;
            }
        }
        this.updateDimensions();
        int cptSize = outcomeCount;
        for (Node node : this.node.getParents()) {
            cptSize *= node.getOutcomesSize();
        }
        double [] cpt = new double[cptSize];

        int [] parentOutcomes = new int[this.parentDefinitions.size() + 1];
        int leakOffset = this.noisyParams.length - outcomeCount;
        // Now get each cell from the corresponding cumulative parameter, for each parent outcome
        for (int c = 0; c < cptSize; c++) {
            // Index 0 holds the child outcome, the following entries hold the parent outcomes
            getCptIndexToParentOutcomes(c, parentOutcomes);

            double product = 1.0;
            for (int p = 0; p < this.parentDefinitions.size(); p++) {
                ParentDefinition definition = this.parentDefinitions.get(p);
                int strength = definition.outcomeStrengths.get(parentOutcomes[p+1]);
                product *= cumulative[definition.startingIdx + (strength * outcomeCount) + parentOutcomes[0]];
            }
            cpt[c] = product * cumulative[leakOffset + parentOutcomes[0]];
        }

        // Turn the cumulative values back into per-outcome probabilities by differencing
        int numRows = cptSize / outcomeCount;
        for (int row = 0; row < numRows; row++) {
            double acc = 0.0;
            for (int outcome = startOutcome; outcome != endOutcome; outcome += step) {
                index = (row * outcomeCount) + outcome;
                if (outcome == startOutcome) {
                    acc = cpt[index];
                } else {
                    cpt[index] -= acc;
                    acc += cpt[index];
                }
            }
        }

        super.setCpt(cpt);  // Bypass this class's setCpt, which rejects directly set CPTs.
    }


    @Override
    public void invalidate() {
        this.noisyParams = null;
        this.parentDefinitions = null;
        super.invalidate();
    }

    public int getBaselineOutcome() {
        if (this.baselineOutcomeZero) {
            return 0;
        } else {
            return this.getOutcomes().size() - 1;
        }
    }

    public void setBaselineOutcome(int outcome) {
        if (this.noisyParams != null) {
            throw new IllegalStateException("Baseline outcome should be set before parameters are provided.");
        }
        if (outcome != 0 && outcome != this.getOutcomes().size() - 1) {
            throw new IllegalArgumentException("Baseline outcome for noisy-Max can only be the first or the last.");
        }
        this.baselineOutcomeZero = outcome == 0;
    }

    public List<Integer> getStrengths(int index) {
        if (index < 0 || index >= this.parentDefinitions.size()) {
            throw new IllegalArgumentException("Parent index " + index + " is invalid");
        }
        return parentDefinitions.get(index).outcomeStrengths;
    }

    public static class ParentDefinition implements Serializable {
        @Serial
        private static final long serialVersionUID = -2310620271895704595L;

        private List<Integer> outcomeStrengths;
        int startingIdx;
    }

    @Generated
    public double[] getNoisyParams() {
        return noisyParams;
    }
}
