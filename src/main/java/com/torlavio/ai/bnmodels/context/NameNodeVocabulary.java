package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.contract.Vocabulary;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * The node ids a name model may produce: the named marker and flag nodes, and the neighbour nodes
 * spelled by {@link #neighbourNode(int)}.
 */
public final class NameNodeVocabulary implements Vocabulary {

    public static final NameNodeVocabulary INSTANCE = new NameNodeVocabulary();

    public static final String MARKER_NAME = "MARKER_NAME";

    public static final String MARKER_FIRSTNAME = "MARKER_FIRSTNAME";

    public static final String MARKER_LASTNAME = "MARKER_LASTNAME";

    public static final String MARKER_ADDRESS = "MARKER_ADDRESS";

    public static final String IS_CAPITALIZED = "IS_CAPITALIZED";

    public static final String IS_MARKER_WORD = "IS_MARKER_WORD";

    private static final Set<String> NAMED = Set.of(
            MARKER_NAME, MARKER_FIRSTNAME, MARKER_LASTNAME, MARKER_ADDRESS, IS_CAPITALIZED, IS_MARKER_WORD);

    /**
     * The neighbour spellings; a match is only accepted if it equals the canonical spelling of its
     * offset.
     */
    private static final Pattern NEIGHBOUR = Pattern.compile("NEIGHBOUR_([MP])([0-9]{1,9})");

    private NameNodeVocabulary() {
    }

    /**
     * The node id of the neighbour at a signed offset: {@code M} before the candidate, {@code P}
     * after it. Offset 0 is the candidate and has no neighbour node.
     */
    public static String neighbourNode(final int offset) {

        if (offset == 0) {
            throw new IllegalArgumentException("Offset 0 is the candidate, not a neighbour");
        }
        // The cast to long before negation keeps Integer.MIN_VALUE from overflowing, so it is
        // spelled "M2147483648".
        return "NEIGHBOUR_" + (offset < 0 ? "M" + -(long) offset : "P" + offset);
    }

    @Override
    public String name() {

        return "name_star_node_ids";
    }

    @Override
    public String version() {

        return "1";
    }

    @Override
    public boolean produces(final String nodeId) {

        if (NAMED.contains(nodeId)) {
            return true;
        }
        final var neighbour = NEIGHBOUR.matcher(nodeId);
        if (!neighbour.matches()) {
            return false;
        }
        final var offset = Integer.parseInt(neighbour.group(2));
        // Offset 0 is tested first because neighbourNode throws on 0. The round-trip rejects
        // leading zeros such as "NEIGHBOUR_P01".
        return offset != 0 && neighbourNode(neighbour.group(1).equals("M") ? -offset : offset).equals(nodeId);
    }

    @Override
    public String toString() {

        return name() + "/" + version();
    }
}
