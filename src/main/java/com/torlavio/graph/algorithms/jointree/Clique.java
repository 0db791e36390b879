/*
 * Represents one join-tree clique: a set of network node indices, a weight, its separator edges,
 * and a base potential over those variables. initializePotential resets the base potential to
 * ones, and each node assigned to the clique is then loaded into it. Scaling of the base potential
 * happens at most once per initialisation. The returned binary exponent is kept so JoinTree can
 * add it back when computing the probability of evidence.
 */
package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class Clique implements JoinTreeNode, Serializable {

    private static final long serialVersionUID = -8878534261462358780L;

    @Getter
    private final Set<Integer> nodes;
    @Getter
    private final long weight;
    @Getter
    private final List<SepSet> edges;
    @Getter
    private Potential originalPotential;

    @Getter
    @Setter
    private int id;
    private boolean originalScaled;
    private int originalExponent;

    public Clique(Set<Integer> n, long weight) {
        // The clique copies the given set, so later changes to the caller's set do not affect it.
        nodes = new HashSet<>(n);
        this.weight = weight;
        edges = new ArrayList<>();
        originalPotential = null;
    }

    public boolean isSubset(Clique other) {
        // True when this clique contains every node of other, not the reverse.
        return nodes.containsAll(other.nodes);
    }

    /**
     * Returns the intersection of the two node sets, which is empty when the cliques share
     * nothing.
     */
    public Set<Integer> createSepset(Clique c) {
        Set<Integer> sepset = new HashSet<>();
        for (int a : nodes) {
            if (c.nodes.contains(a)) {
                sepset.add(a);
            }
        }
        return sepset;
    }

    void scaleOriginal() {
        // The flag makes repeated calls do nothing until initializePotential clears it.
        if (!originalScaled) {
            originalExponent = originalPotential.rescaleToUnitMass();
            originalScaled = true;
        }
    }

    int originalExponent() {
        return originalExponent;
    }

    public void initializePotential(JoinTreeAlgorithm joinForrest) {
        originalScaled = false;
        // The first call builds the potential. Later calls reuse its array and refill it with
        // ones, keeping its shape and variable order.
        if (originalPotential == null) {
            List<Node> variables = new ArrayList<>();
            Integer[] index = new Integer[nodes.size()];
            int i = 0;
            for (int c : nodes) {
                index[i++] = c;
            }
            // Sorting fixes the variable order whatever the HashSet iteration order, so the
            // potential's layout is deterministic.
            Arrays.sort(index);

            for (int a : index) {
                variables.add(joinForrest.getNode(a));
            }
            originalPotential = new Potential(variables, 1.0);
        } else {
            Arrays.fill(originalPotential.getData(), 1.0);
        }
    }

    public void addSepSet(SepSet s) {
        edges.add(s);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Clique : ");
        for (int a : nodes) {
            b.append(a).append(" ");
        }
        return b.toString();
    }

    /**
     * initializePotential must have run first, since originalPotential starts as null.
     */
    public void initializePotentialFromNode(Node n) {
        originalPotential.initializePotentialFromNode(n);
    }
}
