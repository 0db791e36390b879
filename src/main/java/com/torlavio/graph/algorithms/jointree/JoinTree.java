/*
 * Builds and runs a join tree for one connected component of a network. When the component is a
 * polytree and the construction mode allows it, it makes one clique per node family. Otherwise it
 * triangulates the given undirected graph and links the resulting cliques by taking candidate
 * separators from a heap, skipping any pair already connected. For each query, every clique's base
 * potential is copied into a workspace and evidence is multiplied in. Messages then pass inward
 * and outward along a depth-first schedule rooted at cliques.get(0). Rescaling exponents are
 * summed and stored in the workspace under this tree's id, so the evidence probability methods
 * must follow applyEvidenceAndPassMessages on the same workspace.
 */
package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.NetworkQuery;
import com.torlavio.graph.Node;
import com.torlavio.graph.algorithms.NetworkTopology;
import com.torlavio.graph.algorithms.graph.BinaryHeap;
import com.torlavio.graph.inference.JoinTreeConstruction;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class JoinTree implements Serializable {

    private static final long serialVersionUID = 4067243322450652619L;

    private final JoinTreeAlgorithm joinForrest;

    private List<SepSet> sepSets;

    private List<Clique> cliques;

    private Map<Node, Clique> families;

    private Set<Integer> myNodes;

    private boolean builtFromFamilies;

    /**
     * These arrays are not serialised; passMessages rebuilds them when schedule is null.
     */
    private transient SepSet[] schedule;
    private transient Clique[] parentEnd;
    private transient Clique[] childEnd;

    private int id;

    /**
     * ln 2, which turns the base-2 scale exponent into a natural-log term.
     */
    private static final double LN_2 = 0.6931471805599453;

    private int scaleExponent(JoinTreeWorkspace workspace) {
        return workspace.scaleExponent(id);
    }

    void setId(int id) {
        this.id = id;
    }

    List<SepSet> getSepSets() {
        return sepSets;
    }

    void buildSepSetShapes() {
        for (SepSet sepset : sepSets) {
            sepset.buildShape(joinForrest);
        }
    }

    JoinTree(JoinTreeAlgorithm joinForrest, Graph g, JoinTreeConstruction construction) {
        this.joinForrest = joinForrest;
        this.create(g, construction);
    }

    public Map<Node, Clique> getNodeToCliqueMapping() {
        return families;
    }

    List<Clique> getCliques() {
        return cliques;
    }

    boolean isBuiltFromFamilies() {
        return builtFromFamilies;
    }


    private void create(Graph undirectedGraph, JoinTreeConstruction construction) {
        myNodes = undirectedGraph.getNodes();
        // TRIANGULATION mode skips the polytree test. In other modes a polytree component uses
        // families, and POLYTREE mode on a component with a cycle throws.
        this.builtFromFamilies = this.buildFromFamilies(construction);
        if (builtFromFamilies) {
            this.createFromFamilies();
        } else {
            Triangulation t = new Triangulation(undirectedGraph);
            t.triangulate();
            cliques = t.getCliques();
            this.createTree(cliques);
        }
    }

    private boolean buildFromFamilies(JoinTreeConstruction construction) {
        if (construction == JoinTreeConstruction.TRIANGULATION) {
            return false;
        }

        // The test is limited to this component's indices, not the whole network.
        boolean polytree = NetworkTopology.isPolytree(joinForrest.getNetwork(), myNodes);
        if (!polytree && construction == JoinTreeConstruction.POLYTREE) {
            throw new IllegalStateException("Polytree construction was requested, but the component " + myNodes
                    + " has an undirected cycle. Use AUTO or TRIANGULATION for this model.");
        }
        return polytree;
    }

    private void createFromFamilies() {
        // Sorting gives a fixed clique order, so cliques.get(0), the message root, is
        // deterministic.
        List<Integer> ordered = new ArrayList<>(myNodes);
        Collections.sort(ordered);

        cliques = new ArrayList<>(ordered.size());
        families = new HashMap<>(ordered.size() * 2);
        List<Node> subsumed = new ArrayList<>();

        for (int index : ordered) {
            Node node = joinForrest.getNode(index);
            // Example: a root R with a child C gets no clique of its own; C's family clique {C, R,
            // ...} holds it instead.
            if (isSubsumedByChildren(node)) {
                subsumed.add(node);
                continue;
            }

            Set<Integer> family = new HashSet<>();
            family.add(index);
            // The weight is the product of outcome counts. Example: a 3-state node whose parents
            // have 2 and 4 states gives 24.
            long weight = node.getOutcomesSize();
            for (Node parent : node.getParents()) {
                family.add(parent.getIndex());
                weight *= parent.getOutcomesSize();
            }
            Clique clique = new Clique(family, weight);
            cliques.add(clique);
            families.put(node, clique);
        }

        for (Node node : subsumed) {
            // Every child's family contains this root as a parent, so the first child's clique
            // covers it.
            families.put(node, families.get(node.getChildren().get(0)));
        }

        sepSets = new ArrayList<>(ordered.size());
        for (int index : ordered) {
            Node node = joinForrest.getNode(index);
            if (isSubsumedByChildren(node)) {
                continue;
            }
            for (Node parent : node.getParents()) {
                // Subsumed parents have no clique of their own; the next loop links them instead.
                if (!isSubsumedByChildren(parent)) {
                    this.join(families.get(node), families.get(parent));
                }
            }
        }

        // Each subsumed root links its home clique to the family clique of each of its other
        // children, so siblings sharing that root are joined through it. The home clique itself is
        // skipped.
        for (Node node : subsumed) {
            Clique child = families.get(node);
            for (Node c : node.getChildren()) {
                Clique other = families.get(c);
                if (other != child) {
                    this.join(other, child);
                }
            }
        }
    }

    /** A root with children gets no clique of its own; it lives in a child's family clique. */
    private static boolean isSubsumedByChildren(Node n) {
        return n.getParents().isEmpty() && !n.getChildren().isEmpty();
    }

    private void join(Clique x, Clique y) {
        SepSet sepset = new SepSet(x, y);
        x.addSepSet(sepset);
        y.addSepSet(sepset);
        sepSets.add(sepset);
    }

    void initializePotentials(JoinTreeAlgorithm joinForrest) {
        // Every clique is reset first, so the potentials exist and hold ones before any node is
        // loaded into them.
        for (Clique clique : cliques) {
            clique.initializePotential(joinForrest);
        }

        for (Map.Entry<Node, Clique> familyCliquePair : families.entrySet()) {
            // Each node is loaded into its own family clique only, though one clique may receive
            // several nodes.
            familyCliquePair.getValue().initializePotentialFromNode(familyCliquePair.getKey());
        }
    }

    void applyEvidenceAndPassMessages(NetworkQuery evidence, JoinTreeWorkspace workspace) {
        for (SepSet sepSet : sepSets) {
            // Separators start at ones, so on the first inward pass the division in passMessage
            // leaves the marginal unchanged.
            Arrays.fill(workspace.sepSetPotential(sepSet).getData(), 1.0);
        }

        int exponent = 0;
        for (Clique clique : cliques) {
            // Adds each clique's base exponent from scaleOriginal.
            exponent += clique.originalExponent();
            // Copying into the workspace keeps the base potential unchanged across queries.
            System.arraycopy(clique.getOriginalPotential().getData(), 0,
                    workspace.cliquePotential(clique).getData(), 0,
                    clique.getOriginalPotential().getDataLength());
        }
        for (Map.Entry<Node, Clique> familyCliquePair : families.entrySet()) {
            Node node = familyCliquePair.getKey();
            Potential potential = workspace.cliquePotential(familyCliquePair.getValue());
            potential.updateLikelihoodsFromNode(node, evidence);
            // Only potentials of observed nodes are rescaled. Their exponents are added so
            // probabilityOfEvidence can restore the scale.
            if (evidence.isObserved(node)) {
                exponent += potential.rescaleToUnitMass();
            }
        }
        workspace.setScaleExponent(id, exponent);
        passMessages(workspace);
    }

    private void passMessages(JoinTreeWorkspace workspace) {

        if (schedule == null) {
            buildMessageSchedule();
        }

        // collect towards the root in reverse schedule order, then distribute outwards
        int toRoot = schedule.length - 1;
        for (int i = 0; i < schedule.length; i++) {
            // In the discovery order, each clique's outgoing edges come after the edge that
            // reached it. Reverse order therefore has every child send to its parent only after
            // its own children have sent.
            passMessage(childEnd[toRoot - i], parentEnd[toRoot - i], schedule[toRoot - i], workspace);
        }

        for (int i = 0; i < schedule.length; i++) {
            // Forward order lets each clique receive from its parent before it sends to its
            // children.
            passMessage(parentEnd[i], childEnd[i], schedule[i], workspace);
        }
    }

    double probabilityOfEvidence(JoinTreeWorkspace workspace) {
        // Sums the root clique and multiplies by 2 to the stored exponent.
        return Math.scalb(workspace.cliquePotential(cliques.get(0)).sum(), scaleExponent(workspace));
    }

    double logProbabilityOfEvidence(JoinTreeWorkspace workspace) {
        // Uses log(s * 2^e) = log s + e ln 2, so a large exponent never has to be turned into a
        // raw power of two.
        return Math.log(workspace.cliquePotential(cliques.get(0)).sum()) + scaleExponent(workspace) * LN_2;
    }

    private static Clique other(Clique clique, SepSet sepSet) {
        return sepSet.getX() == clique ? sepSet.getY() : sepSet.getX();
    }

    private void buildMessageSchedule() {
        SepSet[] fromArc = new SepSet[sepSets.size()];
        Clique[] fromClique = new Clique[sepSets.size()];
        Clique[] toClique = new Clique[sepSets.size()];

        Deque<Clique> stack = new ArrayDeque<>();
        Set<Clique> visited = new HashSet<>(cliques.size() * 2);
        // Cliques not reachable from cliques.get(0) never enter the schedule. That is why edge can
        // end below sepSets.size() and the arrays are trimmed.
        Clique start = cliques.get(0);
        stack.push(start);
        visited.add(start);
        int edge = 0;
        while (!stack.isEmpty()) {
            Clique clique = stack.pop();
            for (SepSet sepSet : clique.getEdges()) {
                Clique other = other(clique, sepSet);
                // visited.add is false for a clique already reached, so each clique is entered by
                // exactly one separator and the schedule forms a tree.
                if (visited.add(other)) {
                    fromArc[edge] = sepSet;
                    fromClique[edge] = clique;
                    toClique[edge] = other;
                    edge++;
                    stack.push(other);
                }
            }
        }
        schedule = Arrays.copyOf(fromArc, edge);
        parentEnd = Arrays.copyOf(fromClique, edge);
        childEnd = Arrays.copyOf(toClique, edge);
    }

    private static void passMessage(Clique clique, Clique otherClique, SepSet r, JoinTreeWorkspace workspace) {
        Potential sepSetPotential = workspace.sepSetPotential(r);
        Potential sepSetBuffer = workspace.sepSetSpare(r);
        // The sender's marginal goes into the spare buffer, leaving the previous separator values
        // in place for the division.
        workspace.cliquePotential(clique).marginalizeInto(sepSetBuffer);

        double[] sepSetPotentialValues = sepSetPotential.getData();
        double[] sepSetBufferValues = sepSetBuffer.getData();

        for (int i = 0; i < sepSetPotentialValues.length; i++) {
            // A zero old value leaves that entry at zero rather than dividing by it.
            if (sepSetPotentialValues[i] != 0.0) {
                sepSetPotentialValues[i] = sepSetBufferValues[i] / sepSetPotentialValues[i];
            }
        }
        workspace.swapSepSet(r);
        workspace.cliquePotential(otherClique).multiply(sepSetPotential);
    }

    public void createTree(List<Clique> cliques) {
        // Each clique starts in its own group, numbered 1 to n. An accepted separator merges two
        // groups, so no separator closes a cycle.
        Map<Clique, Integer> cliqueGroupByCodes = new HashMap<>();
        for (int i = 0; i < cliques.size(); i++) {
            cliqueGroupByCodes.put(cliques.get(i), i + 1);
        }

        BinaryHeap<SepSet> sepSetBinaryHeap = createAllSepSets(cliques);
        sepSets = new ArrayList<>();

        // Every pair of cliques is in the heap, so the loop reaches n - 1 separators before the
        // heap runs out.
        while (sepSets.size() != cliques.size() - 1
                && sepSetBinaryHeap.getSize() != 0) {
            SepSet sepSet = sepSetBinaryHeap.remove();
            Clique left = sepSet.getX();
            Clique right = sepSet.getY();

            Integer lgroup = cliqueGroupByCodes.get(left);
            Integer rgroup = cliqueGroupByCodes.get(right);

            if (!Objects.equals(lgroup, rgroup)) {
                left.addSepSet(sepSet);
                right.addSepSet(sepSet);
                sepSets.add(sepSet);

                // The larger group number is relabelled to the smaller. Example: merging groups 2
                // and 5 rewrites every clique in group 5 to 2, scanning the whole map.
                Integer smaller = lgroup > rgroup ? rgroup : lgroup;
                Integer larger = lgroup <= rgroup ? rgroup : lgroup;
                var cliquesToJoin = cliqueGroupByCodes.entrySet().stream().filter(cliqueIntegerEntry ->
                        larger.equals(cliqueIntegerEntry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
                for (Clique j : cliquesToJoin) {
                    cliqueGroupByCodes.put(j, smaller);
                }
            }
        }

        families = familyMapping();
    }

    private Map<Node, Clique> familyMapping() {
        Map<Node, Clique> result = new HashMap<>();
        for (Node n : joinForrest.getAllNodes()) {
            int index = n.getIndex();
            if (myNodes.contains(index)) {
                Set<Integer> family = getFamily(index);
                // Maps the node to the first clique in list order that covers its family;
                // findFamilyClique throws if none does.
                result.put(n, findFamilyClique(family));
            }
        }
        return result;
    }

    private Clique findFamilyClique(Set<Integer> family) {
        for (Clique clique : cliques) {
            if (clique.getNodes().containsAll(family)) {
                return clique;
            }
        }
        throw new IllegalStateException("Unable to find a clique for a node");
    }

    private BinaryHeap<SepSet> createAllSepSets(List<Clique> cliques) {

        // There are n(n-1)/2 pairs, so 4 cliques give 6 candidate separators.
        int totalSepSets = cliques.size()
                * (cliques.size() - 1) / 2;

        BinaryHeap<SepSet> binaryHeap = new BinaryHeap<>(SepSet.class, totalSepSets);

        for (int x = 0; x < cliques.size(); x++) {
            for (int y = x + 1; y < cliques.size(); y++) {
                binaryHeap.insert(new SepSet(cliques.get(x), cliques.get(y)));
            }
        }
        return binaryHeap;
    }

    private Set<Integer> getFamily(int index) {
        Set<Integer> family = new HashSet<>();
        family.add(index);
        for (Node parent : joinForrest.getNode(index).getParents()) {
            family.add(parent.getIndex());
        }
        return family;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("JoinTree : ");
        for (Clique c : cliques) {
            b.append(c.toString());
            for (SepSet s : c.getEdges()) {
                b.append("->");
                b.append(s.toString());
            }
        }
        return b.toString();
    }
}
